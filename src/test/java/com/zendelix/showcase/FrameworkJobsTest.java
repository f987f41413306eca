package com.zendelix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.zendelix.erzgebirge.R;
import com.zendelix.showcase.content.verbose.KnowledgePageDialogFragment;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment;
import com.zendelix.showcase.framework.GenericItemsFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.navigation.NavigationHelper;
import com.zendelix.showcase.framework.navigation.NavigationHelper.HelpPage;
import com.zendelix.showcase.modules.DiscoverPageModuleFragment;
import com.zendelix.showcase.modules.ListModuleBuilder;
import com.zendelix.showcase.modules.OoiDetailFragment;
import com.zendelix.showcase.modules.PrivacySettingsFragment;
import com.zendelix.showcase.modules.WebViewFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.Arrays;
import java.util.List;

/**
 * App framework jobs from the app's start: the main shell's navigation (A2), paged help pages (A7)
 * and the legal pages of the drawer (A8).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = StartApp.App.class)
public class FrameworkJobsTest {

    @After
    public void stopStandIn() {
        StartApp.server.stop();
    }

    /** A2: bottom bar tabs and drawer items open their pages; back leaves a drawer page, then returns to the first tab. */
    @Test
    public void mainShellNavigation() throws Exception {
        // With no link the app opens on the map tab, whose content is a ListModuleBuilder, as the
        // last assertion of this test confirms through the bar's selection.
        MainActivity activity = (MainActivity) StartApp.launch(null);
        BottomNavigationView bottomBar = activity.findViewById(R.id.bottom_navigation_view);
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        assertTrue(shown(activity) instanceof ListModuleBuilder);

        bottomBar.setSelectedItemId(R.id.bottom_bar_discover);
        StartApp.idle();
        assertTrue(shown(activity) instanceof DiscoverPageModuleFragment);

        // performIdentifierAction runs the drawer item's action as a tap would, without the drawer
        // having to be opened first.
        drawer.getMenu().performIdentifierAction(R.id.main_menu_portal_pages, 0);
        StartApp.idle();
        assertTrue(shown(activity) instanceof GenericItemsFragment);

        // The first back pops the drawer page that was stacked over the Discover tab; the second
        // leaves Discover for the first tab.
        activity.onBackPressed();
        StartApp.idle();
        assertTrue(shown(activity) instanceof DiscoverPageModuleFragment);

        activity.onBackPressed();
        StartApp.idle();
        assertTrue(shown(activity) instanceof ListModuleBuilder);
        // Checking the bar's selection, not only the fragment, proves that the bar follows the
        // back navigation.
        assertEquals(R.id.bottom_bar_map, bottomBar.getSelectedItemId());
    }

    /** A7: two help pages load from the tour API; next pages on, close ends the help. */
    @Test
    public void helpPagesPageThrough() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        ModuleFragment module = (ModuleFragment) shown(activity);
        // The dialog is added to the module's child fragment manager under the tag "help", which
        // is where the lookups below and the check after closing search for it.
        NavigationHelper.showKnowledgePages(module,
                Arrays.asList(new KnowledgePageFragment.Config(HelpPage.WIZARD_PAGE1), new KnowledgePageFragment.Config(HelpPage.WIZARD_PAGE4)), "help");
        StartApp.idle();
        Fragment dialog = module.getChildFragmentManager().findFragmentByTag("help");
        ViewPager pager = dialog.requireView().findViewById(R.id.knowledge_page_view_pager);

        View first = page(dialog, HelpPage.WIZARD_PAGE1).requireView();
        TextView firstTitle = first.findViewById(R.id.knowledge_page_title_text);
        // Titles arrive from the tour API after the page is shown, so the test waits for a
        // non-empty title; a wait that runs out fails through assertTrue.
        assertTrue(StartApp.idleUntil(() -> firstTitle.getText().length() > 0));
        assertEquals("Welcome to the Erzgebirge", firstTitle.getText().toString());
        first.findViewById(R.id.knowledge_page_next_button).performClick();
        StartApp.idle();
        // Index 1 is the second of the two configs passed above, so next moved exactly one page.
        assertEquals(1, pager.getCurrentItem());

        View second = page(dialog, HelpPage.WIZARD_PAGE4).requireView();
        TextView secondTitle = second.findViewById(R.id.knowledge_page_title_text);
        assertTrue(StartApp.idleUntil(() -> secondTitle.getText().length() > 0));
        assertEquals("Plan your own tour", secondTitle.getText().toString());
        second.findViewById(R.id.knowledge_page_close).performClick();
        StartApp.idle();
        // Close removes the dialog itself, so a lookup by its tag returns null.
        assertNull(module.getChildFragmentManager().findFragmentByTag("help"));
    }

    /** A7: the wizard's help page with a link, by a finger on its "Read more", opens its page, loaded, with its title and text. */
    @Test
    public void readMoreOpensTheHelpPage() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        // The tutorial wizard is opened by the app's start under this tag; no help call is made
        // here.
        KnowledgePageDialogFragment wizard = AppStartTest.find(activity.getSupportFragmentManager(), "tag_tutorial_wizard_dialog");
        assertTrue(StartApp.idleUntil(() -> AppStartTest.page(wizard, "Tap to plan") != null));
        // Next on "Tap to plan" leads to "Maps for every season", the wizard page that carries a
        // Read more button.
        StartApp.tap(AppStartTest.page(wizard, "Tap to plan").requireView().findViewById(R.id.knowledge_page_next_button));
        assertTrue(StartApp.idleUntil(() -> AppStartTest.page(wizard, "Maps for every season") != null));
        View readOn = AppStartTest.page(wizard, "Maps for every season").requireView().findViewById(R.id.knowledge_page_read_on_button);
        // The button must lie in the window before the finger taps it, or the tap would land
        // elsewhere.
        assertTrue(AppStartTest.shown(readOn));
        StartApp.tap(readOn);

        assertTrue(StartApp.idleUntil(() -> shown(activity) instanceof OoiDetailFragment));
        View page = shown(activity).requireView();
        // once loaded, the page shows no error state (its reload button), its title on the toolbar and above its text
        StartApp.idleUntil(() -> !page.findViewById(R.id.loading_state).isShown());
        assertFalse(page.findViewById(R.id.button_reload).isShown());
        assertEquals("Maps", String.valueOf(((Toolbar) page.findViewById(R.id.toolbar)).getTitle()));
        assertEquals(List.of("Maps"), OoiDetailJobsTest.texts(page.findViewById(R.id.ooi_title)));
        assertTrue(OoiDetailJobsTest.texts(page.findViewById(R.id.ooi_description)).contains("A summer map and a winter map, each with the ways of its season."));
    }

    /** A8: the drawer's legal item lists the portal pages; imprint opens in a web view, privacy in its settings page. */
    @Test
    public void legalPages() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.main_menu_portal_pages, 0);
        StartApp.idle();
        RecyclerView list = shown(activity).requireView().findViewById(R.id.recycler_view);
        assertTrue(shown(activity) instanceof GenericItemsFragment);
        // The portal pages list Imprint first; the privacy page is the second row, clicked further
        // down.
        assertEquals("Imprint", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());

        list.getChildAt(0).performClick();
        StartApp.idle();
        WebViewFragment imprint = (WebViewFragment) shown(activity);
        WebView webView = imprint.requireView().findViewById(R.id.web_view);
        // The loaded URL is passed as the message, so a failing check shows which page was loaded.
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().contains("/app-imprint.html"));

        activity.onBackPressed();
        StartApp.idle();
        // The list is looked up again after back, so the click goes to the rows of the view shown
        // now.
        list = shown(activity).requireView().findViewById(R.id.recycler_view);
        list.getChildAt(1).performClick();
        StartApp.idle();
        assertTrue(shown(activity) instanceof PrivacySettingsFragment);
        // the privacy page loads its portal page below its two labelled switches
        View privacy = shown(activity).requireView();
        WebView privacyView = privacy.findViewById(R.id.web_view);
        // String.valueOf turns a missing URL into "null", so the check fails on its assertion
        // instead of on a null dereference.
        assertTrue(String.valueOf(shadowOf(privacyView).getLastLoadedUrl()),
                String.valueOf(shadowOf(privacyView).getLastLoadedUrl()).contains("/app-privacy.html"));
        assertTrue(OoiDetailJobsTest.texts(privacy).containsAll(List.of("Send anonymous usage statistics", "Send error reports")));
    }

    /** A2 rests on it: a drawer page opened over a tab is dropped when another tab is picked, so back can't return to it. */
    @Test
    public void aTabSwitchDropsTheDrawerPage() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.main_menu_portal_pages, 0);
        StartApp.idle();
        // Opening a drawer page over a tab adds one entry to the activity's back stack.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.bottom_bar_discover);
        StartApp.idle();
        // Picking another tab empties the back stack, so back can no longer return to the drawer
        // page.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(shown(activity) instanceof DiscoverPageModuleFragment);
    }

    /**
     * Returns whatever fragment fills the main container, or null when it holds none.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /**
     * Searches only the dialog's direct child fragments and matches a page by its config name
     * against the HelpPage's value; a missing page throws an AssertionError naming it, so the test
     * fails there rather than on a null view.
     */
    private static KnowledgePageFragment page(Fragment dialog, HelpPage name) {
        for (Fragment fragment : dialog.getChildFragmentManager().getFragments()) {
            if (fragment instanceof KnowledgePageFragment && ((KnowledgePageFragment) fragment).getConfig().getName().equals(name.getValue())) {
                return (KnowledgePageFragment) fragment;
            }
        }
        throw new AssertionError("no page " + name);
    }
}
