package com.zendelix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zendelix.erzgebirge.R;
import com.zendelix.showcase.community.ProLandingBottomSheet;
import com.zendelix.showcase.content.snippet.views.OoiSnippetView;
import com.zendelix.showcase.content.verbose.KnowledgePageDialogFragment;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment;
import com.zendelix.showcase.modules.ListModuleBuilder;
import com.zendelix.showcase.modules.OoiDetailFragment;
import com.zendelix.showcase.modules.DiscoverPageModuleFragment;
import com.zendelix.showcase.settings.SettingsModuleFragment;
import com.zendelix.showcase.splash.SplashScreenReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs A1, A2, A3, A4, A5, C1 and C3 as the README starts the app: main screen, welcome wizard, search list, coordinates
 * entry, a deep link to a tour, and intents to pages.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = StartApp.App.class)
public class AppStartTest {

    @After
    public void stopStandIn() {
        StartApp.server.stop();
    }

    @Test
    public void startShowsTheSearchMapWithBottomBarAndDrawer() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);

        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(String.valueOf(page), page instanceof ListModuleBuilder);
        BottomNavigationView bottomBar = activity.findViewById(R.id.bottom_navigation_view);
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        assertEquals(3, bottomBar.getMenu().size());
        assertEquals(R.id.bottom_bar_map, bottomBar.getSelectedItemId());
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        assertNotNull(drawer.getHeaderView(0).findViewById(R.id.btn_login));
        assertEquals("Search tours and places", String.valueOf(((EditText) activity.findViewById(R.id.search_edit_text)).getHint()));
    }

    /** A3: a plain start shows the splash with its image, which closes on its timer and leaves the main screen. */
    @Test
    public void splashShowsItsImageAndClosesOnItsTimer() throws Exception {
        String show = SplashScreenReceiver.getShowSplashIntent().getAction();
        String dismiss = SplashScreenReceiver.getDismissSplashIntent().getAction();
        List<String> seen = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // when its timer ends, the splash still holds its image
                Dialog splash = ShadowDialog.getLatestDialog();
                ImageView image = splash == null ? null : splash.findViewById(R.id.image_splash);
                seen.add(intent.getAction() + (image != null && image.getDrawable() != null ? " with image" : ""));
            }
        }, SplashScreenReceiver.getReceiverFilter());

        MainActivity activity = (MainActivity) StartApp.launch(null);

        assertEquals(2, seen.size());
        assertTrue(seen.get(0).startsWith(show));
        assertEquals(dismiss + " with image", seen.get(1));
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("tag_splash_screen_dialog"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof ListModuleBuilder);
    }

    /**
     * A4: after the splash, the welcome wizard shows each of its pages (the project's help pages) with its title, its
     * text and its next button, which reads Next, the one with a link its read-on button, and the last one its login
     * button and its close button, which ends the wizard; a tap on a page's text leaves the wizard open.
     */
    @Test
    public void welcomeWizardShowsEachPageAndItsButton() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        KnowledgePageDialogFragment wizard = find(activity.getSupportFragmentManager(), "tag_tutorial_wizard_dialog");
        assertNotNull(wizard);
        List<String> titles = List.of("Tap to plan", "Maps for every season", "Record your tour", "Follow a tour",
                "Welcome to the Erzgebirge", "Plan your own tour");
        for (String title : titles) {
            assertTrue(title, StartApp.idleUntil(() -> page(wizard, title) != null));
            View page = page(wizard, title).requireView();
            // the page shows its title and its text, each with a size inside the window
            assertTrue(title, shown(page.findViewById(R.id.knowledge_page_title_text)));
            assertTrue(title, shown(page.findViewById(R.id.knowledge_page_teaser_text)));
            // only the page with a link (the stand-in's maps page) shows its read-on button, which reads Read more
            TextView readOn = page.findViewById(R.id.knowledge_page_read_on_button);
            assertEquals(title, title.equals("Maps for every season"), shown(readOn));
            assertEquals(title, "Read more", readOn.getText().toString());
            // a finger on the page's text leaves the wizard open
            StartApp.tap(page.findViewById(R.id.knowledge_page_teaser_text));
            StartApp.idle();
            assertNotNull(title, find(activity.getSupportFragmentManager(), "tag_tutorial_wizard_dialog"));
            if (!title.equals(titles.get(titles.size() - 1))) {
                // a page without an action shows no empty action button, and its next button reads Next
                assertFalse(title, page.findViewById(R.id.knowledge_page_custom_action_button).isShown());
                TextView next = page.findViewById(R.id.knowledge_page_next_button);
                assertEquals("Next", next.getText().toString());
                StartApp.tap(next);
            } else {
                TextView login = page.findViewById(R.id.knowledge_page_custom_action_button);
                assertTrue(shown(login));
                assertEquals(activity.getString(R.string.login), login.getText().toString());
                // the last page's close button ends the wizard
                StartApp.tap(page.findViewById(R.id.knowledge_page_close));
                assertTrue(StartApp.idleUntil(() -> find(activity.getSupportFragmentManager(), "tag_tutorial_wizard_dialog") == null));
            }
        }
    }

    /**
     * The view is shown with a size, inside its window, once the window is drawn (Robolectric draws no frames of its
     * own, and a pager reaches the page it moves to in its frames).
     */
    static boolean shown(View view) {
        View window = view.getRootView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        return inWindow(view);
    }

    /** Whether the view is shown, with a size, wholly inside its window, as last laid out. */
    static boolean inWindow(View view) {
        View window = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight();
    }

    /** The wizard's page that shows the given title (a page not yet loaded, or failed to load, shows none). */
    static KnowledgePageFragment page(KnowledgePageDialogFragment wizard, String title) {
        for (Fragment fragment : wizard.getChildFragmentManager().getFragments()) {
            if (fragment instanceof KnowledgePageFragment && fragment.getView() != null && find(fragment.getView(), title, R.id.knowledge_page_title_text) != null) {
                return (KnowledgePageFragment) fragment;
            }
        }
        return null;
    }

    /** The fragment of the given tag, in the manager or a fragment's child manager. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(FragmentManager manager, String tag) {
        for (Fragment fragment : manager.getFragments()) {
            if (tag.equals(fragment.getTag())) {
                return (T) fragment;
            }
            T inner = fragment.isAdded() ? find(fragment.getChildFragmentManager(), tag) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void searchListShowsTheStandInsToursAndOpensOne() throws Exception {
        // with a speech recognizer on the device the search bar offers voice input
        ComponentName recognizer = new ComponentName("org.example.speech", "org.example.speech.RecognizeActivity");
        IntentFilter speech = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speech.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(recognizer);
        packages.addIntentFilterForActivity(recognizer, speech);
        MainActivity activity = (MainActivity) StartApp.launch(null);
        View root = activity.getWindow().getDecorView();
        EditText search = activity.findViewById(R.id.search_edit_text);
        // the field takes the rest of the search bar beside the bar's save action, an icon named "Save offline" (native graphics: texts at their real widths)
        ArrayList<View> save = new ArrayList<>();
        assertTrue(StartApp.idleUntil(() -> {
            root.findViewsWithText(save, "Save offline", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !save.isEmpty() && save.get(0).isShown();
        }));
        StartApp.tap(search);
        assertTrue(search.isFocused());
        // the microphone asks the recognizer, prompting with the app's text
        activity.findViewById(R.id.image_additional).performClick();
        assertEquals("Speak now", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        search.setText("Fichtelberg");
        ViewGroup suggestions = activity.findViewById(R.id.fragment_container_suggest);
        MapboxMap[] map = new MapboxMap[1];
        MapJobsTest.find(activity.findViewById(R.id.map_fragment), MapView.class).getMapAsync(m -> map[0] = m);
        // a picked place: the map moves to it and shows its card
        assertTrue(StartApp.idleUntil(() -> find(suggestions, "Fichtelberghaus", R.id.title) != null));
        ((View) find(suggestions, "Fichtelberghaus", R.id.title).getParent().getParent()).performClick();
        assertTrue(StartApp.idleUntil(() -> Math.abs(map[0].getCameraPosition().target.getLatitude() - 50.4289) < 1e-4
                && Math.abs(map[0].getCameraPosition().target.getLongitude() - 12.9542) < 1e-4));
        Fragment module = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(StartApp.idleUntil(() -> module.getChildFragmentManager().findFragmentByTag("map_snippet_fragment") != null));
        View card = module.getChildFragmentManager().findFragmentByTag("map_snippet_fragment").requireView();
        assertTrue(StartApp.idleUntil(() -> find(card, "Fichtelberghaus", 0) != null));

        search.requestFocus();
        StartApp.idle();
        search.setText("Fichtelberg");
        assertTrue(StartApp.idleUntil(() -> find(suggestions, "Search for Fichtelberg", R.id.title) != null));
        ((View) find(suggestions, "Search for Fichtelberg", R.id.title).getParent().getParent()).performClick();

        assertTrue(StartApp.idleUntil(() -> find(root, "Fichtelberg loop from Oberwiesenthal", 0) != null));
        // the finds are the map's features, and the camera shows them
        assertTrue(StartApp.idleUntil(() -> MapJobsTest.featureIds(map[0]).contains("1001")));
        LatLngBounds shown = map[0].getProjection().getVisibleRegion(false).latLngBounds;
        for (Feature feature : MapJobsTest.features(map[0])) {
            if (feature.geometry() instanceof Point) {
                assertTrue(feature.toJson(), shown.contains(new LatLng(((Point) feature.geometry()).latitude(), ((Point) feature.geometry()).longitude())));
            }
        }
        View snippet = find(root, "Fichtelberg loop from Oberwiesenthal", 0);
        while (!(snippet instanceof OoiSnippetView)) {
            snippet = (View) snippet.getParent();
        }
        snippet.performClick();

        assertTrue(StartApp.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof OoiDetailFragment));
        Toolbar toolbar = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).requireView().findViewById(R.id.toolbar);
        assertTrue(StartApp.idleUntil(() -> "Fichtelberg loop from Oberwiesenthal".equals(String.valueOf(toolbar.getTitle()))));
    }

    /** C3: where the project sells Pro, the search offers entering coordinates; a guest who picks it gets the Pro sheet. */
    @Test
    public void searchOffersEnteringCoordinates() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        EditText search = activity.findViewById(R.id.search_edit_text);
        search.requestFocus();
        StartApp.idle();
        search.setText("Fichtelberg");
        ViewGroup suggestions = activity.findViewById(R.id.fragment_container_suggest);
        assertTrue(OoiDetailJobsTest.click(suggestions, activity.getString(R.string.enter_coordinates)));

        assertTrue(StartApp.idleUntil(() -> OoiDetailJobsTest.find(activity.getSupportFragmentManager(), ProLandingBottomSheet.class) != null));
        TextView benefits = OoiDetailJobsTest.find(activity.getSupportFragmentManager(), ProLandingBottomSheet.class).requireView().findViewById(R.id.benefits_title);
        assertTrue(StartApp.idleUntil(() -> "Your benefits with Pro".equals(String.valueOf(benefits.getText()))));
    }

    /** The shown text view (of the given id, 0: any) whose text starts with the given text. */
    private static TextView find(View view, String text, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && (id == 0 || view.getId() == id) && ((TextView) view).getText().toString().startsWith(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void deepLinkOpensTheToursDetailsPage() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(Uri.parse("erzgebirge://ooi/1001"));

        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(String.valueOf(page), page instanceof OoiDetailFragment);
        Toolbar toolbar = page.requireView().findViewById(R.id.toolbar);
        StartApp.idleUntil(() -> toolbar.getTitle() != null);
        assertEquals("Fichtelberg loop from Oberwiesenthal", String.valueOf(toolbar.getTitle()));
    }

    /**
     * A5: while the app runs on another tab, a notification's menu-item intent brings up its page (the map search of
     * the audio guide's notification), the assistant's search (its implicit intent, resolved by the package manager) lists its finds there (A2: the Discover tab then shows
     * its page, while the map page's search field takes back the list's focus), and the system's app-settings intent
     * brings up the settings page.
     */
    @Test
    public void menuItemAndSettingsIntentsBringUpTheirPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())).setup();
        MainActivity activity = controller.get();
        BottomNavigationView bottomBar = activity.findViewById(R.id.bottom_navigation_view);
        bottomBar.setSelectedItemId(R.id.bottom_bar_discover);
        StartApp.idle();
        assertTrue(shown(activity) instanceof DiscoverPageModuleFragment);

        controller.newIntent(IntentFactory.createMenuItemIntent(app, "search"));
        StartApp.idle();
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof ListModuleBuilder);
        assertEquals(R.id.bottom_bar_map, bottomBar.getSelectedItemId());

        Intent search = new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "Greifensteine").setPackage(app.getPackageName());
        ResolveInfo answer = app.getPackageManager().resolveActivity(search, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("no activity answers the assistant's search", answer);
        assertEquals(MainActivity.class.getName(), answer.activityInfo.name);
        controller.newIntent(search.setClassName(answer.activityInfo.packageName, answer.activityInfo.name));
        assertTrue(StartApp.idleUntil(() -> activity.findViewById(R.id.pager_list) != null && activity.findViewById(R.id.pager_list).requestFocus()));
        assertEquals("Greifensteine", ((EditText) activity.findViewById(R.id.search_edit_text)).getText().toString());
        assertTrue(StartApp.idleUntil(() -> OoiDetailJobsTest.texts(activity.findViewById(R.id.pager_list)).contains("Greifensteine mountain bike round")));
        activity.findViewById(R.id.bottom_bar_discover).performClick();
        StartApp.idle();
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof DiscoverPageModuleFragment);

        controller.newIntent(new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setClass(app, MainActivity.class));
        StartApp.idle();
        assertTrue(String.valueOf(shown(activity)), shown(activity) instanceof SettingsModuleFragment);
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }
}
