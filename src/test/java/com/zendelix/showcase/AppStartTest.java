package com.zendelix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.zendelix.erzgebirge.R;
import com.zendelix.showcase.modules.ListModuleBuilder;
import com.zendelix.showcase.modules.OoiDetailFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** Jobs A1, A2 and A5 as the README starts the app: main screen, and a deep link to a tour. */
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
}
