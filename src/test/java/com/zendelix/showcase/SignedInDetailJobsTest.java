package com.zendelix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zendelix.showcase.OoiDetailJobsTest.click;
import static com.zendelix.showcase.OoiDetailJobsTest.find;
import static com.zendelix.showcase.OoiDetailJobsTest.tap;
import static com.zendelix.showcase.OoiDetailJobsTest.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.showcase.community.mypage.MyPageAction;
import com.zendelix.showcase.content.flightvideo.ContentRequestFactory;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.content.snippet.query.OoiDataSource;
import com.zendelix.showcase.content.snippet.query.RecommendationSnippetSource;
import com.zendelix.showcase.content.verbose.OoiAction;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.livedata.UserProfileLiveData;
import com.zendelix.showcase.modules.ChallengesRecommendedModule;
import com.zendelix.showcase.modules.CommentEditFragment;
import com.zendelix.showcase.modules.CommentsAndTasksFragment;
import com.zendelix.showcase.modules.MyPageModule;
import com.zendelix.showcase.modules.OoiDetailFragment;
import com.zendelix.showcase.modules.TourEditFragment;
import com.zendelix.showcase.modules.VideoCreationFragment;
import com.zendelix.showcase.settings.DialogSettings;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Details jobs of a signed-in user: writing a review (D4), exporting a GPX file (D6), importing one and saving its tour (D6, E2),
 * completing a saved plan (E2), leaving and joining a challenge (H7), ordering a flight video of an own tour (D7), a premium tour's
 * purchase (D1).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = StartApp.App.class)
public class SignedInDetailJobsTest {

    private static final String USER = "info@erzgebirge.example";
    private static final String PASSWORD = "details-test";

    /**
     * The stand-in's data, with user 4001 a Pro member who owns tour 1003 and the plan 1004 (its planned track) and signs in with a known
     * password, and tour 1002 a premium tour that the user has not bought.
     */
    @BeforeClass
    public static void account() throws Exception {
        Path data = StartApp.standInWithAccount("4001", USER, PASSWORD);
        Path contents = data.resolve("contents.json");
        Files.writeString(contents, Files.readString(contents)
                .replace("{\"id\": \"4001\", \"type\": \"user\",", "{\"id\": \"4001\", \"type\": \"user\", \"membership\": {\"isProUser\": true, \"level\": 2},")
                .replace("{\"id\": \"1003\", \"type\": \"tour\",", "{\"id\": \"1003\", \"type\": \"tour\", \"owner\": \"4001\",")
                .replace("{\"id\": \"1004\", \"type\": \"tour\",", "{\"id\": \"1004\", \"type\": \"tour\", \"owner\": \"4001\", \"labels\": [\"plan\"], \"track\": {\"segments\": [{\"routes\": "
                        + "[{\"type\": \"FeatureCollection\", \"features\": [{\"type\": \"Feature\", \"geometry\": {\"type\": \"LineString\", "
                        + "\"coordinates\": [[12.597, 50.494, 640], [12.653, 50.44, 1019]]}}]}]}]},")
                .replaceFirst("(\\{\"id\": \"1002\", \"type\": \"tour\",)(.*?\"meta\": \\{)",
                        "$1 \"labels\": [\"premium\"],$2\"premium\": {\"name\": \"tour.1\", \"priceText\": \"4.99 €\", \"userAccess\": false}, "));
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

    /** Signs the user in and syncs their profile and the given content, as the app's sync would. */
    private Application signIn(Repository.Type... types) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(new OAX(app).communityX().user().login(USER, PASSWORD).sync().isSuccess());
        syncRequests = StartApp.syncRequests(app);
        // the app's profile holder outlives a test's application: this start makes its own
        PlanningJobsTest.fresh(UserProfileLiveData.Companion, UserProfileLiveData.class, app);
        RepositoryManager.instance(app).requestSync(Repository.Type.USER_PROFILE);
        syncRequests = StartApp.runRequestedSync(app, syncRequests);
        for (Repository.Type type : types) {
            RepositoryManager.instance(app).requestSync(type);
            syncRequests = StartApp.runRequestedSync(app, syncRequests);
        }
        return app;
    }

    private static OoiDetailFragment open(String id) throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(Uri.parse("erzgebirge://ooi/" + id));
        OoiDetailFragment page = find(activity.getSupportFragmentManager(), OoiDetailFragment.class);
        assertNotNull(page);
        assertTrue(StartApp.idleUntil(() -> page.getDetailed() != null));
        return page;
    }

    /** Waits until a fragment of the type shows with its view. */
    private static <T extends Fragment> T await(Fragment page, Class<T> type) {
        FragmentManager manager = page.requireActivity().getSupportFragmentManager();
        assertTrue(type.getSimpleName(), StartApp.idleUntil(() -> find(manager, type) != null && find(manager, type).getView() != null));
        return find(manager, type);
    }

    private static <T> T view(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = view(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A phone online: its network has internet access. */
    private static void online(Application app) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Picks an action of the page's action bar or, when it is not there, of its more menu. */
    static void act(OoiDetailFragment page, String action) {
        View footer = page.requireView().findViewById(R.id.ooi_action_footer);
        StartApp.idleUntil(() -> texts(footer).contains(page.getString(R.string.button_title_more)));
        if (!tap(footer, action)) {
            assertTrue(tap(footer, page.getString(R.string.button_title_more)));
            AlertDialogFragment more = (AlertDialogFragment) page.getChildFragmentManager().findFragmentByTag(OoiAction.SHOW_MORE_MENU.name());
            assertTrue(more.getItems().toString(), more.getItems().contains(action));
            page.onButtonClick(more, more.getItems().indexOf(action));
            StartApp.idle();
        }
    }

    /** D4: a signed-in user rates the tour with a text; once sent, the tour's reviews list it. */
    @Test
    public void aWrittenReviewIsSentAndListed() throws Exception {
        Application app = signIn();
        OoiDetailFragment page = open("1001");
        act(page, "Rate");
        CommentEditFragment editor = await(page, CommentEditFragment.class);
        editor.requireView().findViewById(R.id.star_four).performClick();
        ((EditText) editor.requireView().findViewById(R.id.edit_text_comment)).setText("Snow on the summit, take spikes.");
        StartApp.idle();
        editor.requireView().findViewById(R.id.button_left).performClick();
        syncRequests = StartApp.runRequestedSync(app, syncRequests);

        page.onAction(OoiAction.OPEN_REVIEWS);
        CommentsAndTasksFragment reviews = await(page, CommentsAndTasksFragment.class);
        RecyclerView list = view(reviews.requireView(), RecyclerView.class);
        StartApp.idleUntil(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1); // the newest review comes last
            return texts(list).contains("Snow on the summit, take spikes.");
        });
        assertTrue(texts(list).toString(), texts(list).contains("Snow on the summit, take spikes."));
    }

    /** D8: a tour long-pressed in My tours and deleted from the action bar leaves the list, and a snackbar offers Undo. */
    @Test
    public void aDeletedOwnTourOffersUndo() throws Exception {
        signIn(Repository.Type.TOURS);
        MainActivity activity = (MainActivity) StartApp.launch(null);
        StartApp.tap(activity.findViewById(R.id.bottom_bar_community));
        ((MyPageModule) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container)).onAction(MyPageAction.OPEN_ROUTES);
        StartApp.idle();
        Fragment module = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        SnippetListFragment list = find(module.getChildFragmentManager(), SnippetListFragment.class);
        assertTrue(StartApp.idleUntil(() -> list.getItems().size() == 1));
        RecyclerView rows = list.requireView().findViewById(R.id.pager_list);
        press(rows.getChildAt(0), Duration.ofSeconds(1));
        StartApp.idle();
        View window = activity.getWindow().getDecorView();
        // the snackbar shows for a few seconds only, so the looper runs just one second after the finger
        press(window.findViewById(R.id.item_delete), Duration.ofMillis(50));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(window).toString(), texts(window).contains(activity.getString(R.string.action_undo)));
        assertTrue(StartApp.idleUntil(() -> list.getItems().isEmpty()));
    }

    /** A finger held on the middle of the shown view for the given time, through its window; the looper runs only that long. */
    private static void press(View view, Duration hold) {
        View window = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertTrue(view + " at " + at[1], view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && at[1] + view.getHeight() <= window.getHeight());
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(hold);
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * D1: a premium tour's page offers its purchase; the store stand-in has no price for it and sells nothing, so a finger on the
     * button leaves the tour unpaid: still offered, not bought.
     */
    @Test
    public void aPremiumTourOffersItsPurchaseAndStaysUnpaid() throws Exception {
        signIn();
        OoiDetailFragment page = open("1002");
        View premium = page.requireView().findViewById(R.id.ooi_premium);
        TextView buy = premium.findViewById(R.id.description_button_purchase);
        assertTrue(StartApp.idleUntil(() -> texts(premium).contains(page.getString(R.string.premium_tour_text))));
        assertEquals(page.getString(R.string.error_price), buy.getText().toString());
        CommunityJobsTest.dragUntilWhole(page.requireActivity().getWindow().getDecorView(), buy, 300, 200);
        StartApp.tap(buy);
        assertTrue(premium.isShown());
        assertFalse(texts(page.requireView()).contains(page.getString(R.string.payments_boughtThisTour)));
    }

    /** D6: the tour's GPX export (more menu) hands the file of its track, from the stand-in, to the share sheet. */
    @Test
    public void anExportedGpxFileGoesToTheShareSheet() throws Exception {
        Application app = signIn();
        online(app);
        OoiDetailFragment page = open("1001");
        act(page, "Export GPX");
        Intent[] chooser = new Intent[1];
        assertTrue(StartApp.idleUntil(() -> {
            for (Intent next; chooser[0] == null && (next = shadowOf(page.requireActivity()).getNextStartedActivity()) != null; ) {
                chooser[0] = Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : null;
            }
            return chooser[0] != null;
        }));
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.zendelix.erzgebirge.files/external_files/GPX/Fichtelberg%20loop%20from%20Oberwiesenthal.gpx", file.toString());
        String gpx = Files.readString(app.getExternalFilesDir(null).toPath().resolve("GPX/Fichtelberg loop from Oberwiesenthal.gpx"));
        assertTrue(gpx, gpx.contains("<trkpt lat=\"50.42\" lon=\"12.97\"><ele>915.0</ele></trkpt>"));
    }

    /**
     * D6 and E2: a GPX file opened from a file manager is imported through the stand-in into a tour, whose editor opens
     * with its rows named and its specific details row; the user gives it a title and saves it.
     */
    @Test
    public void anOpenedGpxFileBecomesASavedTour() throws Exception {
        Application app = signIn();
        online(app);
        File gpx = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "schwartenberg.gpx");
        Files.writeString(gpx.toPath(), "<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>"
                + "<trkpt lat=\"50.6550\" lon=\"13.4560\"><ele>720</ele></trkpt><trkpt lat=\"50.6590\" lon=\"13.4610\"><ele>760</ele></trkpt>"
                + "<trkpt lat=\"50.6620\" lon=\"13.4650\"><ele>789</ele></trkpt></trkseg></trk></gpx>");
        // a file manager hands it over as a file without a type, or as content of a general type
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx));
        for (Intent intent : List.of(open, new Intent(Intent.ACTION_VIEW).setDataAndType(
                androidx.core.content.FileProvider.getUriForFile(app, "com.zendelix.erzgebirge.files", gpx), "application/octet-stream"))) {
            ResolveInfo answer = app.getPackageManager().resolveActivity(intent, 0);
            assertEquals(intent.toString(), MainActivity.class.getName(), answer == null ? null : answer.activityInfo.name);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();

        assertTrue(StartApp.idleUntil(() -> find(activity.getSupportFragmentManager(), TourEditFragment.class) != null
                && find(activity.getSupportFragmentManager(), TourEditFragment.class).getView() != null));
        View editor = find(activity.getSupportFragmentManager(), TourEditFragment.class).requireView();
        // the editor's rows and its publish switch name what they edit
        assertTrue(texts(editor).toString(), texts(editor).containsAll(List.of("Category", "Getting there and approaches", "Details", "Description", "Publish")));
        // a hike (the import's category) has specific details to edit: their row shows, named
        assertTrue(StartApp.idleUntil(() -> editor.findViewById(R.id.selection_button_specific_details).isShown()));
        assertTrue(texts(editor.findViewById(R.id.selection_button_specific_details)).contains("Specific details"));
        view(editor.findViewById(R.id.edit_title), EditText.class).setText("Schwartenberg from Neuhausen");
        StartApp.idle();
        assertTrue(texts(editor).toString(), tap(editor, "Save"));

        // the editor closes with its message; the sync uploads the tour to the user's tours
        assertEquals("Save tour", ShadowToast.getTextOfLatestToast());
        assertNull(find(activity.getSupportFragmentManager(), TourEditFragment.class));
        syncRequests = StartApp.runRequestedSync(app, syncRequests);
        List<String> ids = new OAX(app).communityX().synchronization().loadTourIds().sync().getData().getIds();
        List<String> titles = new ArrayList<>();
        new OAX(app).communityX().synchronization().loadTours(ids).sync().getData().forEach(tour -> titles.add(tour.getTitle()));
        assertTrue(titles.toString(), titles.contains("Schwartenberg from Neuhausen"));
    }

    /** E2: the user's saved plan, completed from its page's more menu, opens in the tour editor; once saved, its page no longer labels it a plan. */
    @Test
    public void aCompletedPlanIsSavedAsATour() throws Exception {
        Application app = signIn(Repository.Type.TOURS);
        OoiDetailFragment page = open("1004");
        assertTrue(StartApp.idleUntil(() -> texts(page.requireView().findViewById(R.id.ooi_upper_label)).contains("TOUR PLAN")));
        act(page, "Convert to route");
        AlertDialogFragment ask = (AlertDialogFragment) page.getChildFragmentManager().findFragmentByTag(OoiAction.REQUEST_CONVERT_PLAN_TO_ROUTE.name());
        StartApp.tap(((AlertDialog) ask.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        View editor = await(page, TourEditFragment.class).requireView();
        StartApp.tap(StartApp.text(editor, "Save"));
        syncRequests = StartApp.runRequestedSync(app, syncRequests);
        // its page shows a tour's buttons, which a plan's page hides, and no plan label; the stand-in holds it without one
        assertTrue(StartApp.idleUntil(() -> page.getView() != null && texts(page.getView()).contains("Elevation profile and way types")));
        assertFalse(texts(page.requireView().findViewById(R.id.ooi_upper_label)).contains("TOUR PLAN"));
        assertFalse(new OAX(app).communityX().synchronization().loadTours(List.of("1004")).sync().getData().get(0).hasLabel(Label.PLAN));
    }

    /** H7: the user leaves a challenge they joined with its page's leave button; once synced, the server no longer lists it as theirs. */
    @Test
    public void aJoinedChallengeIsLeftFromItsPage() throws Exception {
        Application app = signIn(Repository.Type.CHALLENGES);
        OoiDetailFragment page = open("6003");
        assertTrue(StartApp.idleUntil(() -> page.requireView().findViewById(R.id.ooi_quick_facts_and_labels).getVisibility() == View.VISIBLE));
        assertTrue(click(page.requireView().findViewById(R.id.ooi_additional_standard_buttons), page.getString(R.string.challenges_leavechallenge)));
        AlertDialogFragment ask = (AlertDialogFragment) page.getChildFragmentManager().findFragmentByTag(OoiAction.REQUEST_CHALLENGE_LEAVE.name());
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        syncRequests = StartApp.runRequestedSync(app, syncRequests);
        assertFalse(new OAX(app).communityX().synchronization().loadChallengeIds().sync().getData().getIds().contains("6003"));
    }

    /**
     * H7: on the challenges page the user taps "Sign up" on a challenge of the list that he has not joined; once synced,
     * the stand-in has made him a participant and the challenge's page offers to leave it.
     */
    @Test
    public void aChallengeIsJoinedFromTheChallengesPage() throws Exception {
        Application app = signIn(Repository.Type.CHALLENGES);
        MainActivity activity = (MainActivity) StartApp.launch(Uri.parse("erzgebirge://challenges"));
        ChallengesRecommendedModule page = find(activity.getSupportFragmentManager(), ChallengesRecommendedModule.class);
        RecyclerView list = view(page.requireView().findViewById(R.id.all_challenges_content_container), RecyclerView.class);
        assertTrue(StartApp.idleUntil(() -> list != null && texts(list).contains("100 km by bike")));
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            row = texts(list.getChildAt(i)).contains("100 km by bike") ? list.getChildAt(i) : row;
        }
        assertTrue(texts(row).toString(), tap(row, "Sign up"));
        syncRequests = StartApp.runRequestedSync(app, syncRequests);
        assertTrue(new OAX(app).communityX().synchronization().loadChallengeIds().sync().getData().getIds().contains("6002"));

        OoiDetailFragment details = open("6002");
        assertTrue(click(details.requireView().findViewById(R.id.ooi_additional_standard_buttons), details.getString(R.string.challenges_leavechallenge)));
    }

    /**
     * H7: a list source of the user's recommended challenges, kept in a parcel as a screen's arguments keep it, pages the challenges
     * the stand-in recommends, without the user's own.
     */
    @Test
    public void recommendedChallengesArePagedFromTheirSource() throws Exception {
        Application app = signIn();
        Parcel parcel = Parcel.obtain();
        new RecommendationSnippetSource(UserRecommendationsQuery.builder().type(UserRecommendationsQuery.Type.CHALLENGES).build())
                .writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        List<String> titles = new ArrayList<>();
        OoiDataSource.CREATOR.createFromParcel(parcel).loadSnippets(new OAX(app), 10, null,
                pager -> pager.next().sync().forEach(snippet -> titles.add(snippet.getTitle())));
        assertEquals(List.of("Five summits of the Erzgebirge", "100 km by bike"), titles);
    }

    /** D7: a Pro member orders a flight video of their own tour with a music pick from the list. */
    @Test
    public void aProMemberOrdersAFlightVideoWithMusic() throws Exception {
        Application app = signIn(Repository.Type.TOURS);
        online(app);
        new DialogSettings(app).suppressDialog("flight_3d_video_creation"); // its help page was seen before
        OoiDetailFragment page = open("1003");
        act(page, "Create flight video");
        VideoCreationFragment form = await(page, VideoCreationFragment.class);
        assertTrue(click(form.requireView().findViewById(R.id.music_selection), "None"));
        ContentRequestFactory music = await(page, ContentRequestFactory.class);
        assertTrue(click(music.requireView(), "Miners' march"));
        page.requireActivity().getOnBackPressedDispatcher().onBackPressed();
        StartApp.idle();
        assertTrue(texts(form.requireView()).toString(), texts(form.requireView()).contains("Miners' march"));
        form.requireView().findViewById(R.id.button_create).performClick();

        assertTrue(StartApp.idleUntil(() -> form.getChildFragmentManager().findFragmentByTag("video_creation_dialog") != null));
        assertEquals("miners-march", StartApp.server.videoOrders().get(0).path("audio").asText());
    }

    /** D7: an order the server turns down (the tour was deleted on another device) shows the form's error message. */
    @Test
    public void aRefusedFlightVideoOrderShowsTheError() throws Exception {
        Application app = signIn(Repository.Type.TOURS);
        online(app);
        new DialogSettings(app).suppressDialog("flight_3d_video_creation");
        OoiDetailFragment page = open("1003");
        act(page, "Create flight video");
        VideoCreationFragment form = await(page, VideoCreationFragment.class);
        new OAX(app).communityX().synchronization().deleteTour("1003").sync();
        form.requireView().findViewById(R.id.button_create).performClick();

        assertTrue(StartApp.idleUntil(() -> form.getChildFragmentManager().findFragmentByTag("video_creation_dialog") != null));
        AlertDialogFragment dialog = (AlertDialogFragment) form.getChildFragmentManager().findFragmentByTag("video_creation_dialog");
        assertTrue(texts(dialog.requireDialog().getWindow().getDecorView()).contains(form.getString(R.string.tourplanner_flightVideo_error)));
        assertTrue(StartApp.server.videoOrders().isEmpty());
    }
}
