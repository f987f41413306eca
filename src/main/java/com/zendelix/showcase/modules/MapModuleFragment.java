package com.zendelix.showcase.modules;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import com.zendelix.showcase.viewmodel.SnippetViewModel;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.MapSnippetFragment;

/**
 * Base of the module screens that show the main map beside their content (search list, tour
 * planner, track recorder): while started, it hears the map's events through the activity's
 * {@link ModuleFragment.MapHost} and hands fullscreen and download changes to
 * {@link #onMapFullscreenChanged}. It also hears the map snippet pager it hosts: the subclasses
 * follow the snippet it shows. Dialog buttons reach the subclasses, which handle their own dialogs.
 */
public abstract class MapModuleFragment extends ModuleFragment implements MapFragment.MapEventListener,
        MapSnippetFragment.MapInteractionListener, AlertDialogFragment.OnButtonClickListener {

    /** The snippets this screen puts on the map, with their load state and focus bounds. */
    public SnippetViewModel getMapViewModel() {
        return new ViewModelProvider(this).get(SnippetViewModel.class);
    }

    public SnippetViewModel getViewModel() {
        return getMapViewModel();
    }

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

    @Override
    public void onSnippetShown(MapSnippetFragment fragment, OoiSnippet snippet) {
    }

    @Override
    public void onSnippetShownAnimated(MapSnippetFragment fragment, OoiSnippet snippet, boolean animated) {
    }

    @Override
    public void onSnippetChanged(MapSnippetFragment fragment, OoiSnippet snippet) {
    }

    @Override
    public void onButtonClick(@NonNull AlertDialogFragment fragment, int which) {
    }
}
