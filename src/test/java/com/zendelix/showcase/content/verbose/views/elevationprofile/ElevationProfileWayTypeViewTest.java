/*
 * Feeds tours with way-type legends into ElevationProfileWayTypeView and inspects the two
 * containers it fills: the tag cloud of legend entries and the coloured bar block. Legend labels
 * carry each type's percentage share, and entries are expected longest first. A later setData call
 * must clear what an earlier one built instead of appending to it.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The way-type legend under a tour's elevation profile. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ElevationProfileWayTypeViewTest {

    @Test
    public void legendListsTheWayTypesLongestFirstWithTheirShare() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The JSON is read as OoiDetailed, and the cast to Tour holds only because the shared
        // mapper returns a Tour for type 'tour'.
        Tour tour = (Tour) ObjectMappers.getSharedMapper().readValue(("{'id':'1001','type':'tour','title':'Fichtelberg loop',"
                + "'wayTypeInfo':{'legend':["
                + "{'type':'path','title':'Path','length':250,'color':'#00aa00'},"
                + "{'type':'road','title':'Road','length':750,'color':'#aa0000'}]}}").replace('\'', '"'), OoiDetailed.class);

        ElevationProfileWayTypeView view = new ElevationProfileWayTypeView(context, null);
        view.setData(tour);

        ViewGroup legend = view.findViewById(R.id.tagCloudView);
        assertEquals(2, legend.getChildCount());
        String first = ((TextView) legend.getChildAt(0).findViewById(R.id.legendText)).getText().toString();
        String second = ((TextView) legend.getChildAt(1).findViewById(R.id.legendText)).getText().toString();
        // Road is 750 of 1000 length units, so it comes first with 75 in its label, and Path's 250
        // gives 25; contains checks only the digits, not the exact percent format.
        assertTrue(first, first.startsWith("Road (") && first.contains("75"));
        assertTrue(second, second.startsWith("Path (") && second.contains("25"));
        // The bar holds one coloured block per legend entry.
        assertEquals(2, ((ViewGroup) view.findViewById(R.id.lLColoredBlock)).getChildCount());
    }

    @Test
    public void aSecondTourReplacesTheBarAndShares() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ElevationProfileWayTypeView view = new ElevationProfileWayTypeView(context, null);
        view.setData((Tour) ObjectMappers.getSharedMapper().readValue(("{'id':'1001','type':'tour','title':'Fichtelberg loop',"
                + "'wayTypeInfo':{'legend':[{'type':'road','title':'Road','length':1000,'color':'#aa0000'}]}}").replace('\'', '"'), OoiDetailed.class));
        // The second tour's single entry is 100 of 100, giving a share of 100. If the earlier Road
        // entry were kept, the share would fall to about 9 (100 of 1100) and the bar would have
        // two children.
        view.setData((Tour) ObjectMappers.getSharedMapper().readValue(("{'id':'1002','type':'tour','title':'Keilberg walk',"
                + "'wayTypeInfo':{'legend':[{'type':'path','title':'Path','length':100,'color':'#00aa00'}]}}").replace('\'', '"'), OoiDetailed.class));

        ViewGroup legend = view.findViewById(R.id.tagCloudView);
        String only = ((TextView) legend.getChildAt(0).findViewById(R.id.legendText)).getText().toString();
        assertTrue(only, only.startsWith("Path (") && only.contains("100"));
        assertEquals(1, ((ViewGroup) view.findViewById(R.id.lLColoredBlock)).getChildCount());
    }
}
