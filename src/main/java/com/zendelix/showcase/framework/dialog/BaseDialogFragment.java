/*
 * Adds three things to a dialog fragment: dependency injection on attach, a single dismiss
 * notification, and back-key handling for child fragments. It also gives the dialog a second
 * LifecycleOwner that follows its view. onAttach and onDetach share the reflectedFields list for
 * injecting and clearing fields. The dismissed flag is reset when each dialog is set up and set by
 * whichever of dismiss or onDismiss runs first, so the listener hears once per showing. The
 * lifecycle callbacks from onViewCreated to onDestroyView push events into DialogLifecycleOwner's
 * registry, after which a new owner takes its place.
 */
package com.zendelix.showcase.framework.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.extensions.FragmentExtensionsKt;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BaseDialogFragment extends AppCompatDialogFragment {

  /**
   * Called when the dialog goes away, at most once per setupDialog; the field holding it is filled
   * as an injected dependency.
   */
  public interface DismissListener {
    void onDismissed(BaseDialogFragment dialog);
  }

  // A LifecycleOwner that follows the dialog's view lifecycle
  static class DialogLifecycleOwner implements LifecycleOwner {

    /**
     * The registry only moves when BaseDialogFragment forwards its callbacks, and the fragment
     * stops sending it events after ON_DESTROY.
     */
    private final LifecycleRegistry registry = new LifecycleRegistry(this);

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
      return getRegistry();
    }

    public LifecycleRegistry getRegistry() {
      return registry;
    }
  }

  /**
   * injectDependencies receives this list and clearInjectedFields gets the same instance back, so
   * it must not be replaced between onAttach and onDetach.
   */
  private final List<Field> reflectedFields = new ArrayList<>();

  @BaseFragment.FragmentDependency
  private DismissListener dismissListener;

  /**
   * Lets an explicit dismiss() followed by the system's onDismiss notify the listener only once.
   */
  private boolean dismissed = false;
  private DialogLifecycleOwner lifecycleOwner = new DialogLifecycleOwner();

  @Override
  public void setupDialog(@NonNull Dialog dialog, int style) {
    // Reset here because the same fragment can build a new dialog after an earlier one was
    // dismissed; without it a reshown dialog would never notify again.
    dismissed = false;
    super.setupDialog(dialog, style);
    dialog.setOnKeyListener(this::handleKey);
  }

  private boolean handleKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    // The back key is taken over only while the fragment is usable and its child back stack is
    // non-empty; otherwise returning false leaves the key to the dialog.
    if (FragmentExtensionsKt.isFragmentSafe(this) && keyCode == KeyEvent.KEYCODE_BACK) {
      if (getChildFragmentManager().getBackStackEntryCount() > 0) {
        // Both the down and the up event are consumed, but only the up event pops, so one key
        // press removes exactly one child entry.
        if (event.getAction() == KeyEvent.ACTION_UP) {
          getChildFragmentManager().popBackStack();
        }
        return true;
      }
    }
    return false;
  }

  @CallSuper
  @Override
  public void onDismiss(@NonNull DialogInterface dialog) {
    ((Dialog) dialog).setOnShowListener(null);

    // The show listener is cleared first so a setup callback such as BottomSheetFragment's cannot
    // run for a dialog that is going away; the listener is told before the superclass handles the
    // dismissal.
    if (dismissListener != null && !dismissed) {
      dismissed = true;
      dismissListener.onDismissed(this);
    }

    super.onDismiss(dialog);
  }

  @Override
  public void dismiss() {
    if (dismissListener != null && !dismissed) {
      dismissed = true;
      dismissListener.onDismissed(this);
    }

    super.dismiss();
  }

  @Override
  public void onAttach(@NonNull Context context) {
    // Injection runs before super.onAttach, so injected fields such as dismissListener are set
    // before the base lifecycle continues.
    BaseFragment.injectDependencies(context, this, reflectedFields);

    super.onAttach(context);
  }

  @Override
  public void onDetach() {
    BaseFragment.clearInjectedFields(this, reflectedFields);

    super.onDetach();
  }

  /**
   * Presents a dialog unless a fragment with the same tag is already shown.
   */
  public void showDialog(BaseDialogFragment dialog, String tag) {
    // A null tag always shows; a non-null tag shows only when no child fragment holds it, so
    // calling twice with the same tag opens one dialog.
    if (tag == null || getChildFragmentManager().findFragmentByTag(tag) == null) {
      dialog.show(getChildFragmentManager(), tag);
    }
  }

  @Nullable
  protected BaseFragment.HostCallbacks getMainActivity() {
    // Null when there is no activity or it does not implement HostCallbacks; getNavigationDelegate
    // and getHostCallbacks return this same value.
    if (getActivity() instanceof BaseFragment.HostCallbacks) {
      return ((BaseFragment.HostCallbacks) getActivity());
    }
    return null;
  }

  public BaseFragment.HostCallbacks getNavigationDelegate() {
    return getMainActivity();
  }

  public BaseFragment.HostCallbacks getHostCallbacks() {
    return getMainActivity();
  }

  @Nullable
  protected ModuleFragment.MapHost getNavigationHost() {
    if (getActivity() instanceof ModuleFragment.MapHost) {
      return ((ModuleFragment.MapHost) getActivity());
    }
    return null;
  }

  protected void hideKeyboard() {
    final Context context = getContext();
    final View v = getView();

    // Nothing to hide before the view exists or once the fragment has no context.
    if (context == null || v == null) {
      return;
    }

    final InputMethodManager imm =
        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
  }

  @NonNull
  public LifecycleOwner getLifecycleOwner() {
    // A new object after each onDestroyView, so a caller holding an earlier owner keeps observing
    // a destroyed lifecycle; fetch it again after a new view is created.
    return lifecycleOwner;
  }

  /**
   * The view's lifecycle owner while the dialog has a view, else the fragment itself.
   */
  @NonNull
  public LifecycleOwner getSafeViewLifecycleOwner() {
    // getViewLifecycleOwner throws when there is no view, so the fragment's own lifecycle stands
    // in.
    return getView() != null ? getViewLifecycleOwner() : this;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // ON_CREATE is sent only once the view exists, so observers of getLifecycleOwner start with
    // the view rather than with the fragment.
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
    // Events going down are sent before super, and events going up after it, so the view's state
    // ends before the fragment's and starts after it.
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
    // ON_DESTROY is sent while the view still exists, before super tears it down.
    lifecycleOwner.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    // A fresh owner for the next view
    lifecycleOwner = new DialogLifecycleOwner();

    super.onDestroyView();
  }

}
