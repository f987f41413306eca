package com.zendelix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.rangebar.RangeBar;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.showcase.content.audioguide.player.AudioGuideManager;
import com.zendelix.showcase.content.audioguide.player.AudioGuideService;
import com.zendelix.showcase.content.verbose.KnowledgePageDialogFragment;
import com.zendelix.showcase.community.auth.LoginDialogFragment;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.content.snippet.query.FilterSource;
import com.zendelix.showcase.modules.AvalancheReportFragment;
import com.zendelix.showcase.modules.CategoryTreeFragment;
import com.zendelix.showcase.modules.AudioGuideFragment;
import com.zendelix.showcase.modules.ChallengesRecommendedModule;
import com.zendelix.showcase.modules.FilterModuleFragment;
import com.zendelix.showcase.modules.ListModuleBuilder;
import com.zendelix.showcase.modules.OoiPickerModuleFragment;
import com.zendelix.showcase.modules.DiscoverPageModuleFragment;
import com.zendelix.showcase.modules.MapListModuleFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs A7, C2, C4, C5, C6, C7, H7 and L1 from the app's start against the tour API stand-in, and the paging of filtered lists. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = StartApp.App.class)
public class ContentListsJobsTest {

    @After
    public void stopStandIn() {
        StartApp.server.stop();
    }

    // C5: the bottom bar's "Discover" shows the project's discover page with its widgets and lists.
    @Test
    public void discoverPageShowsTheProjectPageWidgets() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.bottom_bar_discover);
        StartApp.idle();

        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(String.valueOf(page), page instanceof DiscoverPageModuleFragment);
        List<String> wanted = List.of("Welcome", "Tours near the Fichtelberg", "Sights", "PLAN YOUR DAY",
                "Winter on the ridge", "Open the tour planner");
        waitFor(() -> texts(page.getView()).containsAll(wanted) && lists(page).size() == 3
                && lists(page).stream().allMatch(l -> !l.getItems().isEmpty()));
        // the page scrolls: a finger dragging it up brings the "Welcome" header whole into the window
        CommunityJobsTest.dragUntilWhole(activity.getWindow().getDecorView(), StartApp.text(page.getView(), "Welcome"), 300, 200);
        List<List<String>> ids = new ArrayList<>();
        lists(page).forEach(l -> ids.add(ids(l.getItems())));
        // featured tours, the three tours nearest the Fichtelberg, then the sights
        assertTrue(ids.toString(), ids.contains(List.of("1001", "1003")));
        assertTrue(ids.toString(), ids.stream().anyMatch(l -> l.get(0).equals("1002") && l.containsAll(List.of("1001", "1006"))));
        assertTrue(ids.toString(), ids.stream().anyMatch(l -> l.get(0).equals("2001")));
    }

    // C6: the deep link oois/<a,b,c> lists exactly these objects, in the given order, under the given title; an id the
    // server does not know is left out.
    @Test
    public void ooisLinkListsTheGivenObjects() throws Exception {
        // an error thrown on the main thread would end the app; here it is kept to fail the test
        List<Throwable> crashes = new ArrayList<>();
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        MainActivity activity;
        try {
            activity = (MainActivity) StartApp.launch(Uri.parse("erzgebirge://oois/2001,9999,1003,2004?title=Picks"));
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
        assertEquals(List.of(), crashes);

        Fragment module = find(activity.getSupportFragmentManager(), MapListModuleFragment.class);
        assertTrue(module != null);
        SnippetListFragment list = find(module.getChildFragmentManager(), SnippetListFragment.class);
        waitFor(() -> list.getItems().size() == 3);
        assertEquals(List.of("2001", "1003", "2004"), ids(list.getItems()));
        assertTrue(texts(module.getView()).contains("Picks"));
    }

    // C4: the drawer's "Categories" lists the project's category trees.
    @Test
    public void drawerCategoriesListTheCategoryTrees() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        Fragment page = drawerPage(activity, R.id.main_menu_categories);

        assertTrue(String.valueOf(page), page instanceof CategoryTreeFragment);
        waitFor(() -> texts(page.getView()).containsAll(List.of("Tours", "Points of interest")));
    }

    // C4 and C2: the drawer's "Content types" lists the types; a type shows its objects, whose filter button, tapped
    // by a finger under the short list, opens the filter screen, where a category is picked by finger.
    @Test
    public void contentTypeListsItsObjectsAndOpensTheFilter() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        Fragment picker = drawerPage(activity, R.id.main_menu_content_types);
        assertTrue(String.valueOf(picker), picker instanceof OoiPickerModuleFragment);
        // the types' rows read as words, down to the list's last rows
        waitFor(() -> row(picker.requireView(), "Tours") != null);
        RecyclerView types = (RecyclerView) row(picker.requireView(), "Tours").getParent();
        types.scrollToPosition(types.getAdapter().getItemCount() - 1);
        waitFor(() -> texts(types).containsAll(List.of("Challenges", "Groups", "Comments", "Avalanche reports", "Lists")));
        types.scrollToPosition(0);
        assertTrue(texts(picker.getView()).toString(), OoiDetailJobsTest.click(picker.requireView(), "Tours"));

        waitFor(() -> shown(activity) instanceof ListModuleBuilder);
        Fragment results = shown(activity);
        SnippetListFragment list = find(results.getChildFragmentManager(), SnippetListFragment.class);
        waitFor(() -> list != null && !list.getItems().isEmpty());
        assertTrue(list.getItems().stream().allMatch(o -> o.getType() == com.zendelix.sdk.objects.ooi.snippet.OoiType.TOUR));
        StartApp.tap(results.requireView().findViewById(R.id.filter_panel_filter_button));
        StartApp.idle();
        FilterModuleFragment filter = find(results.getChildFragmentManager(), FilterModuleFragment.class);
        assertTrue(filter != null);
        // the type's filters: its difficulties to tick
        waitFor(() -> texts(filter.getView()).containsAll(List.of("Category", "easy", "moderate", "difficult")));

        // "Change category", tapped, lays the content types over the filter, then the tours' categories; a category
        // tapped there is picked, and the pickers' back arrows, tapped, lead back to the filter, whose button names it
        View category = filter.requireView().findViewById(R.id.filter_module_ooi_selection);
        StartApp.tap(category);
        View sub = filter.requireView().findViewById(R.id.fragment_container_sub_module);
        View[] row = new View[1];
        waitFor(() -> (row[0] = row(sub, "Tours")) != null);
        StartApp.tap(row[0]);
        waitFor(() -> (row[0] = row(sub, "Cross-country skiing")) != null);
        StartApp.tap(row[0]);
        closePickers(filter);
        assertTrue(texts(category).toString(), category.isShown() && texts(category).contains("Cross-country skiing"));
    }

    // C2: a search's list of four finds keeps its filter panel in the window; its filter button, reading "Filter", opens
    // the filter screen, where a finger takes the type Tours, and the type's items stand one under another in a column
    // that a finger scrolls, also from a range bar, whose range stays whole: a finger ticks "easy" and slides the length
    // bar's upper thumb to 10 km, which its title, shown once, reads beside it, and the applied filter leaves the easy tour
    @Test
    public void searchListIsNarrowedByTheFilterSetByFinger() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        View window = activity.getWindow().getDecorView();
        EditText search = activity.findViewById(R.id.search_edit_text);
        StartApp.tap(search);
        search.setText("Annaberg");
        View[] row = new View[1];
        waitFor(() -> (row[0] = row(activity.findViewById(R.id.fragment_container_suggest), "Search for Annaberg")) != null);
        StartApp.tap(row[0]);
        Fragment results = shown(activity);
        SnippetListFragment[] list = new SnippetListFragment[1];
        waitFor(() -> (list[0] = find(results.getChildFragmentManager(), SnippetListFragment.class)) != null
                && list[0].getItems().size() == 4);
        View filterButton = results.requireView().findViewById(R.id.filter_panel_filter_button);
        assertTrue(texts(filterButton).contains("Filter"));
        StartApp.tap(filterButton);
        FilterModuleFragment filter = find(results.getChildFragmentManager(), FilterModuleFragment.class);
        StartApp.tap(filter.requireView().findViewById(R.id.filter_module_ooi_selection));
        View sub = filter.requireView().findViewById(R.id.fragment_container_sub_module);
        waitFor(() -> (row[0] = row(sub, "Tours")) != null);
        StartApp.tap(row[0]);
        closePickers(filter);
        waitFor(() -> StartApp.text(filter.requireView(), "easy") != null);

        View easy = (View) StartApp.text(filter.requireView(), "easy").getParent();
        CommunityJobsTest.dragUntilWhole(window, easy, 350, 110);
        StartApp.tap(easy);
        // the first bar is Length (km): 0 to 30 km in six ticks; its thumbs (32 px wide on this screen) stand at its ends
        RangeBar bar = filter.requireView().findViewById(R.id.filter_module_range_bar);
        CommunityJobsTest.dragUntilWhole(window, bar, 350, 110);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // a finger that drags down from the middle of the bar scrolls the column, and the range stays 0 to 30 km
        int top = at[1];
        float middleX = at[0] + bar.getWidth() / 2f;
        slide(window, middleX, top + bar.getHeight() / 2f, middleX, top + bar.getHeight() / 2f + 60);
        bar.getLocationInWindow(at);
        assertTrue(at[1] > top);
        assertEquals(List.of(0, 5), List.of(bar.getLeftIndex(), bar.getRightIndex()));
        // the bar's title shows once, with the chosen range beside it
        assertEquals(1, java.util.Collections.frequency(texts(filter.requireView()), "Length (km)"));
        assertTrue(texts(filter.requireView()).contains("0 km – 30 km"));
        CommunityJobsTest.dragUntilWhole(window, bar, 350, 110);
        bar.getLocationInWindow(at);
        float y = at[1] + bar.getHeight() / 2f;
        // a sideways slide of the left thumb, within the drawer's edge, moves it and leaves the drawer closed
        slide(window, at[0] + 16, y, at[0] + 16 + (bar.getWidth() - 32) / 5f, y);
        assertTrue(texts(filter.requireView()).contains("5 km – 30 km"));
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerVisible(GravityCompat.START));
        slide(window, at[0] + bar.getWidth() - 16, y, at[0] + 16 + 2 * (bar.getWidth() - 32) / 5f, y);
        assertEquals(2, bar.getRightIndex());
        assertTrue(texts(filter.requireView()).contains("5 km – 10 km"));
        View apply = filter.requireView().findViewById(R.id.standard_action_button);
        CommunityJobsTest.dragUntilWhole(window, apply, 140, 350);
        StartApp.tap(apply);

        waitFor(() -> ids(list[0].getItems()).equals(List.of("1003")));
        assertTrue(texts(list[0].requireView()).contains("Pöhlberg round near Annaberg"));
    }

    /** The pickers laid over the filter, closed by a finger on their back arrows. */
    private static void closePickers(FilterModuleFragment filter) {
        for (int i = 0; i < 2 && filter.getChildFragmentManager().findFragmentById(R.id.fragment_container_sub_module) != null; i++) {
            View bar = filter.getChildFragmentManager().findFragmentById(R.id.fragment_container_sub_module).requireView().findViewById(R.id.toolbar);
            StartApp.tap(MapJobsTest.find(bar, ImageButton.class));
        }
        assertEquals(null, filter.getChildFragmentManager().findFragmentById(R.id.fragment_container_sub_module));
    }

    /** A finger's slow slide across the window, from x, y to x, y. */
    private static void slide(View window, float fromX, float fromY, float toX, float toY) {
        long now = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10,
                    fromY + (toY - fromY) * i / 10, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, toX, toY, 0));
        StartApp.idle();
    }

    /** The row of a list (a RecyclerView's child) that shows the text. */
    static View row(View view, String text) {
        if (view.getParent() instanceof RecyclerView && texts(view).contains(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // C6: the drawer's "Recommended lists" shows the lists the project recommends.
    @Test
    public void drawerRecommendedListsShowTheProjectsLists() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        Fragment module = drawerPage(activity, R.id.main_menu_recommended_lists);

        SnippetListFragment list = find(module.getChildFragmentManager(), SnippetListFragment.class);
        waitFor(() -> list.getItems().size() == 2);
        assertEquals(List.of("7101", "7102"), ids(list.getItems()));
    }

    // C7: the drawer's "Avalanche reports" lists the regions; a region opens its report with its texts and the
    // danger of the last days.
    @Test
    public void avalancheReportsShowARegionsReport() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        Fragment module = drawerPage(activity, R.id.main_menu_avalanche_reports);
        SnippetListFragment list = find(module.getChildFragmentManager(), SnippetListFragment.class);
        waitFor(() -> list.getItems().size() == 2);
        assertEquals(List.of("9001", "9002"), ids(list.getItems()));

        assertTrue(OoiDetailJobsTest.click(list.requireView(), "Fichtelberg and Keilberg"));
        waitFor(() -> shown(activity) instanceof AvalancheReportFragment
                && texts(shown(activity).getView()).contains("Fresh drifts on northern slopes above 1000 m."));
        View report = shown(activity).requireView();
        // the region's name lies under the toolbar, in the window
        assertTrue(AppStartTest.shown(StartApp.text(report, "Fichtelberg and Keilberg")));
        assertTrue(texts(report).toString(), texts(report).containsAll(List.of("Fichtelberg and Keilberg",
                "Wind slabs lie on an old, hard crust.", "Source: Avalanche warning service Erzgebirge")));
        // today and the two days before have a report
        assertEquals(5, ((ViewGroup) report.findViewById(R.id.avalanche_region_danger_level_container)).getChildCount());
        // the forenoon and afternoon icons tell their danger level
        assertEquals("2 – Moderate", String.valueOf(report.findViewById(R.id.avalanche_region_first_danger_icon).getContentDescription()));
        assertEquals("2 – Moderate", String.valueOf(report.findViewById(R.id.avalanche_region_second_danger_icon).getContentDescription()));
    }

    private static Fragment drawerPage(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        StartApp.idle();
        return shown(activity);
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    // H7: the challenges link shows the recommended challenges page: the featured challenge and the list of all challenges.
    @Test
    public void challengesLinkShowsFeaturedAndAllChallenges() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(Uri.parse("erzgebirge://challenges"));

        Fragment module = find(activity.getSupportFragmentManager(), ChallengesRecommendedModule.class);
        assertTrue(module != null);
        waitFor(() -> lists(module).size() == 2 && lists(module).stream().allMatch(l -> !l.getItems().isEmpty()));
        List<List<String>> ids = new ArrayList<>();
        lists(module).forEach(l -> ids.add(ids(l.getItems())));
        assertTrue(ids.toString(), ids.contains(List.of("6001")));
        assertTrue(ids.toString(), ids.contains(List.of("6001", "6002")));
    }

    // A7 and H7: a guest's my-challenges link shows the challenges' help page, whose button offers the login.
    @Test
    public void myChallengesLinkShowsAGuestTheChallengesHelpPage() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(Uri.parse("erzgebirge://mychallenges"));
        waitFor(() -> StartApp.showsHelpPage(activity.getSupportFragmentManager(), "Take up a challenge"));
        View pages = find(activity.getSupportFragmentManager(), KnowledgePageDialogFragment.class).requireView();
        // the page shows its title, and a finger taps its Login button through the window
        TextView title = pages.findViewById(R.id.knowledge_page_title_text);
        assertEquals("Take up a challenge", title.getText().toString());
        assertTrue(AppStartTest.shown(title));
        TextView login = pages.findViewById(R.id.knowledge_page_custom_action_button);
        assertEquals(activity.getString(R.string.login), login.getText().toString());
        StartApp.tap(login);
        waitFor(() -> find(activity.getSupportFragmentManager(), LoginDialogFragment.class) != null);
    }

    // A filtered list shows only the hits of its filter, in the API's order, page by page (its end showing loads
    // the next page), and stops at its count: reaching its end then loads no more.
    @Test
    public void filteredListPagesTheHitsUpToItsCount() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        FilterSource source = new FilterSource(FilterQueryX.builder()
                .types(SearchType.TOUR, SearchType.POI, SearchType.HUT).region("3002").build());
        source.setCount(4);
        source.setStartIndex(2); // taken by the list's pager as its page size
        activity.startActivityWithElements(MapListModuleFragment.Companion.newInstance("Oberwiesenthal",
                SnippetListFragment.builder().setDataSource(source)), null);
        StartApp.idle();

        SnippetListFragment list = find(activity.getSupportFragmentManager(), SnippetListFragment.class);
        waitFor(() -> list.getItems().size() == 2);
        RecyclerView view = list.getView().findViewById(R.id.pager_list);
        view.scrollToPosition(view.getAdapter().getItemCount() - 1);
        waitFor(() -> list.getItems().size() == 4);
        view.scrollToPosition(view.getAdapter().getItemCount() - 1);
        StartApp.idle();
        assertEquals(List.of("1001", "1002", "1006", "2001"), ids(list.getItems()));
    }

    // L1: the map's options dial shows the guide's onboarding page, whose button opens the guide; switched on there,
    // arriving at a place with guide audio queues its audio (from the stand-in's own address) for playing (a place
    // farther away than its trigger radius is not), and the guide's notification shows.
    @Test
    public void audioGuidePlaysTheAudioOfThePlaceReached() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        Fragment map = activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        MapJobsTest.tapDialEntry(activity, activity.getString(R.string.map_menu_audio_guide));
        waitFor(() -> map.getChildFragmentManager().findFragmentByTag("dialog_audioguide_onboarding") != null);
        View onboarding = map.getChildFragmentManager().findFragmentByTag("dialog_audioguide_onboarding").requireView();
        waitFor(() -> OoiDetailJobsTest.texts(onboarding).contains("Listen on the way"));
        StartApp.click(onboarding, "Listen on the way", R.id.knowledge_page_custom_action_button);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof AudioGuideFragment);
        // the guide covers the map: a finger on the place of the map's options dial opens no dial
        StartApp.tap(map.requireView().findViewById(R.id.button_additional_map_options));
        StartApp.idle();
        assertEquals(null, MapJobsTest.find(activity.findViewById(R.id.main_fragment_container_overlay), TextView.class,
                activity.getString(R.string.map_menu_audio_guide)));
        activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).requireView()
                .findViewById(R.id.switch_active).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        while (start != null && !"action_audio_guide_start".equals(start.getAction())) {
            start = shadowOf(app).getNextStartedService();
        }
        assertTrue("the guide's start is asked for", start != null);

        AudioGuideService service = Robolectric.buildService(AudioGuideService.class, start).create().startCommand(0, 1).get();
        assertTrue(service.isActive());
        assertEquals(48563, shadowOf(service).getLastForegroundNotificationId());

        // at the Fichtelberg weather station (2002); the Keilberg tower (2003) is 4 km away
        for (String provider : List.of(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            Location here = new Location(provider);
            here.setLatitude(50.4293);
            here.setLongitude(12.9548);
            here.setAccuracy(5f);
            here.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(here);
        }
        SimpleExoPlayer player = AudioGuideManager.Companion.getInstance(app).getExoPlayer();
        waitFor(() -> player.getMediaItemCount() > 0);
        StartApp.idle();
        assertEquals(1, player.getMediaItemCount());
        assertEquals("5102", player.getMediaItemAt(0).mediaId);
        assertEquals("https://127.0.0.1:" + StartApp.server.port() + "/audio/5102.mp3", player.getMediaItemAt(0).playbackProperties.uri.toString());
        assertTrue(player.getPlayWhenReady());
    }

    private static void waitFor(BooleanSupplier condition) {
        assertTrue("condition not met in time", StartApp.idleUntil(condition));
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T inner = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private static List<SnippetListFragment> lists(Fragment parent) {
        List<SnippetListFragment> found = new ArrayList<>();
        for (Fragment fragment : parent.getChildFragmentManager().getFragments()) {
            if (fragment instanceof SnippetListFragment) {
                found.add((SnippetListFragment) fragment);
            } else if (fragment.isAdded()) {
                found.addAll(lists(fragment));
            }
        }
        return found;
    }

    private static List<String> ids(List<OoiSnippet> snippets) {
        List<String> ids = new ArrayList<>();
        snippets.forEach(s -> ids.add(s.getId()));
        return ids;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
