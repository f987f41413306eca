/*
 * Adds the directions module for tours. hasDirections decides whether it applies, onAddNewClick
 * builds it with its title resource, and handle(Tour) lays out the start, the destination, a
 * divider with an ad slot, and the directions text, in that order.
 */
package com.zendelix.showcase.content.verbose.detail;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.display.TextHelper;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.showcase.content.verbose.views.CoordinatesView;
import com.zendelix.showcase.framework.LayoutBuilder;

public class DirectionsFragment extends OoiDetailBaseFragment {
    public static boolean hasDirections(OoiDetailed ooi) {
        // All three conditions must hold: texts are present, at least one of starting point,
        // destination or directions has text, and the item is of type TOUR.
        return ooi.getTexts() != null && (TextHelper.hasText(ooi.getTexts().getStartingPoint()) || TextHelper.hasText(ooi.getTexts().getDestination()) || TextHelper.hasText(ooi.getTexts().getDirections())) && ooi.getType() == OoiType.TOUR;
    }

    public static DirectionsFragment onAddNewClick() {
        Bundle arguments = new Bundle();
        arguments.putInt("module_title_id", R.string.directions);
        DirectionsFragment fragment = new DirectionsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void handle(Tour ooi) {
        if (ooi.getTexts() != null) {
            if (!(ooi.getTexts() == null || !TextHelper.hasText(ooi.getTexts().getStartingPoint()))) {
                // The start row is a CoordinatesView given the tour coordinates and this fragment,
                // then labeled with the starting point text.
                CoordinatesView coordinatesView = new CoordinatesView(getContext());
                coordinatesView.setCoordinates(ooi.getCoordinates(), this);
                coordinatesView.addRow(R.string.start, ooi.getTexts().getStartingPoint(), true);
                getContainer().addView(coordinatesView);
            }
            if (!(ooi.getTexts() == null || !TextHelper.hasText(ooi.getTexts().getDestination()))) {
                // A blank 16 dp spacer view separates the start block from the destination header.
                addToContainer(new View(requireContext()), ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPixelSize(requireContext(), 16.0f));
                LayoutBuilder.addHeaderWithDescriptionFlag(requireContext(), getContainer(), R.string.destination, ooi.getTexts().getDestination(), false);
            }
        }
        // The divider and ad view are added even when texts is null, so they can appear with
        // nothing above them.
        LayoutBuilder.addDivider(requireContext(), getContainer());
        LayoutBuilder.addAdMobView(this, getContainer(), ooi);
        if (ooi.getTexts() != null) {
            // The directions header is added whenever texts exists, without checking the
            // directions text itself.
            LayoutBuilder.addHeaderRow(requireContext(), getContainer(), R.string.directions, ooi.getTexts().getDirections());
        }
    }
}
