/*
 * A bottom sheet that hosts a snippet list as a child fragment, shows how many items were loaded
 * and moves the map camera to the centre of those items' points. onCreateView inflates the sheet
 * and reuses or adds the child list, and the class implements the list's load and click listener
 * interfaces. When items load, the count label is revealed and the map is requested from the
 * navigation host; the camera only moves once that request calls back. Item clicks are passed on
 * to an injected listener when one is set.
 */
package com.zendelix.showcase.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.map.overlay.PagedResult;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.dialog.BottomSheetFragment;
import com.zendelix.showcase.framework.extensions.FragmentExtensionsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ClusterMapSnippetFragment extends BottomSheetFragment implements SnippetListFragment.ItemsLoadedListener,
                                                                              SnippetListFragment.ItemClickListener
{
	private SnippetListFragment snippetFragment;
	private TextView countView;

	@BaseFragment.FragmentDependency
	private SnippetListFragment.ItemClickListener listener;

	/**
	 * The builder's bundle becomes this fragment's arguments, and onCreateView hands the same
	 * arguments to the child list, so the builder configures the list rather than the sheet.
	 */
	public static ClusterMapSnippetFragment newInstance(SnippetListFragment.SnippetListBuilder builder)
	{
		final Bundle arguments = builder.build();

		final ClusterMapSnippetFragment fragment = new ClusterMapSnippetFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_cluster_map_snippet_bottom_sheet_dialog,
			inflater,
			container);

		countView = holder.findView(R.id.text_count);
		// Stays hidden until onItemsLoaded receives a non-empty result; a null or empty result
		// leaves it hidden.
		countView.setVisibility(View.GONE);

		// After recreation the child manager may already hold the list, so it is looked up first
		// and only created when absent; creating it every time would stack a second list.
		snippetFragment = (SnippetListFragment) getChildFragmentManager().findFragmentById(R.id.fragment_container);

		if (snippetFragment == null && FragmentExtensionsKt.isFragmentSafe(this)) {
			snippetFragment = SnippetListFragment.newInstance(getArguments()).createFragment();
			getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, snippetFragment).commitAllowingStateLoss();
		}

		return holder.getView();
	}

	@Override
	public void onItemsLoaded(SnippetListFragment fragment, PagedResult<OoiSnippet> result)
	{
		if (result != null && !result.getAllElements().isEmpty()) {
			countView.setVisibility(View.VISIBLE);
			countView.setText(String.format(Locale.getDefault(), "%d", result.getAllElements().size()));

			// The map arrives through a callback that may run later, which is why showPointsOnMap
			// checks the fragment's state again before touching the map.
			getNavigationHost().requestMapResult(inter -> showPointsOnMap(result, inter));
		}
	}

	private void showPointsOnMap(PagedResult<OoiSnippet> result, MapBoxFragment.MapInteraction inter)
	{
		// If the callback lands after detach or after state was saved, the map is left as it is.
		if (isDetached() || isStateSaved()) {
			return;
		}

		List<ApiLocation> locations = new ArrayList<>();

		for (OoiSnippet snippet : result.getAllElements()) {
			locations.add(snippet.getPoint());
		}

		BoundingBox boundingBox = BoundingBox.builder().points(locations).build();
		ApiLocation newCenter = boundingBox.getCenter();

		inter.applyDataSettings(inter.getDataSettings().copy());

		// Only the target is set, so the camera is recentred on the middle of the points' bounding
		// box.
		CameraPosition camera = new CameraPosition.Builder()
			.target(new LatLng(newCenter.getLatitude(), newCenter.getLongitude()))
			.build();

		inter.animateCamera(camera);
	}

	@Override
	public void onItemClick(SnippetListFragment fragment, OoiSnippet item)
	{
		// The listener is an injected dependency and may be null, in which case clicks are
		// dropped.
		if (listener != null) {
			listener.onItemClick(fragment, item);
		}
	}
}
