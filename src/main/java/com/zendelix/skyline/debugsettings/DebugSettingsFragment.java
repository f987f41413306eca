/*
 * Shows the debug preferences as a cancelable dialog by putting a DebugPrefFragment into the child
 * fragment container of its layout.
 */
package com.zendelix.skyline.debugsettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.zendelix.skyline.R;

public class DebugSettingsFragment extends DialogFragment {

    private DebugPrefFragment debugPrefFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = getLayoutInflater().inflate(R.layout.dialog_debug_options_layout, container);

        setCancelable(true);
        // After recreation the child fragment manager has already restored the preference
        // fragment. The lookup finds it, so a second copy is not added.
        debugPrefFragment = (DebugPrefFragment) getChildFragmentManager().findFragmentById(R.id.fragment_container);

        if (debugPrefFragment == null) {
            debugPrefFragment = new DebugPrefFragment();
            getChildFragmentManager().beginTransaction().add(R.id.fragment_container, debugPrefFragment).commit();
        }

        return view;
    }
}
