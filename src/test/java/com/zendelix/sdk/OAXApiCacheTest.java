/*
 * Starts a local tour API stub server before each test and stops it afterwards only if the test
 * has not stopped it already, which the running flag tracks. The test points an OAX instance built
 * from the manifest configuration at that server and loads a tour category tree. It then stops the
 * server and loads the tree again, from the cache.
 */
package com.zendelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.stubs.tourapi.TourApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's SDK entry point (OAX, configured from the manifest) keeps tagged answers in its API
 * cache: a category tree loaded once still opens when the tour API can't be reached, unless the
 * request asks not to be cached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OAXApiCacheTest {

    private TourApiServer server;
    private boolean running;

    @Before
    public void startServer() throws Exception {
        // The JVM trust-store properties are set before the server starts, so HTTPS connections to
        // the stub's certificate can be established.
        System.setProperty("javax.net.ssl.trustStore", "stubs/com/zendelix/stubs/tourapi/data/tourapi-trust.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        server = TourApiServer.start(0);
        running = true;
    }

    @After
    public void stopServer() {
        if (running) {
            server.stop();
        }
    }

    @Test
    public void aCategoryTreeLoadedOnceOpensWhileTheServerIsGone() {
        Context context = RuntimeEnvironment.getApplication();
        // Only the API server is replaced in the manifest configuration, and its port comes from
        // the running stub.
        OAX oa = new OAX(context, ManifestReader.getConfiguration(context).newBuilder()
                .apiServer(Configuration.ApiServer.other("127.0.0.1:" + server.port())).build());
        CategoryTree online = oa.category().loadTree(OoiType.TOUR).sync();

        // Clearing running keeps stopServer from stopping the server a second time.
        server.stop();
        running = false;

        CategoryTree offline = oa.category().loadTree(OoiType.TOUR).sync();
        assertEquals(online.getTitle(), offline.getTitle());
        assertEquals(online.getCategories().size(), offline.getCategories().size());
        // The same request with DONT_CACHE skips the cached answer and, with the server gone,
        // yields null.
        assertNull(oa.category().loadTree(OoiType.TOUR,
                CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()).sync());
    }
}
