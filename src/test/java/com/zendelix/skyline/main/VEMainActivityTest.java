/*
 * Tests the skyline activity end to end under Robolectric and provides helpers that the other
 * skyline tests reuse. prepare() grants permissions, removes the network and empties the stored
 * skyline data. config() gives fixed launch settings, feedLocation pushes a location fix into
 * LocationProvider, and waitFor polls a condition while draining the main looper. The camera
 * helpers register a back camera, fire the preview's surface callbacks and read the preview's
 * camera field by reflection, so tests can drive the surface lifecycle by hand. The tests cover
 * label placement by direction, camera preview restarts, a photo tagged with its position, compass
 * drawing and smoothing, and the details screen's open flag.
 */
package com.zendelix.skyline.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.exifinterface.media.ExifInterface;

import com.zendelix.location2.LocationProvider;
import com.zendelix.skyline.R;
import com.zendelix.skyline.SkylineLaunchConfig;
import com.zendelix.skyline.ShadowRajawaliSurfaceView;
import com.zendelix.skyline.main.screenshot.VEScreenshotManager;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;
import com.zendelix.skyline.markerdetails.VEMarkerDetailsActivity;
import com.zendelix.skyline.misc.SkylineDataUtils;
import com.zendelix.skyline.orientationProvider.SkylineCompassOnlyOrientationProvider;
import com.zendelix.tilecache.LabelTileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.microedition.khronos.opengles.GL10;

/**
 * M1: the skyline opened with its launch settings finds the user, loads the places around and
 * lays out the labels of those in the view direction.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = ShadowRajawaliSurfaceView.class,
        instrumentedPackages = "org.rajawali3d.view")
public class VEMainActivityTest {

    /**
     * This is package-private so SkylineDebugSettingsTest and SkylineLabelTilesTest start the
     * activity with the same settings.
     */
    static SkylineLaunchConfig config() {
        return new SkylineLaunchConfig() {
            @Override protected boolean getUserLikesImperialUnits() { return false; }
            @Override protected boolean getPersistSkylinePhotos() { return false; }
            @Override protected String getFileProviderAuthority() { return "com.zendelix.erzgebirge.files"; }
            // Colors are ARGB ints: 0xffff0000 is opaque red and 0xff000000 is opaque black.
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
        // A null active network makes connectivity checks report offline.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LabelTileManager.getInstance().initialize(app);
        // Emptying the stored skyline data keeps tiles or places from an earlier test from showing
        // up.
        SkylineDataUtils.newInstance().deleteAllSkylineData();
        return app;
    }

    /**
     * The fix has 5 m accuracy, and both its wall-clock time and its elapsed-realtime stamp are
     * set to now, so it looks current by either clock.
     */
    static void feedLocation(Application app, double lat, double lon) {
        Location here = new Location("gps");
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix goes straight to the provider's listener method instead of through the location
        // manager.
        LocationProvider.getInstance(app).onLocationChanged(here);
    }

    /**
     * Polls up to 200 times, 50 ms apart, for about ten seconds. The main looper is idled after
     * each sleep so posted results land. The final assertTrue fails the test if the condition
     * never became true.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    /**
     * Uses a 60° spread around the azimuth, in radians. The call passes the azimuth, the azimuth
     * less half the spread (30°), the spread, and 1000 divided by the spread, which is about 955
     * for 60°.
     */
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
        // The debug places JSON defines exactly two places, which is why the controller must later
        // hold two view models.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("debugsetting_skyline_poi_json",
                "[{'name':'Fichtelberg','latitude':50.4292,'longitude':12.9542},"
                        + "{'name':'Pöhlberg','latitude':50.5639,'longitude':13.0464}]").commit();

        ActivityController<VEMainActivity> controller = Robolectric
                .buildActivity(VEMainActivity.class, VEMainActivity.createIntent(app, config())).setup();
        final VEMainActivity activity = controller.get();

        // This point lies about 2.3 km north of Fichtelberg and about 14 km south-west of
        // Pöhlberg. Both places are near enough to be loaded.
        feedLocation(app, 50.45, 12.95);

        // Waiting for the loading overlay to hide lets the activity's own start-up finish before a
        // second controller is made.
        waitFor(() -> activity.findViewById(R.id.loading_wrapper).getVisibility() == View.GONE);

        final VEMarkerController markers = new VEMarkerController(activity);
        markers.start().subscribe();
        waitFor(() -> markers.getViewModels().size() == 2);

        // Fichtelberg lies south (bearing about 173°), Pöhlberg north-east (about 27°)
        assertEquals(java.util.Collections.singletonList("Fichtelberg"), labelsTowards(markers, Math.PI));
        // At 30° the window spans 0° to 60°, which takes in Pöhlberg at about 27° only.
        assertEquals(java.util.Collections.singletonList("Pöhlberg"), labelsTowards(markers, Math.toRadians(30)));
        // West at 270° spans 240° to 300° and holds neither place.
        assertTrue(labelsTowards(markers, Math.toRadians(270)).isEmpty());

        markers.stop();
        // Runs the activity through pause, stop and destroy so its resources are released before
        // the next test.
        controller.pause().stop().destroy();
    }

    /** Robolectric's camera stands in for the back camera; the preview's fake holder reports the surface. */
    static ActivityController<VEMainActivity> skylineWithCamera(Application app) {
        // Camera id 0 is registered as facing back and mounted at 90°, so the activity has a back
        // camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        return Robolectric.buildActivity(VEMainActivity.class, VEMainActivity.createIntent(app, config()));
    }

    static SurfaceView cameraPreview(VEMainActivity activity) {
        // The first child of the camera view is taken as the preview's SurfaceView.
        return (SurfaceView) ((ViewGroup) activity.findViewById(R.id.ve_camera_view)).getChildAt(0);
    }

    static void surface(VEMainActivity activity, boolean created) {
        // Robolectric's SurfaceView has no real surface. Its fake holder keeps the registered
        // callbacks, and they are called here by hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(cameraPreview(activity)).getFakeSurfaceHolder();
        // Iterating a copy keeps the loop intact if a callback adds or removes callbacks while it
        // runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    static Camera camera(VEMainActivity activity) throws Exception {
        // Reads the preview's public camera field. It is null until the preview has opened the
        // camera.
        Field field = cameraPreview(activity).getClass().getField("camera");
        field.setAccessible(true);
        return (Camera) field.get(cameraPreview(activity));
    }

    /** Waits for the camera to open, gives it the view angles and focus modes a phone lists, then waits for its preview. */
    static Camera previewRunning(VEMainActivity activity) throws Exception {
        // Polls up to 100 times, 50 ms apart, because the camera may be opened off the main
        // thread.
        for (int i = 0; i < 100 && camera(activity) == null; i++) {
            Thread.sleep(50);
        }
        final Camera camera = camera(activity);
        assertNotNull("camera opened", camera);
        // Robolectric's parameters carry no view angles, so these 60° by 44° values are set before
        // the skyline reads them.
        camera.getParameters().set("horizontal-view-angle", "60");
        camera.getParameters().set("vertical-view-angle", "44");
        // Listing auto and infinity focus gives the focus setup real modes to choose from.
        Shadows.shadowOf(camera.getParameters()).setSupportedFocusModes(
                Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_INFINITY);
        waitFor(() -> Shadows.shadowOf(camera).isPreviewing());
        return camera;
    }

    @Test
    public void cameraPreviewRunsWhenTheSurfaceIsReadyBeforeTheStart() throws Exception {
        // The surface is reported as created after onCreate but before onStart. So the camera code
        // must handle a surface that was ready before it started.
        ActivityController<VEMainActivity> controller = skylineWithCamera(prepare()).create();
        surface(controller.get(), true);
        controller.start().postCreate(null).resume().visible();

        previewRunning(controller.get());

        controller.pause().stop().destroy();
    }

    @Test
    public void cameraPreviewRunsAgainWhenTheSurfaceIsRecreated() throws Exception {
        ActivityController<VEMainActivity> controller = skylineWithCamera(prepare()).setup();
        VEMainActivity activity = controller.get();
        surface(activity, true);
        Camera first = previewRunning(activity);

        // Destroying and recreating the surface must release the first camera and then start a
        // preview again.
        surface(activity, false);
        surface(activity, true);

        assertTrue(Shadows.shadowOf(first).isReleased());
        previewRunning(activity);

        controller.pause().stop().destroy();
    }

    /**
     * A photo taken with the German locale on a camera without zoom (Robolectric's camera lists
     * none) is written with its position; the GL layer is read as the renderer reads it, here
     * blank. The main looper runs task by task up to the photo's hand-over to the screenshot
     * screen, which can't be shown here: its image decoding needs java.io opened to Robolectric.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void skylinePhotoCarriesItsPositionInGermanOnACameraWithoutZoom() throws Exception {
        Locale locale = Locale.getDefault();
        // German formats decimals with a comma, and the photo's position must still be written
        // correctly. The finally block restores the previous locale so other tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            Application app = prepare();
            VEMainActivity activity = skylineWithCamera(app).setup().get();
            surface(activity, true);
            Camera camera = previewRunning(activity);

            Location here = new Location("gps");
            here.setLatitude(50.4292);
            here.setLongitude(12.9542);
            // A dynamic proxy implements GL10 with every call returning null, so no OpenGL context
            // is needed.
            GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                    (proxy, method, args) -> null);
            // 360 × 640 is the size passed for the GL layer, and 44° matches the vertical view
            // angle set on the camera.
            VEScreenshotManager.takeScreenshot(activity, gl, 360, 640, activity.findViewById(R.id.ve_camera_view), here,
                    new SkylineCompassOnlyOrientationProvider((SensorManager) app.getSystemService(Context.SENSOR_SERVICE), activity),
                    44f);
            Camera.Size size = camera.getParameters().getPreviewSize();
            // A YUV 4:2:0 frame has 1.5 bytes per pixel, hence width × height × 3 / 2. For
            // example, 640 × 480 needs 460800 bytes. Invoking the callback hands this frame to the
            // pending photo.
            Shadows.shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);

            File images = new File(app.getCacheDir(), "images");
            ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
            // Runs up to 500 rounds. Each round runs one queued main-looper task if there is one,
            // or otherwise sleeps 10 ms, until a file appears in the cache's images folder.
            for (int i = 0; i < 500 && !(images.list() != null && images.list().length > 0); i++) {
                if (main.isIdle()) {
                    Thread.sleep(10);
                } else {
                    main.runOneTask();
                }
            }
            File[] photos = images.listFiles();
            assertNotNull(photos);
            assertEquals(1, photos.length);
            double[] position = new ExifInterface(photos[0].getAbsolutePath()).getLatLong();
            assertNotNull("photo position", position);
            // A delta of 1/3600°, one arc second or about 31 m in latitude, allows for rounding in
            // EXIF's degree, minute and second rationals.
            assertEquals(50.4292, position[0], 1 / 3600.0);
            assertEquals(12.9542, position[1], 1 / 3600.0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void compassFacingNorthNamesTheDirectionsOnBothSides() {
        Application app = prepare();
        VEMainActivity activity = Robolectric
                .buildActivity(VEMainActivity.class, VEMainActivity.createIntent(app, config())).setup().get();
        View compass = activity.findViewById(R.id.ve_compass_view);

        final List<String> shown = new ArrayList<>();
        // This Canvas subclass records every string drawn instead of painting it, so the compass
        // labels can be checked without reading pixels. The bitmap takes the compass's laid-out
        // size, and createBitmap throws if either side is 0.
        compass.draw(new Canvas(Bitmap.createBitmap(compass.getWidth(), compass.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                shown.add(text);
            }
        });
        // the phone is not turned, so it faces north: NE lies 45° to the right, NW 45° to the left
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("N", "NE", "NW")));
    }

    /**
     * Builds a sensor event of the given type and values, so it can be fed straight to an
     * orientation provider.
     */
    static SensorEvent reading(int type, float... values) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).build();
    }

    /**
     * The heading the skyline's compass shows on a phone without gyroscope, turned from north to
     * east just after the skyline opened: it follows part of the way and never swings past east.
     */
    @Test
    public void firstTurnAfterOpeningDoesNotOvershoot() {
        Application app = RuntimeEnvironment.getApplication();
        SkylineCompassOnlyOrientationProvider compass = new SkylineCompassOnlyOrientationProvider(
                (SensorManager) app.getSystemService(Context.SENSOR_SERVICE), app);
        // held upright facing north: gravity along y, the field points out of the back and down
        compass.onSensorChanged(reading(Sensor.TYPE_ACCELEROMETER, 0, 9.81f, 0));
        compass.onSensorChanged(reading(Sensor.TYPE_MAGNETIC_FIELD, 0, -44, -20));

        // After 20 ms the field becomes (-20, -44, 0). With gravity still along y, north now lies
        // along -x, which means the back of the phone faces east.
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        compass.onSensorChanged(reading(Sensor.TYPE_MAGNETIC_FIELD, -20, -44, 0));

        // getMagneticNorthAzimuth returns radians. The bounds reject 0 (not following the turn)
        // and 90 or more (reaching or overshooting east).
        double heading = Math.toDegrees(compass.getMagneticNorthAzimuth());
        assertTrue("heading " + heading, heading > 0 && heading < 90);
    }

    /**
     * A place's details screen, once started, counts as open until the skyline closes it, so the
     * skyline does not start it again for the same place.
     */
    @Test
    public void startedDetailsScreenCountsAsOpen() {
        // The open flag is static, so it is reset first to keep a value left by another test from
        // passing this one.
        VEMarkerDetailsActivity.setClosed();

        // setup() takes the details screen through create, start and resume. Starting it alone
        // must be enough to mark it open.
        Robolectric.buildActivity(VEMarkerDetailsActivity.class, VEMarkerDetailsActivity.createIntentForMapAnnotation(
                RuntimeEnvironment.getApplication(), "Fichtelberg", "Summit")).setup();

        assertTrue(VEMarkerDetailsActivity.isOpen());
    }
}
