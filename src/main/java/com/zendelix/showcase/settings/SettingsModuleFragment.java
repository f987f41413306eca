/*
 * A settings screen that hosts a child preference fragment, opens nested preference screens as new
 * instances of itself, and reacts to the buttons of its dialogs. It observes the sync view model's
 * refreshing state and mirrors it into the child fragment's loading indicator. The child fragment
 * is created in onCreateView, after onCreate has obtained the view model, so the observer and
 * dialog handlers can reach both.
 */
package com.zendelix.showcase.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.showcase.viewmodel.SyncViewModel2;
import com.zendelix.showcase.community.auth.LogoutFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.extensions.FragmentExtensionsKt;

public class SettingsModuleFragment extends ModuleFragment
        implements Observer<Object>, PreferenceFragmentCompat.OnPreferenceStartScreenCallback, AlertDialogFragment.OnButtonClickListener {

    /**
     * Scoped to this fragment, so each settings screen instance has its own view model.
     */
    private SyncViewModel2 syncViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        syncViewModel = new ViewModelProvider(this).get(SyncViewModel2.class);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each value of the refreshing state reaches onChanged, which turns on or off the child
        // fragment's loading indicator.
        syncViewModel.getRefreshing().observe(getLifecycleOwner(), this);
    }

    /**
     * Create a new instance of the fragment.
     *
     * @param rootKey Key of the {@link androidx.preference.PreferenceScreen} to show the preferences of
     */
    public static SettingsModuleFragment newInstance(@Nullable String rootKey, @Nullable String title) {
        final SettingsModuleFragment fragment = new SettingsModuleFragment();

        final Bundle args = new Bundle();
        // PreferenceFragmentCompat reads this key to choose which preference screen to show; a
        // null key shows the top-level screen.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey);

        if (title != null) {
            // The title is only stored when given, so readers of "module_title" must handle it
            // being absent.
            args.putString("module_title", title);
        }

        fragment.setArguments(args);
        return fragment;
    }

    private SettingsFragment preferenceFragment;

    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        final LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_settings_module, inflater, container);

        // After recreation the child manager has already restored the preference fragment, so it
        // is looked up first to avoid adding a second copy.
        preferenceFragment = (SettingsFragment) getChildFragmentManager().findFragmentById(R.id.fragment_container);
        if (preferenceFragment == null && FragmentExtensionsKt.isFragmentSafe(this)) {
            preferenceFragment = new SettingsFragment();
            // The same arguments are passed on, so the child fragment sees the root key and title
            // given to newInstance.
            preferenceFragment.setArguments(getArguments());
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, preferenceFragment)
                    .commit();
        }
        bindToolbar((Toolbar) holder.findView(R.id.toolbar));

        final View view = holder.getView();
        markInsetsApplied(view);
        return view;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen preference) {
        // A nested screen opens as a new settings module rooted at that screen's key, with its
        // title, rather than inside the current child fragment.
        getHostCallbacks().showFragment(newInstance(preference.getKey(), preference.getTitle().toString()), null
        );
        return false;
    }

    @Override
    public void onButtonClick(AlertDialogFragment alertDialog, int whichButton) {
        // Dialog buttons are dispatched by the tag each dialog was shown with; a tag that matches
        // none of the three is ignored.
        if ("version_info_dialog_fragment".equals(alertDialog.getTag())) {
            // The negative button of the version dialog copies the build details; its other
            // buttons do nothing here.
            if (whichButton == DialogInterface.BUTTON_NEGATIVE && getActivity() != null) {
                // copy version+build information to clipboard
                final ClipboardManager clipboard = (ClipboardManager) getActivity().
                        getSystemService(Context.CLIPBOARD_SERVICE);
                final ClipData clip = ClipData.newPlainText("Copied Text", VersionInfo.buildInfo(requireContext()));
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
            }
        } else if ("logout_dialog".equals(alertDialog.getTag())) {
            alertDialog.dismiss();

            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                // The loading indicator is turned on before the logout fragment is added, so
                // progress shows while logging out.
                preferenceFragment.setLoading(true);

                if (FragmentExtensionsKt.isFragmentSafe(this)) {
                    // The logout fragment has no container and is added by tag only.
                    getChildFragmentManager().beginTransaction()
                            .add(LogoutFragment.create(), "logout_fragment")
                            .commit();
                }

            }
        } else if ("reset_sync".equals(alertDialog.getTag())) {
            alertDialog.dismiss();

            if (DialogInterface.BUTTON_POSITIVE == whichButton) {
                // Starting a refresh changes the refreshing state, which reaches onChanged and
                // updates the loading indicator.
                syncViewModel.refresh();
            }
        }
    }

    @Override
    public void onChanged(Object aBoolean) {
        // The observed value is cast to Boolean; any other value type would fail here.
        applyLoginState((Boolean) aBoolean);
    }

    public void applyLoginState(@Nullable Boolean isRefreshing) {
        // A null value leaves the loading indicator as it is.
        if (isRefreshing != null) {
            preferenceFragment.setLoading(isRefreshing);
        }
    }
}
