package com.zendelix.skyline.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.core.util.Pair;

import com.zendelix.location2.LocationProvider;
import com.zendelix.skyline.R;
import com.zendelix.skyline.SkylineLaunchConfig;
import com.zendelix.skyline.ShadowRajawaliSurfaceView;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;
import com.zendelix.skyline.misc.SkylineDataUtils;
import com.zendelix.tilecache.LabelTileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * M1: the skyline opened with its launch settings finds the user, loads the places around and
 * lays out the labels of those in the view direction.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = ShadowRajawaliSurfaceView.class,
        instrumentedPackages = "org.rajawali3d.view")
public class VEMainActivityTest {

    static SkylineLaunchConfig config() {
        return new SkylineLaunchConfig() {
            @Override protected boolean getUserLikesImperialUnits() { return false; }
            @Override protected boolean getPersistSkylinePhotos() { return false; }
            @Override protected String getFileProviderAuthority() { return "com.zendelix.erzgebirge.files"; }
            @Override protected int getFabColor() { return 0xffff0000; }
            @Override protected int getTextColor() { return 0xff000000; }
            @Override protected int getIconOnWhiteColor() { return 0xff000000; }
            // debug options let the stored debug places load, without the label tile server
            @Override protected boolean isDebugOptionEnabled() { return true; }
            @Override protected boolean isFirebaseAnalyticsEnabled() { return false; }
            @Override protected int getScreenshotWatermark() { return 0; }
        };
    }

    /**
     * Camera and location granted; no network, so tiles come from the tile cache alone, which is
     * emptied first (the app's own clearing of skyline data).
     */
    static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LabelTileManager.getInstance().initialize(app);
        SkylineDataUtils.newInstance().deleteAllSkylineData();
        return app;
    }

    static void feedLocation(Application app, double lat, double lon) {
        Location here = new Location("gps");
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationProvider.getInstance(app).onLocationChanged(here);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    static List<String> labelsTowards(VEMarkerController controller, double azimuth) {
        double spread = Math.toRadians(60);
        Pair<Double, Collection<VEBaseMarkerViewModel>> placed = controller
                .getViewModels(azimuth, azimuth - spread / 2, spread, 1000 / spread, null).toBlocking().first();
        List<String> names = new ArrayList<>();
        for (VEBaseMarkerViewModel model : placed.second) {
            names.add(model.titleString);
        }
        return names;
    }

    @Test
    public void labelsOfPlacesInTheViewDirectionArePlaced() throws Exception {
        Application app = prepare();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("debugsetting_skyline_poi_json",
                "[{'name':'Fichtelberg','latitude':50.4292,'longitude':12.9542},"
                        + "{'name':'Pöhlberg','latitude':50.5639,'longitude':13.0464}]").commit();

        ActivityController<VEMainActivity> controller = Robolectric
                .buildActivity(VEMainActivity.class, VEMainActivity.createIntent(app, config())).setup();
        final VEMainActivity activity = controller.get();

        feedLocation(app, 50.45, 12.95);

        waitFor(() -> activity.findViewById(R.id.loading_wrapper).getVisibility() == View.GONE);

        final VEMarkerController markers = new VEMarkerController(activity);
        markers.start().subscribe();
        waitFor(() -> markers.getViewModels().size() == 2);

        // Fichtelberg lies south (bearing about 173°), Pöhlberg north-east (about 27°)
        assertEquals(java.util.Collections.singletonList("Fichtelberg"), labelsTowards(markers, Math.PI));
        assertEquals(java.util.Collections.singletonList("Pöhlberg"), labelsTowards(markers, Math.toRadians(30)));
        assertTrue(labelsTowards(markers, Math.toRadians(270)).isEmpty());

        markers.stop();
        controller.pause().stop().destroy();
    }
}
