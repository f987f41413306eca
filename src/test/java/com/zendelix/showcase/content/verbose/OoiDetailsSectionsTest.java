/*
 * Builds detailed objects from JSON written with single quotes and checks two helpers of
 * OoiDetailedUtils. One decides whether an object gets a details section, and the other yields the
 * booking link of an offer. Every fixture goes through read, so it is parsed by the shared SDK
 * mapper and must use that mapper's field names.
 */
package com.zendelix.showcase.content.verbose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.core.util.Pair;

import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Which detail sections a tour, a POI and an offer get (the details page's "details" and booking). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OoiDetailsSectionsTest {

    /**
     * Every single quote becomes a double quote before parsing, so a fixture value must not
     * contain an apostrophe or the JSON breaks.
     */
    private static OoiDetailed read(String singleQuoted) throws Exception {
        return ObjectMappers.getSharedMapper().readValue(singleQuoted.replace('\'', '"'), OoiDetailed.class);
    }

    @Test
    public void tourAlwaysHasDetailsWhileAPoiNeedsFeeHoursOrOpenTimes() throws Exception {
        OoiDetailed tour = read("{'id':'1001','type':'tour','title':'Fichtelberg loop','texts':{'short':'Loop'}}");
        // Short and long texts alone are not enough for a POI: the assertion below expects no
        // details section for it.
        OoiDetailed plainPoi = read("{'id':'2002','type':'poi','title':'Weather station','texts':{'short':'Station','long':'Old'}}");
        OoiDetailed poiWithHours = read("{'id':'2003','type':'poi','title':'Lookout tower','texts':{'businessHours':'9-17'}}");
        // A POI with no texts object at all must still be handled, and it reports no details.
        OoiDetailed poiWithoutTexts = read("{'id':'2004','type':'poi','title':'Basalt columns'}");

        assertTrue(OoiDetailedUtils.hasInfo(tour));
        assertFalse(OoiDetailedUtils.hasInfo(plainPoi));
        assertTrue(OoiDetailedUtils.hasInfo(poiWithHours));
        assertFalse(OoiDetailedUtils.hasInfo(poiWithoutTexts));
    }

    @Test
    public void offerBookingGetsAnHttpSchemeAndEmptyLinksCountAsNone() throws Exception {
        OoiDetailed offer = read("{'id':'6001','type':'offer','title':'Ski weekend','bookingUrl':'www.example.org/book'}");
        OoiDetailed emptyLink = read("{'id':'6002','type':'offer','title':'Spa day','bookingUrl':''}");
        OoiDetailed poi = read("{'id':'2002','type':'poi','title':'Weather station'}");

        Pair<String, String> booking = OoiDetailedUtils.getBookingInfo(offer);
        assertEquals("http://www.example.org/book", booking.first);
        assertNull(OoiDetailedUtils.getBookingInfo(emptyLink));
        assertNull(OoiDetailedUtils.getBookingInfo(poi));
    }
}
