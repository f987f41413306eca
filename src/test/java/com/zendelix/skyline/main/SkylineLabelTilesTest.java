/*
 * Fills the label tile disk cache with two tiles generated by SkylineTileServer, then opens the
 * skyline at a location inside them. A VEMarkerController then loads markers. prepare() has set
 * the network to none, so the markers' names show which cached places were read and then kept by
 * distance.
 */
package com.zendelix.skyline.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.os.SystemClock;
import android.view.View;

import androidx.core.util.Pair;

import com.zendelix.location2.LocationProvider;
import com.zendelix.skyline.R;
import com.zendelix.skyline.SkylineLaunchConfig;
import com.zendelix.skyline.ShadowRajawaliSurfaceView;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;
import com.zendelix.stubs.skyline.SkylineTileServer;
import com.zendelix.tilecache.LabelTileDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.TreeSet;

/**
 * Label tiles stored in the tile cache (as a download leaves them) are loaded for the user's
 * surroundings: their peaks, places and waters become the skyline's labels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = ShadowRajawaliSurfaceView.class,
        instrumentedPackages = "org.rajawali3d.view")
public class SkylineLabelTilesTest {

    @Test
    public void labelsComeFromTheCachedLabelTiles() throws Exception {
        Application app = VEMainActivityTest.prepare();
        // the tiles of the two one-degree cells around the user, as the tile server makes them
        SkylineTileServer server = new SkylineTileServer(0, Paths.get("stubs/com/zendelix/stubs/skyline/data"));
        // Latitude 50 with longitudes 12 and 13 gives the keys labelTile50.00x12.00 and
        // labelTile50.00x13.00, with two decimals in each part.
        for (int lon = 12; lon <= 13; lon++) {
            LabelTileDownloader.getInstance().getDiskCache().write("labelTile50.00x" + lon + ".00",
                    new ByteArrayInputStream(server.labelTile(50, lon)));
        }
        // The tiles are already written to the cache, so the server can stop before the activity
        // starts.
        server.stop();

        final VEMainActivity activity = Robolectric
                .buildActivity(VEMainActivity.class, VEMainActivity.createIntent(app, VEMainActivityTest.config())).setup().get();
        // Longitude 12.95 lies in the 12 cell, 0.05° from the 13 cell, so markers from both tiles
        // can fall within range.
        VEMainActivityTest.feedLocation(app, 50.45, 12.95);

        final VEMarkerController markers = new VEMarkerController(activity);
        // Subscribing with no callbacks starts the load. The results are read from the controller
        // once hasLoaded() is true, not from the stream.
        markers.start().subscribe();
        VEMainActivityTest.waitFor(() -> markers.hasLoaded());

        TreeSet<String> loaded = new TreeSet<>();
        // A TreeSet keeps the names sorted and unique, so the failure message lists them in a
        // stable order.
        for (VEBaseMarkerViewModel model : markers.getViewModels()) {
            loaded.add(model.object.getName());
        }
        // all markers within 30 km; Schwartenberg and the eastern peaks are farther
        assertTrue(loaded.toString(), loaded.containsAll(java.util.Arrays.asList(
                "Fichtelberg", "Klínovec", "Oberwiesenthal", "Bärenstein", "Pöhlberg", "Auersberg")));
        // Kahleberg must be absent, which checks that the distance limit drops far markers and not
        // only that loading happened.
        assertTrue(loaded.toString(), !loaded.contains("Kahleberg"));
        // Stops the controller so its work does not outlive the test.
        markers.stop();
    }
}
