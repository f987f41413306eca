package com.zendelix.showcase.modules;

import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.map.MapFragment;

/**
 * Base of the module screens that show the main map beside their content (search list, tour
 * planner, track recorder): while started, it hears the map's events through the activity's
 * {@link ModuleFragment.MapHost} and hands fullscreen and download changes to
 * {@link #onMapFullscreenChanged}.
 */
public abstract class MapModuleFragment extends ModuleFragment implements MapFragment.MapEventListener {

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() instanceof ModuleFragment.MapHost) {
            ((ModuleFragment.MapHost) getActivity()).addMapListener(this);
        }
    }

    @Override
    public void onStop() {
        if (getActivity() instanceof ModuleFragment.MapHost) {
            ((ModuleFragment.MapHost) getActivity()).removeMapListener(this);
        }
        super.onStop();
    }

    @Override
    public void onMapEvent(MapFragment fragment, MapFragment.FullscreenAction action) {
        onMapFullscreenChanged(fragment, action);
    }

    public void onMapFullscreenChanged(MapFragment fragment, MapFragment.FullscreenAction action) {
    }
}
