/*
 * Shows the signpost details of a facility as labeled text rows. isSignpost decides applicability,
 * and newInstance stores the title resource and the item id in the arguments. handle(Facility)
 * rebuilds the rows from the pole data and the reachability.
 */
package com.zendelix.showcase.content.verbose.detail;

import android.os.Bundle;

import com.zendelix.erzgebirge.R;
import com.zendelix.format.DistanceFormatter;
import com.zendelix.format.FormatterFactory;
import com.zendelix.sdk.objects.ooi.SignpostInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.framework.LayoutBuilder;

public class SignpostFragment extends OoiDetailBaseFragment {
    public static boolean isSignpost(OoiDetailed ooi) {
        // The type check runs first, so the cast to Facility happens only for FACILITY items.
        return ooi.getType() == OoiType.FACILITY && ((Facility) ooi).getSignpostInfo() != null;
    }

    public static SignpostFragment newInstance(OoiDetailed ooi) {
        Bundle bundle = new Bundle();
        bundle.putInt("module_title_id", R.string.signpost);
        bundle.putString("ooi_id", ooi.getId());
        SignpostFragment fragment = new SignpostFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void handle(Facility facility) {
        SignpostInfo signpostInfo = facility.getSignpostInfo();
        // Clearing the container first makes repeated handle calls replace the rows instead of
        // appending duplicates.
        getContainer().removeAllViews();
        // Without a pole no rows are added, not even reachability, so the module stays empty.
        if (signpostInfo != null && signpostInfo.getPole() != null) {
            // One distance formatter, built from the context, is reused for both diameter and
            // length.
            DistanceFormatter formatter = FormatterFactory.fromContext(requireContext()).createDistanceFormatter();
            if (signpostInfo.getPole().getPoleType() != null) {
                LayoutBuilder.addTextRow(requireContext(), getContainer(), R.string.pole_type, signpostInfo.getPole().getPoleType().getTitle());
            }
            if (signpostInfo.getPole().getMountingType() != null) {
                LayoutBuilder.addTextRow(requireContext(), getContainer(), R.string.mounting_type, signpostInfo.getPole().getMountingType().getTitle());
            }
            // A diameter or length of exactly 0.0 counts as unset and gets no row; any other value
            // is formatted with formatScaledDistance.
            if (signpostInfo.getPole().getDiameter() != 0.0d) {
                LayoutBuilder.addTextRow(requireContext(), getContainer(), R.string.diameter, formatter.formatScaledDistance(signpostInfo.getPole().getDiameter()));
            }
            if (signpostInfo.getPole().getLength() != 0.0d) {
                LayoutBuilder.addTextRow(requireContext(), getContainer(), R.string.polelength, formatter.formatScaledDistance(signpostInfo.getPole().getLength()));
            }
            if (signpostInfo.getPole().getFootingType() != null) {
                LayoutBuilder.addTextRow(requireContext(), getContainer(), R.string.footing_type, signpostInfo.getPole().getFootingType().getTitle());
            }
            // Reachability comes after the pole rows and is read from SignpostInfo itself, not
            // from the pole.
            if (signpostInfo.getReachabilityType() != null) {
                LayoutBuilder.addTextRow(requireContext(), getContainer(), R.string.reachability, signpostInfo.getReachabilityType().getTitle());
            }
        }
    }
}
