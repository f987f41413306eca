package com.zendelix.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ManifestReader;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.stubs.tourapi.TourApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The search list (C1) and a tour's details page (D1) load through the SDK's own requests from the
 * tour API stand-in, with the manifest's configuration pointed at the stand-in's port. Without
 * Conscrypt, like TourApiRequestsTest, so both run in one Robolectric sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TourApiStandInTest {

    private TourApiServer server;

    /** Started inside the test's environment, so the server takes the TLS provider the host installs. */
    @Before
    public void startServer() throws Exception {
        // The setting through which the run trusts the stand-in's certificate.
        System.setProperty("javax.net.ssl.trustStore", "stubs/com/zendelix/stubs/tourapi/data/tourapi-trust.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        server = TourApiServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private OAX sdk() {
        Context context = RuntimeEnvironment.getApplication();
        Configuration manifest = ManifestReader.getConfiguration(context);
        return new OAX(context, manifest.newBuilder()
                .apiServer(Configuration.ApiServer.other("127.0.0.1:" + server.port())).build());
    }

    @Test
    public void searchListPagesThroughAllMatches() {
        // As the app's FilterSource asks: a text query with units, forwarded to the search endpoint.
        Pager<OoiSnippet> pager = sdk().filterX().findOoiSnippets(FilterQueryX.builder().query("fichtelberg")
                .quantityFormat(FilterQuery.QuantityFormat.METRIC).build(), null).pager(2);
        List<String> titles = new ArrayList<>();
        while (pager.hasNext()) {
            for (OoiSnippet snippet : pager.next().sync()) {
                titles.add(snippet.getTitle());
            }
        }
        assertEquals(5, pager.getTotalCount());
        assertEquals(5, titles.size());
        assertEquals("Fichtelberg loop from Oberwiesenthal", titles.get(0));
    }

    @Test
    public void detailsPageGetsTheTourWithItsLine() {
        Tour tour = (Tour) sdk().contents().loadOoi("1003", OoiType.TOUR, null).sync();
        assertEquals("Pöhlberg round near Annaberg", tour.getTitle());
        assertTrue(tour.getGeoJson().joinedCoordinates().size() > 10);
        assertTrue(tour.getMetrics().getLength() > 5000);
    }
}
