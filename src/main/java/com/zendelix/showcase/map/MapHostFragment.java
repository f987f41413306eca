/*
 * A fragment with no view of its own that switches the shared map on while it is resumed. onPause
 * switches the map off only when the fragment is being removed, so a pause for any other reason
 * leaves the map enabled.
 */
package com.zendelix.showcase.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendelix.showcase.framework.ModuleFragment;

public class MapHostFragment extends ModuleFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        markInsetsApplied(null);
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        getMapHost().setMapEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isRemoving()) {
            getMapHost().setMapEnabled(false);
        }
    }

}
