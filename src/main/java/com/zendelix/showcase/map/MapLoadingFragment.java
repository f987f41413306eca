package com.zendelix.showcase.map;

import androidx.fragment.app.Fragment;

/**
 * Placeholder without a view that a module puts on its child back stack while the map loads a new
 * style (see {@link MapFragment.MapLoadListener}); it is popped again once the map is ready.
 */
public class MapLoadingFragment extends Fragment {
}
