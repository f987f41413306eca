package com.zendelix.showcase.content.verbose.detail;

import android.os.Bundle;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.LiftsInfo;
import com.zendelix.sdk.objects.ooi.SlopesInfo;
import com.zendelix.sdk.objects.ooi.SnowInfo;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.showcase.framework.LayoutBuilder;

/**
 * The current information of a ski resort: lifts and slopes open, snow heights at the top and the
 * base, the last snowfall and the time the resort reported it.
 */
public class SkiResortInfo extends OoiDetailBaseFragment {

    /** True for a ski resort that reports lifts, slopes or snow. */
    public static boolean hasDetailContent(OoiDetailed ooi) {
        if (!(ooi instanceof SkiResort)) {
            return false;
        }
        SkiResort skiResort = (SkiResort) ooi;
        return skiResort.getLiftsInfo() != null || skiResort.getSlopesInfo() != null || skiResort.getSnowInfo() != null;
    }

    public static SkiResortInfo onAddNewClick() {
        Bundle arguments = new Bundle();
        arguments.putInt("module_title_id", R.string.currentInfos);
        SkiResortInfo fragment = new SkiResortInfo();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void handle(SkiResort skiResort) {
        if (getContainer() == null) {
            return;
        }
        // A new emission replaces the rows of the previous one.
        getContainer().removeAllViews();

        LiftsInfo lifts = skiResort.getLiftsInfo();
        if (lifts != null) {
            addRow(R.string.liftsOpened, lifts.getOpen() + "/" + lifts.getTotal());
        }
        SlopesInfo slopes = skiResort.getSlopesInfo();
        if (slopes != null) {
            addRow(R.string.slopesOpened, slopes.getOpen() + "/" + slopes.getTotal());
        }
        SnowInfo snow = skiResort.getSnowInfo();
        if (snow != null) {
            addRow(R.string.snowHeight_top, snow.getSnowfallTop() + " cm");
            addRow(R.string.snowHeight_base, snow.getSnowfallBase() + " cm");
            if (snow.getLastSnowfall() != null) {
                addRow(R.string.lastSnowfall, snow.getLastSnowfall());
            }
        }
        if (skiResort.getTransmissionTime() != null) {
            addRow(R.string.last_modified, skiResort.getTransmissionTime());
        }
    }

    private void addRow(int label, String value) {
        LayoutBuilder.addTextRow(requireContext(), getContainer(), label, value);
    }
}
