/*
 * Loads the whole preferences_debug resource as the root screen and ignores the rootKey it is
 * given.
 */
package com.zendelix.skyline.debugsettings;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.zendelix.skyline.R;

public class DebugPrefFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        setPreferencesFromResource(R.xml.preferences_debug, null);
    }
}
