/*
 * Shows a bottom sheet with a static, extended elevation chart for a tour or track, a way-type
 * legend, and a close button laid over the chart. newInstance stores the item's id and the sheet
 * flags in the arguments. onActivityCreated loads the tour by that id and observes the result with
 * this fragment, so each emitted value goes through onChanged into showDetails. showDetails feeds
 * the chart and the legend, then requests snippets for the POIs marked for the elevation profile,
 * which reach the chart through updatePois. Touches on the scroll container are shifted into the
 * chart's vertical coordinates and handed to the chart.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.objects.ooi.RelatedPoi;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.showcase.viewmodel.OoiSnippetsViewModel;
import com.zendelix.showcase.viewmodel.TourDetailViewModel;
import com.zendelix.showcase.framework.dialog.BottomSheetFragment;

import java.util.ArrayList;
import java.util.List;

public class ElevationProfileFragment extends BottomSheetFragment implements Observer<OoiDetailed> {

	private TourDetailViewModel viewModel;
	private OoiSnippetsViewModel poiViewModel;
	private ElevationProfileView profileView;
	private ElevationProfileWayTypeView wayTypeView;
	private ImageButton closeButton;
	/**
	 * Pixel size of 45dp, set in onCreateView and passed both to the chart's y-axis layout and to
	 * the legend margins.
	 */
	private int closeButtonOffset;
	/**
	 * Pixel size of 20dp; also subtracted from the chart width to get the close button's right
	 * limit.
	 */
	private int edgePadding;
	/**
	 * Read in onCreateView; placeCloseButton uses it to choose which side margin carries the
	 * offset.
	 */
	private boolean rightToLeft;

	@Override
	public void onChanged(OoiDetailed ooiDetailed) {
		showDetails(ooiDetailed);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both view models are scoped to this fragment through ViewModelProvider(this).
		viewModel = new ViewModelProvider(this).get(TourDetailViewModel.class);
		poiViewModel = new ViewModelProvider(this).get(OoiSnippetsViewModel.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		LayoutHolder holder = LayoutHolder.inflate(
			R.layout.ooi_details_module_elevation_profile_extended_view, inflater, container);
		profileView = holder.getView().findViewById(R.id.elevation_profile);
		profileView.setHasMapEnabled(false);
		profileView.setWithWayInfo(true);
		profileView.setStatic(true);
		wayTypeView = holder.getView().findViewById(R.id.elevation_profile_legend);
		closeButton = holder.getView().findViewById(R.id.button_close);

		NestedScrollView scrollView = holder.getView().findViewById(R.id.scroll_container);

		closeButtonOffset = DisplayUtils.dpToPixelSize(requireContext(), 45);
		edgePadding = DisplayUtils.dpToPixelSize(requireContext(), 20);

		profileView.setYAxisLayout(edgePadding, closeButtonOffset);
		profileView.setWithPois(true);
		profileView.setExtendedElevationProfile(true);

		wayTypeView.setMargins(edgePadding, closeButtonOffset);

		// Runs on every global layout pass, so the close button is placed again once the chart has
		// a measured width; before the first layout that width can still be 0.
		profileView.getViewTreeObserver().addOnGlobalLayoutListener(this::updateCloseButtonPosition);

		// Returning true consumes the event, so the scroll view's own onTouchEvent is not called
		// for it.
		scrollView.setOnTouchListener((view, motionEvent) -> forwardTouchEvent(holder, view, motionEvent));
		wayTypeView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Re-sent on every layout change of the legend, so the chart always gets its
				// current measured height.
				profileView.setLegendHeight(wayTypeView.getMeasuredHeight());
			}
		});

		closeButton.setOnClickListener(this::onCloseClicked);

		rightToLeft = getResources().getBoolean(R.bool.is_right_to_left);
		return holder.getView();
	}

	private void updateCloseButtonPosition() {

		// Puts the button's right edge at the chart width minus edgePadding, 8dp from the top.
		placeCloseButton(profileView.getMeasuredWidth() - edgePadding, DisplayUtils.dpToPixelSize(requireContext(), 8));
	}

	private boolean forwardTouchEvent(LayoutHolder holder, View view, MotionEvent motionEvent) {
		int[] scrollContainerLocation = new int[2];
		int[] profileViewLocation = new int[2];
		holder.getView().getLocationOnScreen(scrollContainerLocation);
		profileView.getLocationOnScreen(profileViewLocation);

		// Subtracts the chart's vertical offset from the layout root; x is passed unchanged.
		// Example: root at screen y 100, chart at 250, touch at y 300 gives 300 - 150 = 150.
		float y = motionEvent.getY() - (profileViewLocation[1] - scrollContainerLocation[1]);

		// The copy is recycled after onTouchEvent.
		MotionEvent event = MotionEvent.obtain(motionEvent.getDownTime(), motionEvent.getEventTime(),
			motionEvent.getAction(), motionEvent.getX(), y, motionEvent.getMetaState());

		// The original event stays untouched; only the shifted copy reaches the chart.
		profileView.onTouchEvent(event);
		event.recycle();
		return true;
	}

	private void onCloseClicked(View view) {
		dismiss();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String ooiId = getArguments() != null ? getArguments().getString("ooi_id") : null;

		// Without an id there is nothing to load, so the sheet closes.
		if (ooiId != null) {
			viewModel.loadTour(ooiId).observe(getLifecycleOwner(), this);
		} else {
			dismiss();
		}
	}

	/**
	 * Only the id of detailed is kept, and the item is loaded again later; detailed must not be
	 * null.
	 */
	public static ElevationProfileFragment newInstance(OoiDetailed detailed) {
		ElevationProfileFragment fragment = new ElevationProfileFragment();

		Bundle args = new Bundle();
		args.putBoolean("start_expanded", true);
		args.putBoolean("lock_bottom_sheet", true);
		args.putBoolean("full_width", true);
		args.putString("ooi_id", detailed.getId());
		fragment.setArguments(args);

		return fragment;
	}

	private void placeCloseButton(int rightLimit, int topLimit) {

		FrameLayout.LayoutParams closeButtonParams =
			new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Example: rightLimit 1000 and button width 100 give 900, so in left-to-right the left
		// margin is 900 and the button spans 900 to 1000; in right-to-left the right margin gets
		// 900 instead.
		int pixelsToSet = rightLimit - closeButton.getWidth();
		closeButtonParams.setMargins(rightToLeft ? 0 : pixelsToSet, topLimit, !rightToLeft ? 0 : pixelsToSet, 0);
		closeButton.setLayoutParams(closeButtonParams);
	}

	/**
	 *This method will display elevation profile of a tour/track and the related legend according to the data.
	 * It also informs the profile view about the marked POI items on the chart
	 *
	 * @param detailed the tour/track for presenting the elevation profile
	 */
	public void showDetails(OoiDetailed detailed) {
		// Null values and any type other than Tour or Track are ignored.
		if (detailed != null && detailed instanceof Tour) {
			Tour tour = (Tour) detailed;
			List<String> poiIds = new ArrayList<>();
			for (RelatedPoi poi : tour.getPois()) {
				if (poi.hasRelation(RelatedPoi.Relation.IS_ELEVATION_PROFILE)) {
					//Marked POIs have this relation attribute and these are the POIs which should be shown on the chart
					poiIds.add(poi.getId());
				}
			}
			profileView.setData(tour);

			// The result arrives asynchronously and is handed to updatePois.
			poiViewModel.loadOoiSnippets(poiIds)
				.observe(getLifecycleOwner(), this::updatePois);

			// The legend is shown only when it has at least one entry.
			if (tour.getWayTypeInfo() != null && tour.getWayTypeInfo().getLegend() != null &&
				tour.getWayTypeInfo().getLegend().size() >= 1) {
				//This tour should display legend as well
				wayTypeView.setVisibility(View.VISIBLE);
				wayTypeView.setData(tour);
			} else {
				//No legend data in the response
				wayTypeView.setVisibility(View.GONE);
			}
			// Placed again with the chart's current measured width, since the data may have
			// changed the layout.
			placeCloseButton(profileView.getMeasuredWidth() - edgePadding, DisplayUtils.dpToPixelSize(requireContext(), 8));
		} else if (detailed != null && detailed instanceof Track) {
			profileView.setData((Track) detailed);
			wayTypeView.setVisibility(View.GONE);
			placeCloseButton(profileView.getMeasuredWidth() - edgePadding, DisplayUtils.dpToPixelSize(requireContext(), 8));
		}
	}

	/**
	 * A null list is ignored, so the chart keeps the POIs it already has.
	 */
	private void updatePois(List pois) {
		if (pois != null) {
			profileView.setPois(pois);
		}
	}
}
