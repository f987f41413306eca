package com.zendelix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.community.mypage.MyPageAction;
import com.zendelix.showcase.livedata.UserProfileLiveData;
import com.zendelix.showcase.modules.MyPageModule;
import com.zendelix.showcase.modules.WebPageFragment;
import com.zendelix.showcase.settings.MembershipModuleFragment;
import com.zendelix.showcase.settings.SettingsFragment;
import com.zendelix.showcase.settings.ConnectedAccountsFragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

/** Account jobs of a signed-in Pro member with a connected account: connected accounts (J3), membership management (I2). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = StartApp.App.class)
public class AccountJobsTest {

    private static final String USER = "ann@erzgebirge.example";
    private static final String PASSWORD = "community-test";

    /** Jana's account (4002), a Pro member by a Play subscription, with one account she can connect. */
    @BeforeClass
    public static void proMemberWithAConnectedAccount() throws Exception {
        Path contents = StartApp.standInWithAccount("4002", USER, PASSWORD).resolve("contents.json");
        Files.writeString(contents, Files.readString(contents).replace("{\"id\": \"4002\", \"type\": \"user\",",
                "{\"id\": \"4002\", \"type\": \"user\", \"membership\": {\"isProUser\": true, \"subscriptions\": [{\"orderId\": \"GPA.1\", \"payedContentId\": \"2016\","
                        + " \"payedContentTitle\": \"Pro\", \"paymentDate\": \"2026-01-01T00:00:00Z\", \"nextBillingDate\": \"2027-01-01T00:00:00Z\","
                        + " \"buyPlace\": \"Google Play\", \"status\": \"active\", \"platform\": \"googlePlayBilling\"}]}, \"connectedAccounts\": [{\"id\": \"9001\","
                        + " \"title\": \"Garmin Connect\", \"primaryImage\": {\"id\": \"5022\"}, \"buttonUrl\": \"https://connect.example/link\"}],"));
    }

    @AfterClass
    public static void standardStandIn() {
        StartApp.standardStandIn();
    }

    /** This start's own RepositoryManager and user profile, as in CommunityJobsTest (a new process has its own). */
    @Before
    public void newUserProfile() throws Exception {
        CommunityJobsTest.newRepositoryManagerAndUserProfile();
    }

    @After
    public void stopStandIn() {
        StartApp.server.stop();
        StartApp.newSingletons(UserProfileLiveData.class.getName());
    }

    /** J3: a signed-in user's settings show "Connected accounts"; its page lists the user's accounts and connects one on the web. */
    @Test
    public void settingsOpenConnectedAccounts() throws Exception {
        MainActivity activity = signedIn();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.main_menu_settings));
        String key = activity.getString(R.string.preference_key_account_connected_accounts);
        assertTrue(StartApp.idleUntil(() -> find(activity, SettingsFragment.class) != null
                && find(activity, SettingsFragment.class).findPreference(key).isVisible()));
        find(activity, SettingsFragment.class).findPreference(key).performClick();
        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof com.zendelix.showcase.modules.ConnectedAccountsFragment && find(activity, ConnectedAccountsFragment.class) != null
                && "Garmin Connect".equals(String.valueOf(find(activity, ConnectedAccountsFragment.class).getPreferenceScreen().getPreference(0).getTitle()))));

        // the account's connect button (the row below its title) opens its connect page, signed with the user's session
        ConnectedAccountsFragment page = find(activity, ConnectedAccountsFragment.class);
        assertTrue(StartApp.idleUntil(() -> page.getListView().getLayoutManager().findViewByPosition(1) != null));
        page.getListView().getLayoutManager().findViewByPosition(1).findViewById(R.id.preference_button).performClick();
        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof WebPageFragment));
        assertTrue(top(activity).requireArguments().getString("url").startsWith("https://connect.example/link?token="));

        // the page leads on to the app's portal, which gets the session; another region's portal (another host) does not
        WebView web = top(activity).requireView().findViewById(R.id.web_view);
        String portal = "https://" + new OAX(activity).getConfiguration().getApiServer().getValue() + "/alpportal/de/mypage.html";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, portal));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(portal + "?token="));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.other-region.example/alpportal/de/mypage.html");
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(portal + "?token="));
    }

    /** I2: a Pro member's membership page (My page) hands the Play subscriptions page to the browser to manage the subscription. */
    @Test
    public void membershipManagementOpensPlaySubscriptions() throws Exception {
        MainActivity activity = signedIn();
        activity.findViewById(R.id.bottom_bar_community).performClick();
        StartApp.idle();
        ((MyPageModule) top(activity)).onAction(MyPageAction.OPEN_MEMBERSHIP_PAGE);
        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof MembershipModuleFragment
                && top(activity).requireView().findViewById(R.id.membership_module_edit_button).isShown()));
        top(activity).requireView().findViewById(R.id.membership_module_edit_button).performClick();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions", browser.getDataString());
    }

    /** Signs in (the app's community API), starts the app and runs the community sync it asks for, as the system would. */
    private static MainActivity signedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(new OAX(app).communityX().user().login(USER, PASSWORD).sync().isSuccess());
        MainActivity activity = (MainActivity) StartApp.launch(null);
        RepositoryManager.instance(app).requestSync(Repository.Type.USER_PROFILE);
        CommunityJobsTest.syncCommunity(activity);
        return activity;
    }

    private static <T extends Fragment> T find(MainActivity activity, Class<T> type) {
        return CommunityJobsTest.find(activity.getSupportFragmentManager(), type);
    }

    private static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }
}
