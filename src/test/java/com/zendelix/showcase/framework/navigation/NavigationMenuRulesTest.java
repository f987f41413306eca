/*
 * Inflates the bottom bar and main menu resources into a NavigationMenuManager. The tests check
 * lookups by page key and by item id, default icons, visibility toggles with their listener
 * notifications, and title overrides. Each test starts from a fresh manager from managerWithMenus,
 * so visibility and title changes never carry over between tests.
 */
package com.zendelix.showcase.framework.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.Menu;

import com.zendelix.erzgebirge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules of the navigation menus the shell registers: page keys from the menu arrays, default icons,
 * hiding pages, and aliases of item titles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NavigationMenuRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Registers both menus under their resource ids, bottom bar first, each inflated into its own
     * MenuBuilder.
     */
    private NavigationMenuManager managerWithMenus() {
        NavigationMenuManager manager = new NavigationMenuManager(context);
        manager.registerMenu(R.menu.appbuilder__menu__bottom_bar, new MenuBuilder(context).inflate(R.menu.appbuilder__menu__bottom_bar).getMenu());
        manager.registerMenu(R.menu.appbuilder__menu__main, new MenuBuilder(context).inflate(R.menu.appbuilder__menu__main).getMenu());
        return manager;
    }

    @Test
    public void pagesAreFoundByKeyAndTabsGetDefaultIcons() {
        NavigationMenuManager manager = managerWithMenus();

        // Page keys need not match item ids: "search" resolves to the bottom bar's map item.
        assertEquals(R.id.bottom_bar_map, manager.findMenuItem("search").getItemId());
        assertEquals(R.id.main_menu_settings, manager.findMenuItem("settings").getItemId());
        // A bottom bar item gets a default icon, while a main menu item stays without one.
        assertNotNull(manager.findItemById(R.id.bottom_bar_community).getIcon());
        assertNull(manager.findItemById(R.id.main_menu_settings).getIcon());
        assertEquals(true, manager.isBottomBarItem(R.id.bottom_bar_discover));
        assertEquals(false, manager.isBottomBarItem(R.id.main_menu_settings));
    }

    @Test
    public void hiddenPagesAreNotFoundAndEachChangeIsReportedOnce() {
        NavigationMenuManager manager = managerWithMenus();
        List<Menu> updates = new ArrayList<>();
        manager.addOnMenuUpdatedListener(updates::add);

        manager.setItemVisibility("discover_page", null, false);
        // Hiding an already hidden page must not notify listeners again, so two calls produce one
        // update.
        manager.setItemVisibility("discover_page", null, false);
        assertNull(manager.findMenuItem("discover_page"));
        assertEquals(1, updates.size());

        manager.setItemVisibility("discover_page", null, true);
        assertEquals(R.id.bottom_bar_discover, manager.findMenuItem("discover_page").getItemId());
        // Showing the page again is a real change, so it produces the second update.
        assertEquals(2, updates.size());
    }

    @Test
    public void anAliasTitleIsUndoneFromTheMenuResource() {
        NavigationMenuManager manager = managerWithMenus();

        manager.setItemTitle("settings", "Preferences");
        assertEquals("Preferences", manager.findItemById(R.id.main_menu_settings).getTitle().toString());

        // Passing null drops the alias and restores the title from the menu resource's string.
        manager.setItemTitle("settings", null);
        assertEquals(context.getString(R.string.app_menu_settings), manager.findItemById(R.id.main_menu_settings).getTitle().toString());
    }
}
