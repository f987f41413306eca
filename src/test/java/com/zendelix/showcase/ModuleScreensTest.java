package com.zendelix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.zendelix.erzgebirge.R;
import com.zendelix.showcase.framework.navigation.MenuLayout;
import com.zendelix.showcase.modules.DiscoverPageModuleFragment;
import com.zendelix.showcase.modules.ListModuleBuilder;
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

/** Jobs C, E, F, H, J: each module screen opens from the app's navigation with the views it binds. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = StartApp.App.class)
public class ModuleScreensTest {
    @After public void stopStandIn() { StartApp.server.stop(); }

    /** Each item of the bottom bar, the drawer and the drawer's activities menu opens its page's module screen. */
    @Test
    public void menuItemsOpenTheirModuleScreens() throws Exception {
        Object[][] pages = {
                {R.id.bottom_bar_map, ListModuleBuilder.class, new int[] {R.id.map_list_switch, R.id.fragment_container_list}},
                {R.id.bottom_bar_discover, DiscoverPageModuleFragment.class, new int[] {R.id.discover_content_main_container}},
                {R.id.bottom_bar_community, MyPageModule.class, new int[] {R.id.layout_logged_out, R.id.button_sign_in}},
                {R.id.main_menu_route_planner, TourPlannerFragment.class, new int[] {R.id.tools_card_view, R.id.fragment_container_way_point_list}},
                {R.id.main_menu_settings, SettingsModuleFragment.class, new int[] {R.id.toolbar, R.id.recycler_view}},
                {R.id.activities_menu_track_recorder, TrackRecorderModuleFragment.class, new int[] {R.id.tools_card_view, R.id.fragment_container_list}},
        };
        for (Object[] page : pages) {
            MainActivity activity = (MainActivity) StartApp.launch(null);
            MenuItem item = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem((int) page[0]);
            if (item == null) item = ((MenuLayout) activity.findViewById(R.id.header_layout_activities_menu)).getMenu().findItem((int) page[0]);
            if (item == null) item = activity.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottom_navigation_view).getMenu().findItem((int) page[0]);
            activity.onNavigationItemSelected(item);
            StartApp.idle();

            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
            String name = activity.getResources().getResourceEntryName((int) page[0]);
            assertEquals(name, page[1], shown.getClass());
            for (int id : (int[]) page[2]) {
                assertNotNull(name + " shows " + activity.getResources().getResourceEntryName(id), shown.requireView().findViewById(id));
            }
            activity.finish();
        }
    }
}
