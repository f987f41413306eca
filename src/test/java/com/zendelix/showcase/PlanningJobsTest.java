package com.zendelix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.SingletonHolder;
import com.zendelix.framework.views.FloatingLabelLayout;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.buddybeacon.BuddyBeaconService;
import com.zendelix.showcase.buddybeacon.BuddyBeaconUtils;
import com.zendelix.showcase.buddybeacon.picker.BuddyBeaconFragment;
import com.zendelix.showcase.buddybeacon.picker.UserPickerFragment;
import com.zendelix.showcase.content.verbose.KnowledgePageDialogFragment;
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileView;
import com.zendelix.showcase.content.challenges.ChallengeTracker;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.coordinates.DecimalDegreesInput;
import com.zendelix.showcase.modules.CoordinatesFragment;
import com.zendelix.showcase.content.details.WaypointEditFragment;
import com.zendelix.showcase.modules.OoiDetailFragment;
import com.zendelix.showcase.framework.navigation.MenuLayout;
import com.zendelix.showcase.framework.views.ToolsCardView;
import com.zendelix.showcase.livedata.UserProfileLiveData;
import com.zendelix.showcase.modules.ProfileTrackFragment;
import com.zendelix.showcase.modules.TrackEndOverviewFragment;
import com.zendelix.showcase.modules.TrackRecorderModuleFragment;
import com.zendelix.showcase.trackrecorder.TrackRecorderService;
import com.zendelix.showcase.trackrecorder.dashboard.DashboardView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Planning and recording jobs: the route planner's undo and redo (E1); and, with a signed-in user, finishing a
 * recording (F3), challenge check-ins while recording (F4), the beacon's share link and buddies (K1), following
 * buddies (K2) and entered coordinates shown on the map (C3).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = StartApp.App.class)
public class PlanningJobsTest {

    private static final String USER = "info@erzgebirge.example";
    private static final String PASSWORD = "planning-test";

    /** The stand-in's data, with a password this test knows for user 4001 (the data set keeps only hashes). */
    @BeforeClass
    public static void knownPassword() throws Exception {
        Path data = StartApp.standInWithAccount("4001", USER, PASSWORD);
        // a Pro member's account: the beacons of followed buddies are shown on a Pro member's map
        Path contents = data.resolve("contents.json");
        Files.writeString(contents, Files.readString(contents).replace("{\"id\": \"4001\", \"type\": \"user\",",
                "{\"id\": \"4001\", \"type\": \"user\", \"membership\": {\"isProUser\": true},"));
    }

    @AfterClass
    public static void dataSetAgain() {
        StartApp.standardStandIn();
    }

    @After
    public void stopStandIn() {
        StartApp.server.stop();
    }

    private int syncRequests;

    /** The app's singleton holders outlive a test's application: this start of the app makes its own. */
    static void fresh(SingletonHolder<?, ?> holder, Class<?> type, Application app) throws Exception {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.getParameterCount() == 1) {
                constructor.setAccessible(true);
                Field instance = SingletonHolder.class.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(holder, constructor.newInstance(app));
            }
        }
    }

    /**
     * E1: two points tapped on the planner's map give a routed path; the tools card's undo takes the last one back, redo
     * brings it again; a category picked from the tools card changes the route's time.
     */
    @Test
    public void undoAndRedoChangeThePlannedRoute() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.main_menu_route_planner));
        StartApp.idle();
        View planner = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).requireView();
        ToolsCardView tools = planner.findViewById(R.id.tools_card_view);
        assertTrue(StartApp.idleUntil(() -> tools.getAlpha() == 1f));
        MapView map = find(activity.findViewById(R.id.map_fragment), MapView.class);
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        tap(map, map.getWidth() / 2f + 150, map.getHeight() / 2f + 100);
        View profile = planner.findViewById(R.id.elevation_profile_view);
        // the route's duration, length, ascent and descent
        assertTrue(StartApp.idleUntil(() -> !OoiDetailJobsTest.texts(profile).isEmpty()
                && !OoiDetailJobsTest.texts(profile).get(0).equals("0 min")));
        List<String> routed = OoiDetailJobsTest.texts(profile);
        // the planned route can be followed at once
        assertTrue(OoiDetailJobsTest.texts(planner).toString(), OoiDetailJobsTest.texts(planner).contains("Start navigation"));

        // a finger on the elevation header opens the graph; the window drawn, a finger at 60 % of the graph and the window
        // drawn again put the profile's marker on the map, labelled with a distance within the route
        map.getMapAsync(shown -> shownMap = shown);
        View header = planner.findViewById(R.id.elevation_profile_header_layout);
        StartApp.tap(header);
        ElevationProfileView graph = find(profile, ElevationProfileView.class);
        assertTrue(AppStartTest.shown(graph));
        int[] at = new int[2];
        graph.getLocationInWindow(at);
        tap(graph.getRootView(), at[0] + graph.getWidth() * 0.6f, at[1] + graph.getHeight() / 2f);
        assertTrue(AppStartTest.shown(graph));
        String label = shownMap.getMarkers().get(0).getSnippet();
        assertTrue(label + " on " + routed.get(1), feet(label.substring(label.indexOf(" / ") + 3)) <= feet(routed.get(1)));
        // a finger on the header closes the graph again
        StartApp.tap(header);

        tools.findItemByTag("UNDO").performClick();
        assertTrue(StartApp.idleUntil(() -> OoiDetailJobsTest.texts(profile).get(0).equals("0 min")));
        tools.findItemByTag("REDO").performClick();
        assertTrue(StartApp.idleUntil(() -> OoiDetailJobsTest.texts(profile).equals(routed)));

        // the tools card's category picker lists the categories; the one tapped plans at its speed (10 km/h, not 4)
        tools.findItemByTag("SELECT_CATEGORY").performClick();
        assertTrue(OoiDetailJobsTest.click(planner.findViewById(R.id.fragment_container_sub_module), "Cross-country skiing"));
        assertTrue(StartApp.idleUntil(() -> !OoiDetailJobsTest.texts(profile).get(0).equals(routed.get(0))));

        // a finger on the map/list button opens the list, with a row per point inside the window
        StartApp.tap(planner.findViewById(R.id.fab_map_list_switch));
        ViewGroup rows = planner.findViewById(R.id.fragment_container_way_point_list).findViewById(R.id.recycler_view);
        assertTrue(StartApp.idleUntil(() -> pointRows(rows).size() == 2));
        // a finger on a row's delete removes that point: the route has one point fewer
        StartApp.tap(pointRows(rows).get(1).findViewById(R.id.delete_item));
        assertTrue(StartApp.idleUntil(() -> pointRows(rows).size() == 1));

        // a finger in the planner's search field, inside the app bar, opens its suggestions in the window
        View field = planner.findViewById(R.id.search_edit_text);
        assertTrue(CommunityJobsTest.covers(planner.findViewById(R.id.app_bar_start), field));
        BooleanSupplier suggestions = () -> {
            View row = ContentListsJobsTest.row(planner.findViewById(R.id.fragment_container_suggest), activity.getString(R.string.enter_coordinates));
            return row != null && AppStartTest.inWindow(row);
        };
        assertFalse(suggestions.getAsBoolean());
        StartApp.tap(field);
        assertTrue(StartApp.idleUntil(suggestions));
        // the window drawn three times, as a phone draws its frames, leaves the drawer closed over the suggestions
        for (int frame = 0; frame < 3; frame++) {
            AppStartTest.shown(field);
            StartApp.idle();
        }
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertTrue(suggestions.getAsBoolean());
    }

    /** A length as the screen shows it ("2,885 ft", "5.5 mi"), in feet. */
    private static double feet(String length) {
        String[] parts = length.split(" ");
        return Double.parseDouble(parts[0].replace(",", "")) * (parts[1].equals("mi") ? 5280 : 1);
    }

    /** The list's rows that hold a point (they offer a delete), each shown inside the window. */
    private static List<View> pointRows(ViewGroup rows) {
        List<View> found = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.findViewById(R.id.delete_item).isShown() && AppStartTest.inWindow(row)) {
                found.add(row);
            }
        }
        return found;
    }

    /**
     * F1: a signed-in walker starts the recorder from the activities menu; with fixes arriving, its dashboard shows the
     * figures; a waypoint made from its toolbar's sheet (title, icon, Save) shows on the map.
     */
    @Test
    public void theRecorderShowsItsFiguresWhileRecording() throws Exception {
        Application app = signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = (MainActivity) StartApp.launch(null);
        activity.onNavigationItemSelected(((MenuLayout) activity.findViewById(R.id.header_layout_activities_menu)).getMenu()
                .findItem(R.id.activities_menu_track_recorder));
        StartApp.idle();
        View recorder = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).requireView();
        assertTrue(OoiDetailJobsTest.click(recorder, app.getString(R.string.start)));
        // walking north below the Auersberg, 110 m every 40 s
        walk(app, new double[]{50.438, 12.653, 800}, new double[]{50.439, 12.653, 805}, new double[]{50.44, 12.653, 810},
                new double[]{50.441, 12.653, 815});
        // its dashboard: altitude, recording time, speed and average speed (fixes 40 s apart, at 2.75 m/s)
        DashboardView dashboard = find(recorder, DashboardView.class);
        assertTrue(StartApp.idleUntil(() -> dashboard.isShown()));
        assertEquals(List.of("2,649 ft", "Altitude", "2 min 0 s", "Total time", "6.2 mph", "Speed", "4.1 mph", "Avg. speed"),
                OoiDetailJobsTest.texts(dashboard));

        // a waypoint from the toolbar: its sheet offers the icons, and the titled waypoint saved shows on the map
        assertTrue(((Toolbar) recorder.findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_create_waypoint).isVisible());
        ((Toolbar) recorder.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_create_waypoint, 0);
        StartApp.idle();
        View sheet = CommunityJobsTest.find(activity.getSupportFragmentManager(), WaypointEditFragment.class).requireView();
        ((FloatingLabelLayout) sheet.findViewById(R.id.waypoint_edit_title)).setTextValue("Spring below the tower");
        TextView save = sheet.findViewById(R.id.waypoint_save_button);
        assertTrue(StartApp.idleUntil(() -> save.isEnabled()));
        // the sheet shows its title field and its icons, and a finger taps its Save button
        assertTrue(AppStartTest.shown(sheet.findViewById(R.id.waypoint_edit_title)));
        assertTrue(AppStartTest.shown(sheet.findViewById(R.id.waypoint_edit_icon_recycler_view)));
        assertEquals(app.getString(R.string.save), save.getText().toString());
        StartApp.tap(save);
        assertTrue(StartApp.idleUntil(() -> mapShows(activity, style -> style.getSource("geojson-waypoint-icons") != null
                && ((GeoJsonSource) style.getSource("geojson-waypoint-icons")).getGeoJson().contains("Spring below the tower"))));
    }

    /**
     * F2: a signed-in walker starts navigation on a tour's page; the recorder follows the route that the navigation
     * host gives, announces its start and its first turn, and warns by voice and notification off the route.
     */
    @Test
    public void navigationAlongATourAnnouncesTurnsAndWarnsOffRoute() throws Exception {
        Application app = signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = (MainActivity) StartApp.launch(Uri.parse("erzgebirge://ooi/1002"));
        OoiDetailFragment page = OoiDetailJobsTest.find(activity.getSupportFragmentManager(), OoiDetailFragment.class);
        assertTrue(StartApp.idleUntil(() -> page.getDetailed() != null));
        SignedInDetailJobsTest.act(page, "Start navigation");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // the recording runs (its notification) and the route has come (the recorder's loading note is gone)
        assertTrue(StartApp.idleUntil(() -> shadowOf(notifications).getNotification(10) != null && !OoiDetailJobsTest.texts(
                activity.getWindow().getDecorView()).contains(app.getString(R.string.nav_loading_navigation_template))));
        // the device's speech engine is ready
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // the ridge trail's first leg runs 460 m south to a bend to the right, the next one south-west
        double[] start = {50.4289, 12.9542, 1215};
        double[] bend = {50.42475, 12.95378, 1168};
        double[] next = {50.423, 12.95, 1130};
        walk(app, along(start, bend, 0), along(start, bend, 0.3), along(start, bend, 0.6), along(start, bend, 0.95),
                along(bend, next, 0.1));
        assertEquals(List.of(app.getString(R.string.navigation_lets_go), "Head south", "Turn slightly right"),
                shadowOf(voice).getSpokenTextList());
        // past the bend, the navigation notification names the next turn
        assertEquals("Turn left", shadowOf(notifications).getNotification(10).extras.getString(Notification.EXTRA_TEXT));

        // 200 m east of the trail
        double[] off = along(bend, next, 0.1);
        walk(app, new double[]{off[0], off[1] + 0.0028, off[2]});
        assertEquals("Off route",
                shadowOf(notifications).getNotification(10).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(voice).getSpokenTextList().toString(),
                shadowOf(voice).getSpokenTextList().contains(app.getString(R.string.besideTheTrack)));
    }

    /** The point [lat, lon, altitude] at the fraction of the way from a to b. */
    private static double[] along(double[] a, double[] b, double fraction) {
        return new double[]{a[0] + (b[0] - a[0]) * fraction, a[1] + (b[1] - a[1]) * fraction, a[2] + (b[2] - a[2]) * fraction};
    }

    /** Signs the user in and syncs their profile, as the app's sync would. */
    private Application signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(new OAX(app).communityX().user().login(USER, PASSWORD).sync().isSuccess());
        syncRequests = StartApp.syncRequests(app);
        fresh(UserProfileLiveData.Companion, UserProfileLiveData.class, app);
        RepositoryManager.instance(app).requestSync(Repository.Type.USER_PROFILE);
        syncRequests = StartApp.runRequestedSync(app, syncRequests);
        return app;
    }

    /** The time of the device's last fix. */
    private long fixTime = System.currentTimeMillis();

    /** The device's fixes at the points [lat, lon, altitude], 40 s apart, each at a walker's 2.75 m/s. */
    private void walk(Application app, double[]... points) {
        for (double[] point : points) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(point[0]);
            fix.setLongitude(point[1]);
            fix.setAltitude(point[2]);
            fix.setSpeed(2.75f);
            fix.setAccuracy(5f);
            fix.setTime(fixTime += 40_000L);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            StartApp.idle();
        }
    }

    /** A finger's tap on the view at the point. */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        StartApp.idle();
    }

    /** F4: a recording that reaches a POI of a joined challenge checks in there and tells the walker. */
    @Test
    public void reachingAChallengePoiWhileRecordingChecksIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(new OAX(app).communityX().user().login(USER, PASSWORD).sync().isSuccess());
        syncRequests = StartApp.syncRequests(app);
        RepositoryManager.instance(app).requestSync(Repository.Type.CHALLENGES);
        syncRequests = StartApp.runRequestedSync(app, syncRequests);
        fresh(ChallengeTracker.Companion, ChallengeTracker.class, app);
        StartApp.newSingletons();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackRecorderService service = Robolectric.buildService(TrackRecorderService.class).create().get();
        service.startRecording();

        // walking up to the Auersberg tower, one of the challenge's two POIs
        walk(app, new double[]{50.438, 12.653, 1000}, new double[]{50.439, 12.653, 1005}, new double[]{50.440, 12.653, 1010});
        syncRequests = StartApp.runRequestedSync(app, syncRequests);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(StartApp.idleUntil(() -> shadowOf(notifications).getNotification(67581) != null));
        Notification notification = shadowOf(notifications).getNotification(67581);
        assertEquals("1 of 2 in Lookout towers of the ridge", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<String> done = new OAX(app).communityX().synchronization().loadChallenges(List.of("6003")).sync()
                .getData().get(0).getChallengeParticipant().getProgress().getCompletedPoiIds();
        assertEquals(List.of("2005"), done);
    }

    /**
     * F3: on the recorder page, "Finish" of a running recording shows its summary sheet; finishing there opens the
     * recorded track's editor with its short description field and its named category row.
     */
    @Test
    public void finishingARecordingShowsItsSummaryAndTheTracksEditor() throws Exception {
        Application app = signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity activity = (MainActivity) StartApp.launch(null);
        activity.onNavigationItemSelected(((MenuLayout) activity.findViewById(R.id.header_layout_activities_menu))
                .getMenu().findItem(R.id.activities_menu_track_recorder));
        StartApp.idle();
        Fragment recorder = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(String.valueOf(recorder), recorder instanceof TrackRecorderModuleFragment);
        View tools = recorder.requireView().findViewById(R.id.tools_card_view);
        assertTrue(OoiDetailJobsTest.texts(tools).toString(), OoiDetailJobsTest.click(tools, "Start"));

        // a walk in Oberwiesenthal
        walk(app, new double[]{50.420, 12.970, 900}, new double[]{50.421, 12.970, 905}, new double[]{50.422, 12.970, 910});
        assertTrue(OoiDetailJobsTest.texts(tools).toString(), OoiDetailJobsTest.click(tools, "Finish"));
        TrackEndOverviewFragment summary = CommunityJobsTest.find(activity.getSupportFragmentManager(), TrackEndOverviewFragment.class);
        assertNotNull(summary);
        assertTrue(OoiDetailJobsTest.texts(summary.requireView()).toString(),
                OoiDetailJobsTest.texts(summary.requireView()).containsAll(List.of("Your recording", "Continue", "Finish")));

        summary.requireView().findViewById(R.id.button_right).performClick();
        assertTrue(StartApp.idleUntil(() -> CommunityJobsTest.find(activity.getSupportFragmentManager(), ProfileTrackFragment.class) != null
                && CommunityJobsTest.find(activity.getSupportFragmentManager(), ProfileTrackFragment.class).getView() != null));
        View editor = CommunityJobsTest.find(activity.getSupportFragmentManager(), ProfileTrackFragment.class).requireView();
        assertTrue(editor.findViewById(R.id.edit_track_short_description) instanceof FloatingLabelLayout);
        // its category row is named
        View category = editor.findViewById(R.id.selection_button_category);
        assertTrue(OoiDetailJobsTest.texts(category).toString(), category.isShown() && OoiDetailJobsTest.texts(category).contains("Category"));
    }

    /**
     * C3 for a Pro member with a last fix: the search's "Enter coordinates", tapped while the hut's card showed (C1), opens
     * the coordinates screen, whose DD row shows the position; coordinates entered there and shown on the map put the
     * camera on them, with their card.
     */
    @Test
    public void enteredCoordinatesAreShownOnTheMap() throws Exception {
        Application app = signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        walk(app, new double[]{50.4289, 12.9542, 1215});
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())).setup();
        MainActivity activity = controller.get();
        assertTrue(StartApp.idleUntil(() -> mapShows(activity, Style::isFullyLoaded)));
        LatLng hut = new LatLng(50.4289, 12.9542);
        shownMap.moveCamera(CameraUpdateFactory.newLatLngZoom(hut, 17));
        assertTrue(OoiDetailJobsTest.click(activity.getWindow().getDecorView(), app.getString(R.string.StartSearch)));
        assertTrue(StartApp.idleUntil(() -> MapJobsTest.featureIds(shownMap).contains("2001")));
        PointF point = shownMap.getProjection().toScreenLocation(hut);
        tap(find(activity.findViewById(R.id.map_fragment), MapView.class), point.x, point.y);
        Fragment start = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(StartApp.idleUntil(() -> OoiDetailJobsTest.texts(start.getChildFragmentManager().findFragmentByTag("map_snippet_fragment").requireView()).contains("Fichtelberghaus")));
        EditText search = activity.findViewById(R.id.search_edit_text);
        search.requestFocus();
        StartApp.idle();
        search.setText("Fichtelberg");
        // an error thrown on the main thread would end the app; here it is kept to fail the test
        List<Throwable> crashes = new ArrayList<>();
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            // a finger on the row, which the card had covered
            View[] row = new View[1];
            assertTrue(StartApp.idleUntil(() -> (row[0] = ContentListsJobsTest.row(activity.findViewById(R.id.fragment_container_suggest), app.getString(R.string.enter_coordinates))) != null));
            StartApp.tap(row[0]);
            assertTrue(StartApp.idleUntil(() -> OoiDetailJobsTest.find(activity.getSupportFragmentManager(), CoordinatesFragment.class) != null
                    && find(OoiDetailJobsTest.find(activity.getSupportFragmentManager(), CoordinatesFragment.class).requireView(), DecimalDegreesInput.class) != null));
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
        assertEquals(List.of(), crashes);
        View screen = OoiDetailJobsTest.find(activity.getSupportFragmentManager(), CoordinatesFragment.class).requireView();
        ArrayList<View> fields = find(screen, DecimalDegreesInput.class).getFocusables(View.FOCUS_FORWARD);
        fields.removeIf(field -> !(field instanceof EditText));
        List<String> shown = new ArrayList<>();
        fields.forEach(field -> shown.add(String.valueOf(((TextView) field).getHint())));
        assertEquals(List.of("50", "428900", "12", "954200"), shown);

        String[] entered = {"50", "639", "12", "922"};
        // each field takes a finger's tap (the rows stand one under another), then the keyboard's text
        for (int i = 0; i < entered.length; i++) {
            StartApp.tap(fields.get(i));
            assertTrue(fields.get(i).isFocused());
            ((EditText) fields.get(i)).setText(entered[i]);
        }
        TextView showOnMap = screen.findViewById(R.id.standard_action_button);
        // a latitude of three figures is no latitude: the button is off until it has two again
        ((EditText) fields.get(0)).setText("500");
        assertFalse(showOnMap.isEnabled());
        ((EditText) fields.get(0)).setText("50");
        assertTrue(showOnMap.isEnabled());
        assertEquals(app.getString(R.string.coordinates_showonmap), showOnMap.getText().toString());
        StartApp.tap(showOnMap);
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        assertTrue(StartApp.idleUntil(() -> Math.abs(shownMap.getCameraPosition().target.getLatitude() - 50.639) < 1e-4
                && Math.abs(shownMap.getCameraPosition().target.getLongitude() - 12.922) < 1e-4));
        Fragment module = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(StartApp.idleUntil(() -> module.getChildFragmentManager().findFragmentByTag("map_snippet_fragment") != null));
        View card = module.getChildFragmentManager().findFragmentByTag("map_snippet_fragment").requireView();
        assertTrue(StartApp.idleUntil(() -> OoiDetailJobsTest.texts(card).toString().contains("50.639000N 12.922000E")));
        // the card's title line, whole above the bottom bar
        MapJobsTest.assertAboveTheBottomBar(MapJobsTest.find(card, TextView.class, "Waypoint"));
    }

    /** K2: a buddy's share link (the associated domain, "bb" in its path) follows the buddy and shows their beacon on the map. */
    @Test
    public void aBuddysShareLinkPutsTheirBeaconOnTheMap() throws Exception {
        Application app = signIn();
        // the beacon screen binds its in-process service, which StartApp.App does not hand over yet
        StartApp.bindLocalService(app, BuddyBeaconService.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())).setup();
        MainActivity activity = controller.get();
        assertTrue(StartApp.idleUntil(() -> mapShows(activity, Style::isFullyLoaded)));
        // the link, tapped while the app runs, as the system hands it over (the manifest's filter for the
        // associated domain is the lead's)
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.erzgebirge.example/bb/jw4002")));
        syncRequests = StartApp.runRequestedSync(app, syncRequests);

        assertTrue(StartApp.idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_container) instanceof BuddyBeaconFragment));
        // the overlay's switch rebuilds the map view: the map shown then carries the buddy's beacon
        assertTrue(StartApp.idleUntil(() -> mapShows(activity, style -> style.getSource("geojson-buddy-beacon-icons") != null
                && ((GeoJsonSource) style.getSource("geojson-buddy-beacon-icons")).getGeoJson().contains("\"title\":\"Jana Weber\""))));
    }

    /**
     * K2: watching without a share link shows the watching help page first, while the beacon's help is not yet seen;
     * its action opens the beacon screen, and from then on watching opens that screen without the page.
     */
    @Test
    public void watchingWithoutALinkShowsItsHelpPageOnlyFirst() throws Exception {
        Application app = signIn();
        StartApp.bindLocalService(app, BuddyBeaconService.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())).setup().get();
        assertTrue(StartApp.idleUntil(() -> mapShows(activity, Style::isFullyLoaded)));
        MapFragment map = (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment);

        BuddyBeaconUtils.watchKnowledgePages(map, null);
        assertTrue(StartApp.idleUntil(() -> map.getChildFragmentManager().findFragmentByTag("dialog_bubbybeacon_watching_knowledgepages") != null));
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof BuddyBeaconFragment);
        View page = map.getChildFragmentManager().findFragmentByTag("dialog_bubbybeacon_watching_knowledgepages").requireView();
        assertTrue(StartApp.idleUntil(() -> OoiDetailJobsTest.texts(page).contains("See your buddies")));
        StartApp.click(page, "See your buddies", R.id.knowledge_page_custom_action_button);
        assertTrue(StartApp.idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_container) instanceof BuddyBeaconFragment));
        assertTrue(StartApp.idleUntil(() -> map.getChildFragmentManager().findFragmentByTag("dialog_bubbybeacon_watching_knowledgepages") == null));

        BuddyBeaconUtils.watchKnowledgePages(map, null);
        StartApp.idle();
        assertNull(map.getChildFragmentManager().findFragmentByTag("dialog_bubbybeacon_watching_knowledgepages"));
    }

    /**
     * K1: the map's options dial opens the beacon's help pages, whose last page starts the beacon screen; there the
     * user makes their share link and chooses a buddy, who then follows their beacon until a finger on her row removes her.
     */
    @Test
    public void theBeaconScreenMakesAShareLinkAndTakesAChosenBuddy() throws Exception {
        Application app = signIn();
        StartApp.bindLocalService(app, BuddyBeaconService.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())).setup().get();
        assertTrue(StartApp.idleUntil(() -> mapShows(activity, Style::isFullyLoaded)));

        Fragment map = activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        MapJobsTest.tapDialEntry(activity, activity.getString(R.string.map_menu_buddy_beacon));
        assertTrue(StartApp.idleUntil(() -> map.getChildFragmentManager().findFragmentByTag("dialog_bubbybeacon_sending_knowledgepages") != null));
        KnowledgePageDialogFragment pages = (KnowledgePageDialogFragment) map.getChildFragmentManager()
                .findFragmentByTag("dialog_bubbybeacon_sending_knowledgepages");
        assertTrue(StartApp.idleUntil(() -> OoiDetailJobsTest.texts(pages.requireView()).contains("Share your position")));
        StartApp.click(pages.requireView(), "Share your position", R.id.knowledge_page_next_button);
        assertTrue(StartApp.idleUntil(() -> OoiDetailJobsTest.texts(pages.requireView()).contains("See your buddies")));
        StartApp.click(pages.requireView(), "See your buddies", R.id.knowledge_page_custom_action_button);
        assertTrue(StartApp.idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_container) instanceof BuddyBeaconFragment));
        View beacon = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).requireView();

        // the share link, made when asked for (the screen's first look-up of a link may answer after the new link and
        // show "get link" again, so the user asks again while it shows)
        TextView link = beacon.findViewById(R.id.follow_link);
        assertTrue(StartApp.idleUntil(() -> {
            if (beacon.findViewById(R.id.get_link).isShown()) {
                beacon.findViewById(R.id.get_link).performClick();
            }
            return link.isShown() && link.getText().toString().matches("https://www\\.erzgebirge\\.example/bb/[0-9a-f]+");
        }));

        // a buddy chosen in the user picker follows the beacon
        assertTrue(OoiDetailJobsTest.click(beacon.findViewById(R.id.follower_list), activity.getString(R.string.buddybeacon_add_follower)));
        assertTrue(StartApp.idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_container) instanceof UserPickerFragment));
        View picker = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).requireView();
        ((EditText) picker.findViewById(R.id.user_picker_search)).setText("Jana");
        assertTrue(StartApp.idleUntil(() -> OoiDetailJobsTest.texts(picker.findViewById(R.id.user_picker_list)).contains("Jana Weber")));
        assertTrue(OoiDetailJobsTest.click(picker.findViewById(R.id.user_picker_list), "Jana Weber"));
        picker.findViewById(R.id.user_picker_done).performClick();
        assertTrue(StartApp.idleUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_container) instanceof BuddyBeaconFragment));
        View followers = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).requireView()
                .findViewById(R.id.follower_list);
        assertTrue(StartApp.idleUntil(() -> OoiDetailJobsTest.texts(followers).contains("Jana Weber")));

        // a finger on a follower's row removes her, from the list and at the stand-in
        TextView jana = StartApp.text(followers, "Jana Weber");
        CommunityJobsTest.dragUntilWhole(activity.getWindow().getDecorView(), jana, 300, 200);
        StartApp.tap(jana);
        assertTrue(StartApp.idleUntil(() -> !OoiDetailJobsTest.texts(followers).contains("Jana Weber")));
        assertTrue(new OAX(app).buddyBeacon().fetchFollowersList(CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build())
                .sync().getData().stream().noneMatch(buddy -> "Jana Weber".equals(buddy.getTitle())));
    }

    private MapboxMap shownMap;

    /** Asks the map view now shown for its map (handed over on the main looper's next run) and tests its style. */
    private boolean mapShows(MainActivity activity, Predicate<Style> condition) {
        MapView view = find(activity.findViewById(R.id.map_fragment), MapView.class);
        if (view != null) {
            view.getMapAsync(map -> shownMap = map);
        }
        return shownMap != null && shownMap.getStyle() != null && condition.test(shownMap.getStyle());
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
