package com.zendelix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zendelix.erzgebirge.R;
import com.zendelix.showcase.content.image.DownloadProgressDialog;
import com.zendelix.showcase.content.image.ImageFullscreenFragment;
import com.zendelix.showcase.content.image.ImageInfoBottomSheet;
import com.zendelix.showcase.content.verbose.KnowledgePageDialogFragment;
import com.zendelix.showcase.framework.navigation.NavigationHelper;
import com.zendelix.showcase.modules.CommentsAndTasksFragment;
import com.zendelix.showcase.modules.WeatherDayModule;
import com.zendelix.showcase.modules.WeatherModuleFragment;
import com.zendelix.showcase.purchase.PurchaseSettings;
import com.zendelix.showcase.community.ProLandingBottomSheet;
import com.zendelix.showcase.content.verbose.ImagesPreviewFragment;
import com.zendelix.showcase.content.verbose.OoiAction;
import com.zendelix.showcase.content.verbose.QuestionsAndAnswersPreviewFragment;
import com.zendelix.showcase.content.verbose.RatingsPreviewFragment;
import com.zendelix.showcase.content.verbose.detail.DirectionsFragment;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.modules.OoiDetailFragment;
import com.zendelix.stubs.tourapi.TourApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

/** The details page (D1) of a tour and a POI: its section buttons, quick facts, community previews and action bar, and the actions they run. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = StartApp.App.class)
public class OoiDetailJobsTest {

    @After
    public void stopStandIn() {
        StartApp.server.stop();
    }

    private static OoiDetailFragment open(String id) throws Exception {
        // the project's point-of-sale settings, which MainActivity asks at its start, settled before the page
        // loads: the page's action bar is built from them once
        AtomicBoolean settled = new AtomicBoolean();
        PurchaseSettings.refreshFromServer(RuntimeEnvironment.getApplication(), done -> {
            settled.set(true);
            return Unit.INSTANCE;
        });
        StartApp.idleUntil(settled::get);
        MainActivity activity = (MainActivity) StartApp.launch(Uri.parse("erzgebirge://ooi/" + id));
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OoiDetailFragment) {
                OoiDetailFragment page = (OoiDetailFragment) fragment;
                // the ooi comes from the stand-in on a background thread
                StartApp.idleUntil(() -> page.getDetailed() != null);
                return page;
            }
        }
        throw new AssertionError("no details page for " + id);
    }

    /** The visible texts under a view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** Taps the visible row or button that shows the text, as a user would, once the page shows it. */
    static boolean click(View view, String text) {
        return StartApp.idleUntil(() -> tap(view, text));
    }

    static boolean tap(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    v.performClick();
                    StartApp.idle();
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Fragment submodule(OoiDetailFragment page) {
        return page.getChildFragmentManager().findFragmentById(R.id.fragment_container_sub_module);
    }

    /** The shown fragment of the type anywhere in the activity (screens, their modules and dialogs). */
    private static <T> T shown(Fragment page, Class<T> type) {
        return find(page.requireActivity().getSupportFragmentManager(), type);
    }

    static <T> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            T found = type.isInstance(fragment) ? type.cast(fragment) : fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits until a fragment of the type shows and has its view. */
    private static <T extends Fragment> T await(Fragment page, Class<T> type) {
        StartApp.idleUntil(() -> shown(page, type) != null && shown(page, type).getView() != null);
        T fragment = shown(page, type);
        assertNotNull(type.getSimpleName(), fragment);
        return fragment;
    }

    private static View view(OoiDetailFragment page, int id) {
        return page.requireView().findViewById(id);
    }

    @Test
    public void tourPageShowsItsSectionsAndActionBarAndOpensTheDirections() throws Exception {
        OoiDetailFragment page = open("1001");
        List<String> sections = texts(view(page, R.id.ooi_additional_buttons));
        List<String> actions = texts(view(page, R.id.ooi_action_footer));
        System.out.println("tour sections " + sections + " actions " + actions + " gallery " + OoiAction.OPEN_GALLERY.isActionAvailable(page.requireContext(), page.getDetailed()));

        assertTrue(sections.toString(), sections.contains(page.getString(R.string.details)));
        assertTrue(sections.toString(), sections.contains(page.getString(R.string.directions)));
        assertTrue(actions.toString(), !actions.isEmpty());

        assertTrue(click(view(page, R.id.ooi_additional_buttons), page.getString(R.string.directions)));
        Fragment directions = submodule(page);
        assertTrue(String.valueOf(directions), directions instanceof DirectionsFragment);
        assertTrue(texts(directions.requireView()).contains("Follow the red dot markers up to the summit house, then the yellow markers back to town."));
    }

    /** D1: the tour's page shows its title and short text; a finger on the expand button shows its long text. */
    @Test
    public void tourPageShowsItsTextsAndExpandsToTheLongText() throws Exception {
        OoiDetailFragment page = open("1001");
        assertEquals(List.of("Fichtelberg loop from Oberwiesenthal"), texts(view(page, R.id.ooi_title)));
        View description = view(page, R.id.ooi_description);
        String longText = page.getDetailed().getTexts().getLong();
        assertTrue(texts(description).toString(), texts(description).contains("Short but steep loop from the spa town up to the highest summit of Saxony."));
        assertFalse(texts(description).contains(longText));
        View expand = description.findViewById(R.id.description_button_expand);
        CommunityJobsTest.dragUntilWhole(page.requireActivity().getWindow().getDecorView(), expand, 300, 200);
        StartApp.tap(expand);
        assertTrue(texts(description).toString(), texts(description).contains(longText));
    }

    @Test
    public void poiPageShowsItsActionBar() throws Exception {
        OoiDetailFragment page = open("2003");
        // where the project sells Pro, the action bar's first places are its offers (download, My Map) and the other
        // actions are in its "More" menu, which gets the ooi's own actions after further loads (slow on a loaded machine)
        assertTrue(StartApp.idleUntil(() -> moreMenu(page).contains("Rate")));
        List<String> actions = texts(view(page, R.id.ooi_action_footer));
        System.out.println("poi sections " + texts(view(page, R.id.ooi_additional_buttons)) + " actions " + actions);
        assertEquals("Keilberg lookout tower", page.getDetailed().getTitle());
        assertTrue(actions.toString(), actions.contains("Download"));
        assertTrue(moreMenu(page).toString(), moreMenu(page).contains("Plan a route"));
        // its quick facts (rating) and the community's images, reviews and questions
        assertTrue(texts(view(page, R.id.ooi_quick_facts_and_labels)).contains("(0)"));
        await(page, ImagesPreviewFragment.class);
        await(page, RatingsPreviewFragment.class);
        await(page, QuestionsAndAnswersPreviewFragment.class);
    }

    /** The entries of the action bar's "More" menu (tapped, read and closed again); none while it has none. */
    private static List<String> moreMenu(OoiDetailFragment page) {
        if (!tap(view(page, R.id.ooi_action_footer), page.getString(R.string.button_title_more))) {
            return List.of();
        }
        AlertDialogFragment more = (AlertDialogFragment) page.getChildFragmentManager().findFragmentByTag(OoiAction.SHOW_MORE_MENU.name());
        List<String> items = more.getItems();
        more.dismiss();
        page.getChildFragmentManager().executePendingTransactions();
        return items;
    }

    @Test
    public void planARouteHandsTheDestinationToAMapsApp() throws Exception {
        OoiDetailFragment page = open("2003");
        // where the project sells Pro, "Plan a route" is in the action bar's "More" menu
        assertTrue(click(view(page, R.id.ooi_action_footer), page.getString(R.string.button_title_more)));
        AlertDialogFragment more = (AlertDialogFragment) page.getChildFragmentManager().findFragmentByTag(OoiAction.SHOW_MORE_MENU.name());
        page.onButtonClick(more, more.getItems().indexOf("Plan a route"));
        StartApp.idle();
        AlertDialogFragment dialog = (AlertDialogFragment) page.getChildFragmentManager().findFragmentByTag(OoiAction.TAG_GETTING_THERE_DIALOG);
        page.onButtonClick(dialog, 1);
        Intent intent = shadowOf(page.requireActivity()).getNextStartedActivity();
        System.out.println("intent " + intent + " " + (intent != null ? intent.getExtras() : null));
        assertNotNull(intent);
    }

    @Test
    public void gpxExportFromTheMoreMenu() throws Exception {
        OoiDetailFragment page = open("1001");
        assertTrue(click(view(page, R.id.ooi_action_footer), page.getString(R.string.button_title_more)));
        AlertDialogFragment more = (AlertDialogFragment) page.getChildFragmentManager().findFragmentByTag(OoiAction.SHOW_MORE_MENU.name());
        page.onButtonClick(more, more.getItems().indexOf("Export GPX"));
        // the export itself needs a signed-in user; its login screen is the community part's
        page.getChildFragmentManager().executePendingTransactions();
        assertNotNull(page.getChildFragmentManager().findFragmentByTag(OoiAction.EXPORT_GPX.name()));
    }

    /** D1: a page the stand-in can't answer at first offers "Try again"; once it answers, a finger on it shows the POI. */
    @Test
    public void tryAgainLoadsAPageThatFailedToLoad() throws Exception {
        open("1001"); // the app's start (its map's configuration, which reloads open pages once it comes) loaded
        StartApp.server.stop();
        MainActivity activity = (MainActivity) StartApp.launch(Uri.parse("erzgebirge://ooi/2003"));
        View page = find(activity.getSupportFragmentManager(), OoiDetailFragment.class).requireView();
        assertTrue(StartApp.idleUntil(() -> StartApp.text(page, "Try again") != null));
        StartApp.server = TourApiServer.start(StartApp.server.port()); // back on its port
        StartApp.tap(StartApp.text(page, "Try again"));
        assertTrue(StartApp.idleUntil(() -> StartApp.text(page.findViewById(R.id.toolbar), "Keilberg lookout tower") != null));
    }

    /** D2: the tour's gallery (one image) opens fullscreen; its info label opens the image info sheet. */
    @Test
    public void galleryOpensTheImageFullscreenWithItsInfo() throws Exception {
        OoiDetailFragment page = open("1001");
        view(page, R.id.ooi_primary_image).performClick(); // the header image
        ImageFullscreenFragment fullscreen = await(page, ImageFullscreenFragment.class);
        View info = fullscreen.requireView().findViewById(R.id.info_label);
        assertTrue(StartApp.idleUntil(info::hasOnClickListeners));
        info.performClick();
        await(page, ImageInfoBottomSheet.class);
    }

    /** The device's picture store (the JVM has none): the stream of the first picture saved through the context's resolver. */
    private static ByteArrayOutputStream pictures(Context context) {
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).setNextDatabaseIdForInserts(0);
        shadowOf(context.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1"), picture);
        return picture;
    }

    /** D2: saving images (My images' "Download" on the selection) saves each to the device's pictures and closes its progress dialog. */
    @Test
    public void savingImagesStoresThemOnTheDevice() throws Exception {
        OoiDetailFragment page = open("1001");
        ByteArrayOutputStream picture = pictures(RuntimeEnvironment.getApplication());
        DownloadProgressDialog dialog = DownloadProgressDialog.newInstance(List.of("5001"));
        page.showDialog(dialog, DownloadProgressDialog.class.getName());
        assertTrue(StartApp.idleUntil(() -> picture.size() > 0 && !dialog.isAdded()));
    }

    /** D3: the page's forecast card → ten-day forecast → a day's pager. */
    @Test
    public void weatherCardOpensTheForecastAndADay() throws Exception {
        OoiDetailFragment page = open("1001");
        assertTrue(click(page.requireView(), page.getString(R.string.forecast)));
        WeatherModuleFragment forecast = await(page, WeatherModuleFragment.class);
        // titled in words, with the height of the tour's start that it forecasts for
        assertTrue(StartApp.idleUntil(() -> texts(forecast.requireView()).containsAll(
                List.of("10-day forecast", "Forecast for the tour's start at 3,002 ft"))));
        // each day is a row as wide as the list, in the window
        View tomorrow = (View) StartApp.text(forecast.requireView(), "Tomorrow").getParent();
        assertTrue(AppStartTest.shown(tomorrow) && tomorrow.getWidth() == forecast.requireView().findViewById(R.id.weather_module_day_container).getWidth());
        assertTrue(click(forecast.requireView(), "Tomorrow"));
        WeatherDayModule day = await(page, WeatherDayModule.class);
        ViewPager pager = day.requireView().findViewById(R.id.weather_day_view_pager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(StartApp.idleUntil(() -> texts(day.requireView()).contains("Evening")));
    }

    /**
     * D1 and D4: the tour page shows its quick facts and the community's images, reviews (the stand-in's review) and
     * questions; the quick facts' rating (no ratings counted) opens the reviews, which list the review.
     */
    @Test
    public void tourPageShowsItsQuickFactsAndPreviewsAndItsRatingOpensTheReviews() throws Exception {
        OoiDetailFragment page = open("1001");
        View quickFacts = view(page, R.id.ooi_quick_facts_and_labels);
        assertTrue(StartApp.idleUntil(() -> texts(quickFacts).contains("(0)")));
        // the tour's duration as its statistics give it
        assertTrue(texts(quickFacts).toString(), texts(quickFacts).contains("1 h 19 min"));
        // and its difficulty in words
        assertTrue(texts(quickFacts).toString(), texts(quickFacts).contains("Medium"));
        await(page, ImagesPreviewFragment.class);
        await(page, QuestionsAndAnswersPreviewFragment.class);
        RatingsPreviewFragment ratings = await(page, RatingsPreviewFragment.class);
        assertTrue(StartApp.idleUntil(() -> texts(ratings.requireView()).contains("Jana Weber")));
        // the review's button to comment on it
        assertTrue(texts(ratings.requireView()).toString(), texts(ratings.requireView()).contains("Comment"));
        assertTrue(texts(page.requireView()).containsAll(List.of(page.getString(R.string.add_photo), "Write a review", "Ask a question")));

        assertTrue(click(quickFacts, "(0)"));
        CommentsAndTasksFragment reviews = await(page, CommentsAndTasksFragment.class);
        assertTrue(StartApp.idleUntil(() -> texts(reviews.requireView()).contains("Jana Weber")));
    }

    /** D5: sharing a tour, "other apps" hands the stand-in's share link to the system's share sheet. */
    @Test
    public void shareHandsTheLinkToOtherApps() throws Exception {
        OoiDetailFragment page = open("1001");
        NavigationHelper.showChallengeOrTour(page, page.getDetailed(), page.getDetailed().getImages());
        ShareOoiDialog share = await(page, ShareOoiDialog.class);
        share.requireView().findViewById(R.id.others).performClick();
        List<Intent> started = new ArrayList<>();
        assertTrue(StartApp.idleUntil(() -> {
            for (Intent next; (next = shadowOf(page.requireActivity()).getNextStartedActivity()) != null; ) {
                started.add(next);
            }
            return started.stream().anyMatch(intent -> Intent.ACTION_CHOOSER.equals(intent.getAction()));
        }));
        Intent send = started.stream().filter(intent -> Intent.ACTION_CHOOSER.equals(intent.getAction())).findFirst().get().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.erzgebirge.example/ooi/1001", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** D5: sharing a tour to an Instagram story hands the stand-in's story image to Instagram through the app's FileProvider. */
    @Test
    public void shareStoryHandsTheImageToInstagram() throws Exception {
        OoiDetailFragment page = open("1001");
        ShadowPackageManager packages = shadowOf(page.requireContext().getPackageManager());
        // Instagram installed: it takes shared images and stories
        ResolveInfo instagram = new ResolveInfo();
        instagram.activityInfo = new ActivityInfo();
        instagram.activityInfo.packageName = "com.instagram.android";
        instagram.activityInfo.name = "Share";
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), instagram);
        packages.addResolveInfoForIntent(new Intent("com.instagram.share.ADD_TO_STORY").setType("image/*"), instagram);

        NavigationHelper.showChallengeOrTour(page, page.getDetailed(), page.getDetailed().getImages());
        ShareOoiDialog share = await(page, ShareOoiDialog.class);
        share.requireView().findViewById(R.id.instagram).performClick();
        Intent[] story = new Intent[1];
        assertTrue(StartApp.idleUntil(() -> {
            for (Intent next; story[0] == null && (next = shadowOf(page.requireActivity()).getNextStartedActivity()) != null; ) {
                story[0] = "com.instagram.share.ADD_TO_STORY".equals(next.getAction()) ? next : null;
            }
            return story[0] != null;
        }));
        Uri image = story[0].getParcelableExtra("interactive_asset_uri");
        assertEquals("content://com.zendelix.erzgebirge.files/share/share.jpg", image.toString());
        assertTrue(new File(page.requireContext().getCacheDir(), "share/share.jpg").length() > 0);
    }

    /** D5: "save" in the share sheet saves the tour's story image to the device's pictures and says so. */
    @Test
    public void shareSavesTheImageToTheDevice() throws Exception {
        OoiDetailFragment page = open("1001");
        NavigationHelper.showChallengeOrTour(page, page.getDetailed(), page.getDetailed().getImages());
        ShareOoiDialog share = await(page, ShareOoiDialog.class);
        ByteArrayOutputStream picture = pictures(share.requireContext());
        share.requireView().findViewById(R.id.save).performClick();
        assertTrue(StartApp.idleUntil(() -> page.getString(R.string.skyline_screenshot_saved_to_photos).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(picture.size() > 0);
    }

    /** D7: where the project sells Pro, a free user's 3D flight (more menu) shows its help page instead. */
    @Test
    public void flight3dShowsAFreeUserItsHelpPage() throws Exception {
        // a phone online: its network has internet access
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        OoiDetailFragment page = open("1001");
        assertTrue(click(view(page, R.id.ooi_action_footer), page.getString(R.string.button_title_more)));
        AlertDialogFragment more = (AlertDialogFragment) page.getChildFragmentManager().findFragmentByTag(OoiAction.SHOW_MORE_MENU.name());
        assertTrue(more.getItems().toString(), more.getItems().contains("3D flight"));
        page.onButtonClick(more, more.getItems().indexOf("3D flight"));
        await(page, KnowledgePageDialogFragment.class);
    }

    /** D8: a signed-out user's bookmark asks for a login first. */
    @Test
    public void bookmarkAsksASignedOutUserToLogIn() throws Exception {
        OoiDetailFragment page = open("1001");
        assertTrue(click(view(page, R.id.ooi_action_footer), "Bookmark"));
        await(page, ProLandingBottomSheet.class);
    }
}
