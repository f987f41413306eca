package com.zendelix.showcase.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.view.ActionMode;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.framework.extensions.FragmentExtensionsKt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base fragment that provides functionality for interacting with the underlying activity.
 * Extend this if you require those functionalities.
 *
 */
public class BaseFragment extends Fragment {

	/**
	 * This annotation allows automatic injection of fragment dependencies into annotated fields.
	 *
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD})
	public @interface FragmentDependency {

		/**
		 * Whether the dependency is mandatory. If true and the dependency is not met, a ClassCastException is thrown.
		 *
		 * @return whether the dependency is required
		 */
		boolean required() default false;

		/**
		 * Where to look for the dependency. Defaults to {@see DependencySource.DIRECT}.
		 *
		 * @return a dependency source
		 * @see DependencySource
		 */
		DependencySource source() default DependencySource.DIRECT;

		enum DependencySource {
			DIRECT,
			TARGET_FRAGMENT,
			PARENT_FRAGMENT,
			ACTIVITY
		}
	}

	/**
	 * A field filled like {@link FragmentDependency} with the defaults: from the target fragment,
	 * the parent fragment or the activity.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD})
	public @interface HostScope {
	}

	/**
	 * A listener field filled like {@link HostScope}.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD})
	public @interface Listener {
	}

	/**
	 * Fields filled by injectDependencies; in onDetach these are set back to null.
	 */
	private final List<Field> injectedFields = new ArrayList<>();

	/**
	 * Functions required by {@see BaseFragment} to function properly, provided by the activity.
	 *
	 */
	public interface HostCallbacks extends FragmentCallback {

		void dismissDialogs();

		void popToTag(String tag);

		void popBackStack();

		boolean startActivityForTag(String tag);

		boolean startActivityForTag(String tag, Intent intent);

		/**
		 * Brings up the page with this tag if the app has one, and says whether it did.
		 */
		default boolean hasFragmentTag(String tag) {
			return startActivityForTag(tag);
		}

		void startActivityWithTransition(ModuleFragment from, Intent intent, List<Pair<View, String>> sharedElements);

		void startActivityWithElements(ModuleFragment from, List<Pair<View, String>> sharedElements);

		boolean canGoBack();

		/**
		 * Shows the fragment over the content, as {@link #onAttached} does.
		 */
		default void startActionMode(BaseFragment fragment) {
			onAttached(fragment);
		}

		ActionMode startActionMode(ActionMode.Callback callback);

		ActionMode startSupportActionMode(ActionMode.Callback actionModeCallback);

		ModuleFragment getHostActivity();

		boolean isHostVisible();

		boolean isTagOnTop(String tag);

		void resetNavigation();

		FragmentManager getSupportFragmentManager();

		void showFragment(ModuleFragment fragment, String tag, Intent intent, List<Pair<View, String>> sharedElements);

		// The forms the screens call

		default void showFragment(ModuleFragment fragment, String tag) {
			showFragment(fragment, tag, null, null);
		}

		default void showFragment(ModuleFragment fragment) {
			showFragment(fragment, null);
		}

		default void open(ModuleFragment fragment, String tag) {
			showFragment(fragment, tag);
		}

		default void showModule(ModuleFragment fragment, String tag) {
			showFragment(fragment, tag);
		}

		default void openModule(ModuleFragment fragment, String tag) {
			showFragment(fragment, tag);
		}

		default void openFragment(ModuleFragment fragment, String tag) {
			showFragment(fragment, tag);
		}

		default void addFragment(ModuleFragment fragment, String tag) {
			showFragment(fragment, tag);
		}

		default void navigateTo(ModuleFragment fragment, String tag) {
			showFragment(fragment, tag);
		}

		default void navigateToModuleWithType(ModuleFragment fragment, String tag) {
			showFragment(fragment, tag);
		}

		default boolean navigateTo(String type) {
			return startActivityForTag(type);
		}

		default boolean openModule(String type) {
			return startActivityForTag(type);
		}

		default boolean openMenuItem(String type) {
			return startActivityForTag(type);
		}

		default boolean showOrNavigate(String type, Intent intent) {
			return startActivityForTag(type, intent);
		}

		default boolean openIntent(String type, Intent intent) {
			return startActivityForTag(type, intent);
		}

		default void close() {
			popBackStack();
		}

		default void closeModule() {
			popBackStack();
		}

		default void navigateBack() {
			popBackStack();
		}

		default void navigateUp() {
			popBackStack();
		}

		/**
		 * Pops the whole back stack, so the current menu item is the root again.
		 */
		default void clearBackStack() {
			FragmentManager fragmentManager = getSupportFragmentManager();
			if (!fragmentManager.isStateSaved() && fragmentManager.getBackStackEntryCount() > 0) {
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}

		default void clearModules() {
			clearBackStack();
		}

		default boolean hasTag(String tag) {
			return hasFragmentTag(tag);
		}

		default boolean hasModule(String tag) {
			return hasFragmentTag(tag);
		}

		default boolean isTopTag(String tag) {
			return isTagOnTop(tag);
		}

		default boolean isModuleOpen(String type) {
			return isTagOnTop(type);
		}

		default boolean isMenuItemOpen(String type) {
			return isTagOnTop(type);
		}

		default boolean isCurrentPage(String type) {
			return isTagOnTop(type);
		}

		default boolean isOverlayVisible() {
			return isHostVisible();
		}

		/**
		 * The host can go back only while the splash is shown.
		 */
		default boolean isSplashVisible() {
			return canGoBack();
		}

		default void openNavigationMenu() {
			resetNavigation();
		}

		/**
		 * Called after a sync was requested from a screen; the host may react to it.
		 */
		default void requestSync() {
		}

		default ModuleFragment hostActivityModule() {
			return getHostActivity();
		}
	}

	/**
	 * Reference to the HostCallbacks for this fragment
	 */
	@FragmentDependency(source = FragmentDependency.DependencySource.ACTIVITY, required = true)
	private HostCallbacks hostCallbacks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Triggers back navigation, invokes {@code onBackPressed} on children first
	 * and pops this fragment's child back stack otherwise.
	 *
	 * @return true if a child fragment or this fragment's child back stack has consumed the back press,
	 * false otherwise.
	 */
	public boolean onBackPressed() {
		boolean consumedBackPress = false;
		DebugLog.logDebug(getClass().getName(), "onBackPressed()");
		if (isAdded() && !isStateSaved() && !isDetached()) {

			// Children are collected in the order this list returns them, and then reversed.
			List<Fragment> fragments = getChildFragmentManager().getFragments();
			List<BaseFragment> backHandlers = new ArrayList<>();

			if (!fragments.isEmpty()) {
				for (Fragment fragment : fragments) {
					if (fragment != null && fragment.getParentFragment() == this) {
						if (fragment instanceof BaseFragment) {
							backHandlers.add((BaseFragment) fragment);
						}
					}
				}
			}

			//The last should intercept the back first
			Collections.reverse(backHandlers);
			for (BaseFragment injectedBackButtonListener : backHandlers) {
				if (injectedBackButtonListener.onBackPressed()) {
					// Someone else takes care of goBack and the current child fragment. Nothing to do here
					DebugLog.logDebug(getClass().getName(), "onBackPressed() child fragment consumed the back press");
					return true;
				}
			}

			DebugLog.logDebug(getClass().getName(), "onBackPressed() no child fragment consumed the back press");
			//Everything up to here has been checked if it is consuming the nav back request or not
			//When not -> the last thing what we should check is whether we can go down in this fragment's child back stack or not

			if (FragmentExtensionsKt.isFragmentSafe(this) && !this.isRemoving()) {
				// Pops only when the child back stack has entries; otherwise the press goes up to
				// the caller.
				if (getChildFragmentManager().getBackStackEntryCount() > 0) {
					DebugLog.logDebug(getClass().getName(), "onBackPressed() has back stack entries <- consumed the back press");
					getChildFragmentManager().popBackStack();
					return true;
				}
			}
		}

		// Not handled
		return consumedBackPress;
	}

	/**
	 * {@code true} if {@code tag} names the top entry of the child back stack.
	 *
	 * @param tag the fragment identifier
	 * @return {@code true} if the tag is on top, {@code false} otherwise
	 */
	protected boolean isTopTag(String tag) {
		// Throws if tag is null. Returns false when the child back stack is empty, because the top
		// tag is then null.
		return tag.equals(BackStackListener.getTopTag(getChildFragmentManager()));
	}

	protected void hideFragment(Fragment fragmentToHide, String tag) {
		hideFragment(fragmentToHide, tag, false);
	}

	/**
	 * Pops the child back stack if {@code tag} is on top of it. Otherwise a transaction on
	 * {@code fragmentToHide} is issued, unless it is already hidden.
	 *
	 * @param fragmentToHide the fragment to remove
	 * @param tag            the fragment identifier
	 * @param immediate      whether to execute this method immediately or not
	 */
	protected void hideFragment(Fragment fragmentToHide, String tag, boolean immediate) {
		// Does nothing once the fragment is no longer safe for transactions.
		if (!FragmentExtensionsKt.isFragmentSafe(this)) {
			return;
		}
		if (isTopTag(tag)) {
			if (immediate) {
				getChildFragmentManager().popBackStackImmediate();
			} else {
				getChildFragmentManager().popBackStack();
			}
		} else if (!fragmentToHide.isHidden()) {
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction().hide(fragmentToHide);
			if (immediate) {
				transaction.commitNow();
			} else {
				transaction.commit();
			}
		}
	}

	/**
	 * Hides the input method (i.e. forces the soft keyboard to hide).
	 */
	protected void hideKeyboard() {
		Context context = getContext();
		View view = getView();
		if (context != null && view != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Retrieves the callbacks object for this fragment.
	 *
	 * @return the callbacks object
	 */
	public HostCallbacks getHostCallbacks() {
		return hostCallbacks;
	}

	/**
	 * The host callbacks, under the name the navigation code uses.
	 */
	public HostCallbacks getNavigationDelegate() {
		return hostCallbacks;
	}

	public HostCallbacks getHostNavigationHelper() {
		return hostCallbacks;
	}

	public HostCallbacks fragmentController() {
		return hostCallbacks;
	}

	/**
	 * Shows a dialog fragment in the child fragment manager unless one with the same tag is already there.
	 */
	public void showDialog(BaseDialogFragment dialog, String tag) {
		if (!isStateSaved()
			&& !isDetached()
			&& !dialog.isStateSaved()
			&& !dialog.isDetached()
			&& !(tag != null && getChildFragmentManager().findFragmentByTag(tag) != null)) {
			dialog.show(getChildFragmentManager(), tag);
		}
	}

	/**
	 * Returns the dialog with the given tag if it is attached to the child fragment manager, is showing, and not removing.
	 */

	private DialogFragment getShowingDialog(String tag) {
		if (isStateSaved() || isDetached()) {
			return null;
		}

		Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);

		if (!(fragment instanceof DialogFragment)) {
			return null;
		}

		DialogFragment dialog = (DialogFragment) fragment;

		if (dialog.getDialog() == null || !dialog.getDialog().isShowing() || dialog.isRemoving()) {
			return null;
		}

		return dialog;
	}

	/**
	 * Checks if the dialog with the specified tag is showing.
	 */
	public boolean isDialogShowing(String tag) {
		return getShowingDialog(tag) != null;
	}

	/**
	 * Dismisses the specified dialog.
	 *
	 * @return true if the dialog was found and dismissed, false otherwise
	 */
	public boolean dismissDialog(String tag) {
		DialogFragment dialog = getShowingDialog(tag);
		if (dialog == null) {
			return false;
		}

		dialog.dismiss();
		return true;
	}

	@Override
	public void onAttach(Context context) {
		// Injection runs before super.onAttach, so the fields are already set during attach.
		injectDependencies(context, this, injectedFields);
		super.onAttach(context);
	}

	/**
	 * Walks the class and each superclass, injecting every field marked with FragmentDependency. A
	 * field that is not required and finds no match stays unchanged.
	 */
	public static void injectDependencies(Context context, Fragment fragment, List<Field> injectedFields) {
		Class classToInspect = fragment.getClass();

		while (classToInspect != null) {
			Field[] declaredFields = classToInspect.getDeclaredFields();
			if (declaredFields.length > 0) {
				for (Field field : declaredFields) {
					FragmentDependency dependency = field.getAnnotation(FragmentDependency.class);
					boolean hostScoped = field.isAnnotationPresent(HostScope.class) || field.isAnnotationPresent(Listener.class);

					if (dependency == null && !hostScoped) {
						continue;
					}
					FragmentDependency.DependencySource source = dependency != null ? dependency.source() : FragmentDependency.DependencySource.DIRECT;
					boolean required = dependency != null && dependency.required();

					Class<?> cls = field.getType();
					String error = "%s must implement " + cls.toString();
					switch (source) {
						case ACTIVITY:
							if (!injectField(cls, context, field, fragment, injectedFields) && required) {
								throw new ClassCastException(String.format(error, context.toString()));
							}
							break;
						case PARENT_FRAGMENT:
							// If the source is missing and the dependency is required, the
							// exception message names the fragment as null.
							if ((fragment.getParentFragment() == null ||
								!injectField(cls, fragment.getParentFragment(), field, fragment, injectedFields)) &&
								required) {
								throw new ClassCastException(String.format(error, String.valueOf(fragment.getParentFragment())));
							}
							break;
						case TARGET_FRAGMENT:
							if ((fragment.getTargetFragment() == null ||
								!injectField(cls, fragment.getTargetFragment(), field, fragment, injectedFields)) &&
								required) {
								throw new ClassCastException(String.format(error, String.valueOf(fragment.getTargetFragment())));
							}
							break;
						default:
						// DIRECT checks the target fragment first, then the parent fragment, then
						// the context. Only the first candidate that exists is tried, and the
						// others are never used as a fallback.
						case DIRECT:
							if (fragment.getTargetFragment() != null) {
								if (!injectField(cls, fragment.getTargetFragment(), field, fragment, injectedFields) && required) {
									throw new ClassCastException(String.format(error, fragment.getTargetFragment().toString()));
								}
							} else if (fragment.getParentFragment() != null) {
								if (!injectField(cls, fragment.getParentFragment(), field, fragment, injectedFields) && required) {
									throw new ClassCastException(String.format(error, fragment.getParentFragment().toString()));
								}
							} else if (!injectField(cls, context, field, fragment, injectedFields) && required) {
								throw new ClassCastException(String.format(error, context.toString()));
							}
							break;
					}
				}
			}

			classToInspect = classToInspect.getSuperclass();
		}
	}

	public static boolean injectField(Class<?> fieldClass, Object value, Field field, Fragment fragment, List<Field> injectedFields) {
		try {
			// Injects only when the value is an instance of the field type. value must not be
			// null.
			if (fieldClass.isAssignableFrom(value.getClass())) {
				if (!field.isAccessible()) {
					field.setAccessible(true);
				}
				field.set(fragment, value);
				injectedFields.add(field);
				return true;
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return false;
	}

	public static void clearInjectedFields(Fragment fragment, List<Field> injectedFields) {
		for (Field injectedField : injectedFields) {
			try {
				injectedField.set(fragment, null);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDetach() {
		clearInjectedFields(this, injectedFields);
		super.onDetach();
	}

	/**
	 * Provides a custom lifecycle owner for this fragment
	 */
	private FragmentLifecycleOwner lifecycleOwner = new FragmentLifecycleOwner();

	static class FragmentLifecycleOwner
		implements LifecycleOwner {

		private final LifecycleRegistry _registry;

		public FragmentLifecycleOwner() {
			_registry = new LifecycleRegistry(this);
		}

		/**
		 * Returns the Lifecycle of the provider.
		 *
		 * @return The lifecycle of the provider.
		 */
		@Override
		public Lifecycle getLifecycle() {
			return getRegistry();
		}

		public LifecycleRegistry getRegistry() {
			return _registry;
		}
	}

	/**
	 * Returns a LifecycleOwner that follows the lifecycle of this fragment's view
	 *
	 * @return The lifecycle owner of this fragment's view
	 */
	public LifecycleOwner getLifecycleOwner() {
		return lifecycleOwner;
	}

	/**
	 * The view's lifecycle owner while the fragment has a view, else the fragment itself.
	 */
	public LifecycleOwner getSafeViewLifecycleOwner() {
		return getView() != null ? getViewLifecycleOwner() : this;
	}

	protected Lifecycle getLifecycleRegistry() {
		return lifecycleOwner.getRegistry();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		lifecycleOwner.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
	}

	@Override
	public void onStart() {
		super.onStart();
		lifecycleOwner.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_START);
	}

	@Override
	public void onResume() {
		super.onResume();
		lifecycleOwner.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
	}

	@Override
	public void onPause() {
		// Pause, stop and destroy events are sent before super, in mirror order to the events on
		// the way up.
		lifecycleOwner.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
		super.onPause();
	}

	@Override
	public void onStop() {
		lifecycleOwner.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		lifecycleOwner.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
		// A new owner is made after DESTROY, because a destroyed registry cannot start again.
		// Callers must fetch the owner again for each new view.
		lifecycleOwner = new FragmentLifecycleOwner();
		super.onDestroyView();
	}

	public interface FragmentCallback {
		void onAttached(BaseFragment fragment);
	}
}
