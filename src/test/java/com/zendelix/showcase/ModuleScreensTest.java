/*
 * Robolectric tests that open module screens of the main activity and check which fragment lands
 * in the main container and which views it holds. The first test feeds menu items to
 * onNavigationItemSelected and launches a new activity for each table row. The second keeps one
 * activity: it delivers the offline maps intent, then hands ready-built fragments to showFragment.
 * After each step the tests idle the app before they read the container's fragment.
 */
package com.zendelix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.zendelix.erzgebirge.R;
import com.zendelix.showcase.framework.navigation.MenuLayout;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.modules.AvalancheReportFragment;
import com.zendelix.showcase.modules.CategoryTreeFragment;
import com.zendelix.showcase.modules.DiscoverPageModuleFragment;
import com.zendelix.showcase.modules.OfflineModule;
import com.zendelix.showcase.modules.OoiPickerModuleFragment;
import com.zendelix.showcase.modules.WeatherModuleFragment;
import com.zendelix.showcase.modules.MyPageModule;
import com.zendelix.showcase.modules.TourPlannerFragment;
import com.zendelix.showcase.modules.TrackRecorderModuleFragment;
import com.zendelix.showcase.settings.SettingsModuleFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** Jobs C, D3, E, F, G3, H, J: each module screen opens from the app's navigation with the views it binds. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = StartApp.App.class)
public class ModuleScreensTest {
    /**
     * JUnit runs this after each test, even one that fails, so the StartApp server is always
     * stopped.
     */
    @After public void stopStandIn() { StartApp.server.stop(); }

    /** Each item of the bottom bar, the drawer and the drawer's activities menu opens its page's module screen. */
    @Test
    public void menuItemsOpenTheirModuleScreens() throws Exception {
        // Each row holds a menu item id, the fragment class that item must show, and the view ids
        // that screen must contain. The casts in the loop rely on this order.
        Object[][] pages = {
                {R.id.bottom_bar_discover, DiscoverPageModuleFragment.class, new int[] {R.id.discover_content_main_container}},
                {R.id.bottom_bar_community, MyPageModule.class, new int[] {R.id.layout_logged_out, R.id.button_sign_in}},
                {R.id.main_menu_route_planner, TourPlannerFragment.class, new int[] {R.id.tools_card_view, R.id.fragment_container_way_point_list}},
                {R.id.main_menu_settings, SettingsModuleFragment.class, new int[] {R.id.toolbar, R.id.recycler_view}},
                {R.id.activities_menu_track_recorder, TrackRecorderModuleFragment.class, new int[] {R.id.tools_card_view, R.id.fragment_container_list}},
        };
        for (Object[] page : pages) {
            // Each row launches its own activity and finishes it at the loop's end, so every row
            // starts from the launch screen, not from the page the previous row opened.
            MainActivity activity = (MainActivity) StartApp.launch(null);
            // The id is looked up in the drawer, then in the activities menu header, then in the
            // bottom bar. The first menu that holds it wins.
            MenuItem item = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem((int) page[0]);
            if (item == null) item = ((MenuLayout) activity.findViewById(R.id.header_layout_activities_menu)).getMenu().findItem((int) page[0]);
            if (item == null) item = activity.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottom_navigation_view).getMenu().findItem((int) page[0]);
            activity.onNavigationItemSelected(item);
            // The container is read only after this idle, when the selected page's fragment should
            // be in place.
            StartApp.idle();

            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
            // The entry name of the menu id, for example bottom_bar_discover, labels any failure
            // message.
            String name = activity.getResources().getResourceEntryName((int) page[0]);
            assertEquals(name, page[1], shown.getClass());
            for (int id : (int[]) page[2]) {
                assertNotNull(name + " shows " + activity.getResources().getResourceEntryName(id), shown.requireView().findViewById(id));
            }
            activity.finish();
        }
    }

    /**
     * Screens opened by the app's entry points rather than a menu: the offline maps intent (G3), and the weather
     * forecast (D3), category tree (C4), content types (C4) and avalanche report (C7) screens as their openers show them.
     */
    @Test
    public void navigationTargetsOpenTheirModuleScreens() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        activity.onNewIntent(IntentFactory.createOfflineMapsIntent(activity));
        StartApp.idle();
        assertShown(activity, OfflineModule.class, R.id.fragment_container_list);

        // Each target pairs a fragment built by its factory method with the view ids it must show.
        // The instance's own class is the expected screen.
        Object[][] targets = {
                {WeatherModuleFragment.newInstance("1001", OoiType.TOUR), new int[] {R.id.weather_module_day_container, R.id.temperature_weather_graph}},
                {CategoryTreeFragment.newInstance("Tours", OoiType.TOUR, "8000"), new int[] {R.id.category_tree_list}},
                {OoiPickerModuleFragment.newInstance(), new int[] {R.id.fragment_container}},
                {AvalancheReportFragment.newInstance(new java.util.ArrayList<>(java.util.List.of("a1")), null, -1), new int[] {R.id.avalanche_content_container}},
        };
        for (Object[] target : targets) {
            // Every target replaces the previous one in the same activity. No relaunch is needed
            // between targets.
            activity.showFragment((ModuleFragment) target[0], null);
            StartApp.idle();
            assertShown(activity, target[0].getClass(), (int[]) target[1]);
        }
    }

    /**
     * The check needs the exact class, so a subclass fails it. The failure message names the
     * screen and the entry name of any id its view lacks.
     */
    private static void assertShown(MainActivity activity, Class<?> screen, int... ids) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertEquals(screen, shown.getClass());
        for (int id : ids) {
            assertNotNull(screen.getSimpleName() + " shows " + activity.getResources().getResourceEntryName(id), shown.requireView().findViewById(id));
        }
    }
}
