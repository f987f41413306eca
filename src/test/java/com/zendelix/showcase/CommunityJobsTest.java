package com.zendelix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.FloatingLabelLayout;
import com.zendelix.framework.views.SelectionButton;
import com.zendelix.sdk.api.sync.CommunitySyncAdapter;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.framework.AccountUtils;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.livedata.UserProfileLiveData;
import com.zendelix.format.FormatterFactory;
import com.zendelix.showcase.community.auth.LoginDialogFragment;
import com.zendelix.showcase.community.auth.LoginEmailFragment;
import com.zendelix.showcase.community.mypage.MyPageAction;
import com.zendelix.showcase.framework.navigation.NavigationHelper;
import com.zendelix.showcase.modules.AccountWebFragment;
import com.zendelix.showcase.modules.AuthModules;
import com.zendelix.showcase.modules.ConditionEditFragment;
import com.zendelix.showcase.modules.EditBasketFragment;
import com.zendelix.showcase.modules.GeometryPickerModule;
import com.zendelix.showcase.modules.SocialGroupEditFragment;
import com.zendelix.showcase.modules.SocialGroupsFragment;
import com.zendelix.showcase.modules.OoiDetailFragment;
import com.zendelix.showcase.settings.PrivacyZonesPreferenceFragment;
import com.zendelix.showcase.settings.privatezones.EditPrivateZoneFragment;
import com.zendelix.showcase.settings.privatezones.PrivateZonesFragment;
import com.zendelix.showcase.map.MapFragment;
import com.mapbox.mapboxsdk.geometry.LatLng;
import androidx.recyclerview.widget.RecyclerView;
import com.zendelix.showcase.settings.SettingsFragment;
import com.zendelix.showcase.modules.MyPageModule;
import com.zendelix.showcase.ShareOoiDialog;
import com.zendelix.showcase.wear.WearListenerService;
import com.zendelix.showcase.wear.WearRequestsTest;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import org.robolectric.Robolectric;
import com.zendelix.showcase.modules.PendingActivationModuleFragment;
import com.zendelix.showcase.modules.PendingSyncElementsFragment;
import com.zendelix.showcase.content.details.EditImagesFragment;
import com.zendelix.showcase.content.details.MediaPickerFragment;
import com.zendelix.showcase.modules.UserProfileModule;
import com.zendelix.showcase.community.userprofile.views.UserProfileAboutMeDescriptionTextView;
import com.zendelix.showcase.modules.EditUserProfileFragment;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.sdk.api.sync.PoisRepository;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.BundleUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;


/** Community, membership, settings and splash jobs (H1, H2, H3, H4, H6, H8, I1, J1, J2), and the watch's start for a signed-in user (N1), from the app's start. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = StartApp.App.class)
public class CommunityJobsTest {

    private static final String USER = "ann@erzgebirge.example";
    private static final String PASSWORD = "community-test";

    @BeforeClass
    public static void standInWithATestAccount() throws Exception {
        // the stand-in's data with one more account whose password the test knows; StartApp starts it with the app
        Path data = StartApp.standInWithAccount("4002", USER, PASSWORD);
        // the account's profile (Jana's) with its account settings (no privacy zones yet), and her tour 1007 as her own
        Files.writeString(data.resolve("contents.json"), Files.readString(data.resolve("contents.json")).replace(
                "{\"id\": \"4002\", \"type\": \"user\",", "{\"id\": \"4002\", \"type\": \"user\", \"accountSettings\": {\"privateZones\": []},"
                        // and a privacy consent, not given
                        + " \"consentAttributes\": [{\"name\": \"privacy\", \"sections\": [{\"options\": [{\"settings\": [{\"key\": \"publicTracks\", \"title\": \"Public tracks\", \"value\": false}]}]}]}],")
                .replace("{\"id\": \"1007\", \"type\": \"tour\",", "{\"id\": \"1007\", \"type\": \"tour\", \"owner\": \"4002\","));
        // the account that still awaits activation (4003) takes the same password
        String hash = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256")
                .digest(PASSWORD.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        Files.writeString(data.resolve("users.json"), Files.readString(data.resolve("users.json"))
                .replace("62a2fed3d6e08c44835fce71f02210b1ddabfb066e39edf1e6c261988f824dd3", hash));
    }

    @AfterClass
    public static void standardStandIn() {
        StartApp.standardStandIn();
    }

    @Before
    public void newUserProfile() throws Exception {
        newRepositoryManagerAndUserProfile();
    }

    @After
    public void stopStandIn() {
        StartApp.server.stop();
        // the signed-in user's profile is a process singleton (UserProfileLiveData) bound to the RepositoryManager
        // of the app start that made it; a new process makes its own, so the next start doesn't keep this test's user
        StartApp.newSingletons(UserProfileLiveData.class.getName());
    }

    /**
     * A process singleton of the last app start can make the RepositoryManager anew for its own, older app during
     * this start; the sync then reads another app's session. This start's app makes its own, and its user profile.
     */
    static void newRepositoryManagerAndUserProfile() throws Exception {
        Field unique = RepositoryManager.class.getDeclaredField("unique");
        unique.setAccessible(true);
        unique.set(null, null);
        RepositoryManager.instance(RuntimeEnvironment.getApplication());
        StartApp.newSingletons(UserProfileLiveData.class.getName());
    }

    /** H1: the bottom bar's "Community" opens My page, which offers sign-in to a guest. */
    @Test
    public void communityOpensMyPage() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        MyPageModule myPage = openMyPage(activity);

        assertEquals(View.VISIBLE, myPage.requireView().findViewById(R.id.layout_logged_out).getVisibility());
        assertEquals(View.GONE, myPage.requireView().findViewById(R.id.layout_logged_in).getVisibility());
    }

    /** H2: e-mail login from My page, the community sync brings the user's profile, and sign-out ends it. */
    @Test
    public void logInAndOut() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        MyPageModule myPage = logIn(activity);
        syncCommunity(activity);
        View loggedIn = myPage.requireView().findViewById(R.id.layout_logged_in);
        View drawerLogin = activity.findViewById(R.id.btn_login);
        assertTrue(StartApp.idleUntil(() -> loggedIn.getVisibility() == View.VISIBLE && drawerLogin.getVisibility() == View.GONE));
        // H1: a signed-in user's My page shows its content below the toolbar
        assertTrue(StartApp.idleUntil(() -> loggedIn.getHeight() > 0 && OoiDetailJobsTest.texts(loggedIn).contains("Log out")));

        myPage.requireView().findViewById(R.id.my_page_logout).performClick();
        StartApp.idle();
        AlertDialogFragment question = find(myPage.getChildFragmentManager(), AlertDialogFragment.class);
        ((AlertDialog) question.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StartApp.idleUntil(() -> myPage.requireView().findViewById(R.id.layout_logged_out).getVisibility() == View.VISIBLE
                && drawerLogin.getVisibility() == View.VISIBLE));
    }

    /** H1, D5: My page shows its owner's latest tour (1007) and the ViewRanger banner; the tour's Share opens the share dialog. */
    @Test
    public void myPageSharesTheLatestTour() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        MyPageModule myPage = logIn(activity);
        syncCommunity(activity);
        View content = myPage.requireView().findViewById(R.id.content_container);
        assertTrue(StartApp.idleUntil(() -> content.isShown() && OoiDetailJobsTest.texts(content)
                .containsAll(List.of("Greifensteine mountain bike round", "Your ViewRanger routes"))));
        // the rows under "My collections" lie inside the page, each with a height
        android.view.ViewGroup page = (android.view.ViewGroup) ((android.view.ViewGroup) myPage.requireView().findViewById(R.id.layout_logged_in)).getChildAt(0);
        RecyclerView collections = page.findViewById(R.id.my_page_system_lists_container).findViewById(R.id.pager_list);
        assertTrue(StartApp.idleUntil(() -> collections.getChildCount() > 0));
        for (int i = 0; i < collections.getChildCount(); i++) {
            View row = collections.getChildAt(i);
            assertTrue(row.getHeight() > 0 && covers(page, row));
        }

        assertTrue(OoiDetailJobsTest.click(content, activity.getString(R.string.share)));
        assertTrue(StartApp.idleUntil(() -> find(activity.getSupportFragmentManager(), ShareOoiDialog.class) != null));
    }

    /** H3: the registration link opens My page with the registration web page on top. */
    @Test
    public void registrationLinkOpensTheRegistrationPage() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(Uri.parse("erzgebirge://community/registration"));

        assertTrue(top(activity) instanceof AuthModules);
    }

    /** H3: with a Google account signed in on the phone before, the login sheet's Google button signs in with that account. */
    @Test
    public void googleLoginTakesTheAccountSignedInBefore() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        // a phone online, whose network has internet access
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // the sign-in library's record of the last signed-in account (zbn in play-services-auth 20.7.0)
        zbn.zbc(activity).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, GoogleSignInAccount.zaa("g1", "google-id-token", USER,
                null, null, null, null, 4102444800L, "g1", new java.util.HashSet<>()));
        try {
            openMyPage(activity).requireView().findViewById(R.id.button_sign_in).performClick();
            StartApp.idle();
            StartApp.tap(find(activity.getSupportFragmentManager(), LoginDialogFragment.class).requireView().findViewById(R.id.button_login_with_google));
            assertTrue(StartApp.idleUntil(() -> top(activity) instanceof AuthModules
                    && top(activity).requireArguments().getString("url").contains("idToken=google-id-token")));
        } finally {
            zbn.zbc(activity).zbd();
        }
    }

    /** H3: signing in to an account that awaits activation opens the activation page, whose button sends the mail again. */
    @Test
    public void anAccountAwaitingActivationGetsItsMailAgain() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        LoginDialogFragment dialog = submitLogin(activity, openMyPage(activity), "new@erzgebirge.example");
        assertTrue(StartApp.idleUntil(() -> !dialog.isAdded() && top(activity) instanceof PendingActivationModuleFragment));
        TextView resend = top(activity).requireView().findViewById(R.id.button_resend_activation_email);
        assertEquals("Send the activation mail again", resend.getText().toString());
        StartApp.tap(resend);

        assertTrue(StartApp.idleUntil(() -> "The activation mail was sent again to new@erzgebirge.example."
                .equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(List.of("new@erzgebirge.example"), StartApp.server.activationMails());
    }

    /** H3: the login link opens My page with the login sheet on top. */
    @Test
    public void loginLinkShowsTheLoginSheet() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(Uri.parse("erzgebirge://community/login"));

        assertTrue(top(activity) instanceof MyPageModule);
        assertNotNull("the login sheet is shown", find(activity.getSupportFragmentManager(), LoginDialogFragment.class));
    }

    /**
     * H6: My page opens the user's social groups, whose "New group" creates one; after the sync the groups page lists it
     * under "Groups I manage" with its creator as its one member, and the page scrolls to show its row whole. There the
     * user joins another user's group with its Join; the group's member count opens its members, who include him, and
     * the "Invite" button opens the picker where a user is chosen and invited; the user leaves the group, and his groups
     * are his own one again.
     */
    @Test
    public void myPageOpensSocialGroups() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        MyPageModule myPage = logIn(activity);
        int requests = syncCommunity(activity); // the user's profile, by which the groups know him
        myPage.onAction(MyPageAction.OPEN_SOCIAL_GROUPS);
        StartApp.idle();
        assertTrue(top(activity) instanceof SocialGroupsFragment);

        StartApp.tap(top(activity).requireView().findViewById(R.id.toolbar).findViewById(R.id.item_create_social_group));
        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof SocialGroupEditFragment));
        ((android.widget.EditText) top(activity).requireView().findViewById(R.id.social_group_title_edit_text)).setText("Annaberg evening riders");
        StartApp.idle();
        // a finger picks Public by its word (which hides the switch of a private group's visibility), then its "Activities"
        // opens their picker over the form (scrolled to, as the form is longer than the window); back closes the picker only
        View editor = top(activity).requireView();
        TextView findable = editor.findViewById(R.id.visibility_switch);
        assertTrue(findable.isShown() && findable.getText().toString().equals("Others can find the group"));
        TextView open = MapJobsTest.find(editor, TextView.class, "Public");
        View activities = editor.findViewById(R.id.favorite_activities);
        for (View row : List.of(open, activities)) {
            for (int i = 0; i < 20 && !aboveBar(row, editor.findViewById(R.id.button_layout_bottom)); i++) {
                drag(activity.getWindow().getDecorView(), 300, 200);
            }
            StartApp.tap(row);
        }
        assertTrue(((Checkable) open).isChecked() && !findable.isShown());
        View picker = ((android.view.ViewGroup) editor.findViewById(R.id.fragment_container_sub_module)).getChildAt(0);
        assertTrue(picker.isShown() && covers(picker, activities));
        assertTrue(StartApp.idleUntil(() -> MapJobsTest.find(picker, TextView.class, "Cycling") != null));
        // a finger in the picker beside its rows, on the Preview button beneath it, changes nothing: the picker takes it
        StartApp.tap(editor.findViewById(R.id.button_right));
        assertTrue(top(activity) instanceof SocialGroupEditFragment && picker.isShown());
        // a finger opens Hiking, so that Cross-country skiing is the picker's lowest row, in the window's foot where the
        // Save bar lies: a finger there picks it and the editor stays open
        StartApp.tap(MapJobsTest.find(picker, TextView.class, "Hiking"));
        View skiing = listRow(picker, "Cross-country skiing");
        RecyclerView sports = (RecyclerView) skiing.getParent();
        for (int i = 0; i < sports.getChildCount(); i++) {
            assertTrue(sports.getChildAt(i).getY() <= skiing.getY());
        }
        View window = activity.getWindow().getDecorView();
        int foot = window.getHeight() - editor.findViewById(R.id.button_layout_bottom).getHeight();
        int[] at = new int[2];
        skiing.getLocationInWindow(at);
        assertTrue(at[1] < window.getHeight() && at[1] + skiing.getHeight() > foot);
        PlanningJobsTest.tap(window, at[0] + skiing.getWidth() / 2f, (Math.max(at[1], foot) + Math.min(at[1] + skiing.getHeight(), window.getHeight())) / 2f);
        assertTrue(top(activity) instanceof SocialGroupEditFragment && picker.isShown()
                && ((Checkable) listRow(picker, "Cross-country skiing").findViewById(R.id.compound_button)).isChecked());
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        StartApp.idle();
        assertTrue(top(activity) instanceof SocialGroupEditFragment && !picker.isShown());
        assertTrue(OoiDetailJobsTest.texts(activities).containsAll(List.of("Activities", "Cross-country skiing")));
        StartApp.tap(top(activity).requireView().findViewById(R.id.button_left));
        requests = StartApp.runRequestedSync(activity, requests);
        // the group stored at the stand-in is public and carries the activity
        com.zendelix.sdk.OAX oax = new com.zendelix.sdk.OAX(activity);
        List<String> ids = oax.communityX().synchronization().loadSocialGroupIds().sync().getData().getIds();
        assertTrue(oax.communityX().synchronization().loadSocialGroups(ids).sync().getData().stream().anyMatch(g -> g.getTitle().equals("Annaberg evening riders")
                && g.getGroupState() == com.zendelix.sdk.objects.ooi.GroupState.PUBLIC
                && g.getActivities().stream().anyMatch(a -> a.getTitle().equals("Cross-country skiing"))));

        // its creator manages it; the page scrolls under a finger until the group's row shows whole
        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof SocialGroupsFragment
                && OoiDetailJobsTest.texts(top(activity).requireView().findViewById(R.id.managed_groups_list_container)).contains("Annaberg evening riders")));
        View managed = top(activity).requireView().findViewById(R.id.managed_groups_list_container);
        assertTrue(OoiDetailJobsTest.texts(managed).containsAll(List.of("Groups I manage", "Annaberg evening riders", "1 member")));
        View created = listRow(managed, "Annaberg evening riders");
        dragUntilWhole(activity.getWindow().getDecorView(), created, 300, 200);

        assertTrue(OoiDetailJobsTest.click(top(activity).requireView().findViewById(R.id.recommended_groups_list_container), "Join"));
        requests = StartApp.runRequestedSync(activity, requests);
        OoiDetailFragment group = (OoiDetailFragment) top(activity);
        assertTrue(OoiDetailJobsTest.click(group.requireView(), "2 members"));
        // the members are its creator and the user who joined
        View members = top(activity).requireView();
        assertTrue(StartApp.idleUntil(() -> OoiDetailJobsTest.texts(members.findViewById(R.id.joined_members_list_container))
                .containsAll(List.of("Erzgebirge Tourism", "Jana Weber"))));
        View joined = listRow(members.findViewById(R.id.joined_members_list_container), "Jana Weber");
        dragUntilWhole(activity.getWindow().getDecorView(), joined, 300, 200);
        android.widget.TextView invite = members.findViewById(R.id.invite_participant_button);
        assertEquals("Invite", invite.getText().toString());
        StartApp.tap(invite);
        View users = top(activity).requireView();
        ((android.widget.EditText) users.findViewById(R.id.user_picker_search)).setText("Tobias");
        assertTrue(OoiDetailJobsTest.click(users.findViewById(R.id.user_picker_list), "Tobias Lang"));
        users.findViewById(R.id.user_picker_done).performClick();
        requests = StartApp.runRequestedSync(activity, requests);
        assertTrue(StartApp.idleUntil(() -> OoiDetailJobsTest.texts(top(activity).requireView().findViewById(R.id.invited_members_list_container)).contains("Tobias Lang")));

        // back on the groups page, the joined group's row under My groups shows its 2 members and Leave, which a finger taps
        activity.getOnBackPressedDispatcher().onBackPressed();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof SocialGroupsFragment && listRow(top(activity).requireView()
                .findViewById(R.id.my_groups_list_container), "Ridge walkers of the Ore Mountains") != null));
        View mine = listRow(top(activity).requireView().findViewById(R.id.my_groups_list_container), "Ridge walkers of the Ore Mountains");
        android.widget.TextView leave = mine.findViewById(R.id.join_button);
        dragUntilWhole(activity.getWindow().getDecorView(), leave, 300, 200);
        assertTrue(OoiDetailJobsTest.texts(mine).containsAll(List.of("2 members", "Leave")));
        StartApp.tap(leave);
        StartApp.runRequestedSync(activity, requests);
        // the user's groups are his own one (which, as its admin, he can't leave), and the group he left counts 1 member again
        assertTrue(StartApp.idleUntil(() -> groupTitles(top(activity), "my_groups_fragment").isEmpty()
                && groupTitles(top(activity), "managed_fragment").equals(List.of("Annaberg evening riders"))
                && !OoiDetailJobsTest.texts(top(activity).requireView().findViewById(R.id.managed_groups_list_container)).contains("Leave")
                && listRow(top(activity).requireView().findViewById(R.id.recommended_groups_list_container), "Ridge walkers of the Ore Mountains") != null
                && OoiDetailJobsTest.texts(listRow(top(activity).requireView().findViewById(R.id.recommended_groups_list_container),
                        "Ridge walkers of the Ore Mountains")).contains("1 member")));
    }

    /** H6: a group's members page stops taking the sync's broadcasts once back has closed it. */
    @Test
    public void closedMembersPageLetsGoOfTheMembers() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        MyPageModule myPage = logIn(activity);
        int requests = syncCommunity(activity);
        myPage.onAction(MyPageAction.OPEN_SOCIAL_GROUPS);
        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof SocialGroupsFragment));
        assertTrue(OoiDetailJobsTest.click(top(activity).requireView().findViewById(R.id.recommended_groups_list_container), "Join"));
        StartApp.runRequestedSync(activity, requests);
        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof OoiDetailFragment));
        assertTrue(OoiDetailJobsTest.click(top(activity).requireView(), "2 members"));
        assertTrue(StartApp.idleUntil(() -> reachedLiveData(activity, "SocialGroupParticipantsLiveData").size() == 1));

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof OoiDetailFragment));
        assertEquals(List.of(), reachedLiveData(activity, "SocialGroupParticipantsLiveData"));
    }

    /** The titles of the groups in the groups page's section of the given tag (none while it has no list). */
    private static List<String> groupTitles(Fragment page, String tag) {
        Fragment section = page.getChildFragmentManager().findFragmentByTag(tag);
        SnippetListFragment list = section != null ? find(section.getChildFragmentManager(), SnippetListFragment.class) : null;
        return list != null ? list.getItems().stream().map(g -> g.getTitle()).toList() : List.of("-");
    }

    /** The row of a list (in the view) that shows the text, or null. */
    private static View listRow(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            while (view != null && !(view.getParent() instanceof RecyclerView)) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View row = listRow(((android.view.ViewGroup) view).getChildAt(i), text);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    /** Whether no part of the view is cut off by its lists, its page or the window. */
    private static boolean wholeInWindow(View view) {
        android.graphics.Rect shown = new android.graphics.Rect();
        return view.isShown() && view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth() && shown.height() == view.getHeight();
    }

    /** A finger drags the window from y to y until the view shows whole. */
    static void dragUntilWhole(View window, View view, float fromY, float toY) {
        for (int i = 0; i < 20 && !wholeInWindow(view); i++) {
            drag(window, fromY, toY);
        }
        assertTrue(wholeInWindow(view));
    }

    /** Whether the view shows whole in the window above the bar (which lies over the form's foot). */
    private static boolean aboveBar(View view, View bar) {
        int[] at = new int[2];
        int[] barAt = new int[2];
        view.getLocationInWindow(at);
        bar.getLocationInWindow(barAt);
        return wholeInWindow(view) && at[1] + view.getHeight() <= barAt[1];
    }

    /** Whether the view lies over the whole of the other one in the window. */
    static boolean covers(View view, View other) {
        int[] at = new int[2];
        int[] otherAt = new int[2];
        view.getLocationInWindow(at);
        other.getLocationInWindow(otherAt);
        return at[0] <= otherAt[0] && at[1] <= otherAt[1] && at[0] + view.getWidth() >= otherAt[0] + other.getWidth()
                && at[1] + view.getHeight() >= otherAt[1] + other.getHeight();
    }

    /** A finger's slow drag up the window from y to y (it stops before it lifts, so nothing flings on). */
    private static void drag(View window, float fromY, float toY) {
        long now = android.os.SystemClock.uptimeMillis();
        float x = window.getWidth() / 2f;
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 20 * i, android.view.MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 1000, android.view.MotionEvent.ACTION_MOVE, x, toY, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 1000, android.view.MotionEvent.ACTION_UP, x, toY, 0));
        StartApp.idle();
    }

    /** H8: the "+" menu's POI item (as the lists' create menu hands it on) starts a new POI at its point picker. */
    @Test
    public void createMenuOpensThePoiEditor() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        MyPageModule myPage = logIn(activity);
        Toolbar toolbar = new Toolbar(activity);
        toolbar.inflateMenu(R.menu.create_poi_menu);
        assertTrue(NavigationHelper.onCreateItemSelected(myPage, toolbar.getMenu().findItem(R.id.item_create_poi)));
        StartApp.idle();

        // a new POI starts with the map point picker
        assertTrue(String.valueOf(top(activity)), top(activity) instanceof GeometryPickerModule);
    }

    /** H8: a point picker that showed an object's details no longer takes broadcasts for it once it is cleared. */
    @Test
    public void clearedPickerLetsGoOfItsLoaders() throws Exception {
        androidx.lifecycle.ViewModelStore store = new androidx.lifecycle.ViewModelStore();
        com.zendelix.showcase.viewmodel.PickerViewModel picker = new androidx.lifecycle.ViewModelProvider(store,
                androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.getInstance(RuntimeEnvironment.getApplication()))
                .get(com.zendelix.showcase.viewmodel.PickerViewModel.class);
        Object detail = picker.loadDetail("1007", com.zendelix.sdk.objects.ooi.snippet.OoiType.TOUR, null);
        assertTrue(reachedLiveData(RuntimeEnvironment.getApplication(), "").contains(detail));

        store.clear();
        assertFalse(reachedLiveData(RuntimeEnvironment.getApplication(), "").contains(detail));
    }

    /** H8: in the condition editor, a picture the media picker hands over from the gallery joins the media row. */
    @Test
    public void editorAddsAPictureFromTheGallery() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        MyPageModule myPage = logIn(activity);
        syncCommunity(activity);
        java.io.File picture = new java.io.File(activity.getCacheDir(), "bench.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picture);
        Toolbar toolbar = new Toolbar(activity);
        toolbar.inflateMenu(R.menu.create_condition_menu);
        assertTrue(NavigationHelper.onCreateItemSelected(myPage, toolbar.getMenu().findItem(R.id.item_create_condition)));
        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof ConditionEditFragment && top(activity).requireView().findViewById(R.id.content_container).isShown()));
        EditImagesFragment media = find(top(activity).getChildFragmentManager(), EditImagesFragment.class);
        View noImages = media.requireView().findViewById(R.id.text_empty_hint);
        assertEquals(View.VISIBLE, noImages.getVisibility());

        media.onUriChosen(MediaPickerFragment.newInstance(true), Uri.fromFile(picture), null);
        // the row holds the picture: its "no images" hint goes
        assertTrue(StartApp.idleUntil(() -> noImages.getVisibility() == View.GONE));
    }

    /** H8: the "+" menu's image item takes a picture from the gallery; the community sync uploads it to the user's images. */
    @Test
    public void createMenuUploadsAnImage() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        MyPageModule myPage = logIn(activity);
        syncCommunity(activity);
        java.io.File picture = new java.io.File(activity.getCacheDir(), "bench.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picture);
        int requests = StartApp.syncRequests(activity);
        Toolbar toolbar = new Toolbar(activity);
        toolbar.inflateMenu(R.menu.create_image_menu);
        assertTrue(NavigationHelper.onCreateItemSelected(myPage, toolbar.getMenu().findItem(R.id.item_create_image)));
        StartApp.idle();

        // without a camera the gallery opens at once; the user picks the picture there
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) asked.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        StartApp.runRequestedSync(activity, requests);

        // the stand-in holds the picked picture as it was; My page's media teaser shows the user's image
        assertTrue(StartApp.idleUntil(() -> StartApp.server.uploadedImages().size() == 1));
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(picture.toPath()), StartApp.server.uploadedImages().values().iterator().next()));
        Fragment media = top(activity).getChildFragmentManager().findFragmentByTag("media_gallery_teaser");
        assertTrue(StartApp.idleUntil(() -> find(media.getChildFragmentManager(), SnippetListFragment.class) != null
                && find(media.getChildFragmentManager(), SnippetListFragment.class).getItems().size() == 1));
    }

    /**
     * H8: the "+" menu's condition item opens its editor; with a title, a text and a point picked on the map, Save
     * stores it, the community sync sends it, and My page's current conditions list it.
     */
    @Test
    public void createMenuSavesACondition() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        MyPageModule myPage = logIn(activity);
        syncCommunity(activity);
        int requests = StartApp.syncRequests(activity);
        Toolbar toolbar = new Toolbar(activity);
        toolbar.inflateMenu(R.menu.create_condition_menu);
        assertTrue(NavigationHelper.onCreateItemSelected(myPage, toolbar.getMenu().findItem(R.id.item_create_condition)));
        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof ConditionEditFragment && top(activity).requireView().findViewById(R.id.content_container).isShown()));
        Fragment editor = top(activity);
        ((FloatingLabelLayout) editor.requireView().findViewById(R.id.edit_title)).getEditText().setText("Storm damage");
        ((android.widget.EditText) editor.requireView().findViewById(R.id.edit_text_condition)).setText("Trail closed after the storm");
        editor.requireView().findViewById(R.id.static_map_button_edit).performClick();
        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof GeometryPickerModule));
        GeometryPickerModule picker = (GeometryPickerModule) top(activity);
        picker.onMapTapped((MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment), new LatLng(50.648, 13.453));
        // with a point set, the picker's Save shows at its foot
        StartApp.idle();
        // the picker's Save, a button that reads its word, takes a finger's tap
        TextView pickerSave = picker.requireView().findViewById(R.id.button_save);
        assertEquals("Save", pickerSave.getText().toString());
        StartApp.tap(pickerSave);
        assertTrue(StartApp.idleUntil(() -> top(activity) == editor && editor.getView() != null));
        View save = editor.requireView().findViewById(R.id.button_left);
        assertTrue(save.isEnabled());
        save.performClick();
        StartApp.runRequestedSync(activity, requests);

        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof MyPageModule));
        ((MyPageModule) top(activity)).onAction(MyPageAction.OPEN_CONDITIONS);
        assertTrue(StartApp.idleUntil(() -> find(top(activity).getChildFragmentManager(), SnippetListFragment.class) != null
                && find(top(activity).getChildFragmentManager(), SnippetListFragment.class).getItems().stream().anyMatch(c -> "Storm damage".equals(c.getTitle()))));
    }

    /**
     * I1: the project sells Pro: a signed-in free user sees the drawer's Pro button, and one who wants to create a list
     * gets the lists' Pro help page, not the editor.
     */
    @Test
    public void aFreeUserIsGatedFromCreatingLists() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        MyPageModule myPage = logIn(activity);
        syncCommunity(activity);
        assertTrue(StartApp.idleUntil(() -> activity.findViewById(R.id.btn_layout_start_pro_membership).getVisibility() == View.VISIBLE));
        myPage.requireView().findViewById(R.id.button_create_list).performClick();
        StartApp.idle();

        assertTrue(StartApp.idleUntil(() -> StartApp.showsHelpPage(activity.getSupportFragmentManager(), "Your own lists")));
        assertNull(find(activity.getSupportFragmentManager(), EditBasketFragment.class));
    }

    /** J1: units chosen in the settings screen (drawer) change how the app writes lengths. */
    @Test
    public void unitsSettingChangesShownLengths() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        com.google.android.material.navigation.NavigationView drawer = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.main_menu_settings));
        StartApp.idle();
        SettingsFragment settings = find(activity.getSupportFragmentManager(), SettingsFragment.class);
        ListPreference units = settings.findPreference(activity.getString(R.string.preference_key_app_general_distance_unit_system));
        if (units.callChangeListener("IMPERIAL")) {
            units.setValue("IMPERIAL");
        }
        assertEquals("Imperial", units.getSummary().toString());

        String length = FormatterFactory.fromContext(activity).createDistanceFormatter().formatLongDistance(5000.0);
        assertTrue(length, length.contains("mi"));
    }

    /**
     * J2: a signed-in user's privacy settings (settings, Privacy) show the consent, whose switch takes a tap, and the privacy
     * zones section, whose button opens the zones page, where a zone is added.
     */
    @Test
    public void privacySettingsShowThePrivacyZones() throws Exception {
        SettingsFragment settings = signedInSettings();
        settings.findPreference(settings.getString(R.string.preference_key_app_privacy_screen)).performClick();

        FragmentManager fragments = settings.requireActivity().getSupportFragmentManager();
        String zones = "Defined zones: 0";
        assertTrue(StartApp.idleUntil(() -> find(fragments, PrivacyZonesPreferenceFragment.class) != null
                && titles(find(fragments, PrivacyZonesPreferenceFragment.class).getPreferenceScreen()).contains(zones)));
        // a tap on the consent's own switch (its row takes none) gives the consent
        View list = find(fragments, PrivacyZonesPreferenceFragment.class).getListView();
        StartApp.tap(list.findViewById(android.R.id.switch_widget));
        assertTrue(((Checkable) list.findViewById(android.R.id.switch_widget)).isChecked());

        // "show privacy zones" opens the privacy zones page, which starts the first zone at the point picker
        assertTrue(StartApp.idleUntil(() -> list.findViewById(R.id.preference_button) != null && list.findViewById(R.id.preference_button).isEnabled()));
        assertEquals("Show privacy zones", ((TextView) list.findViewById(R.id.preference_button)).getText().toString());
        list.findViewById(R.id.preference_button).performClick();
        MainActivity activity = (MainActivity) settings.requireActivity();
        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof GeometryPickerModule));
        GeometryPickerModule picker = (GeometryPickerModule) top(activity);
        // the map reports the tapped point, then the picker's save hands it to the zone's editor, whose save adds it
        picker.onMapTapped((MapFragment) fragments.findFragmentById(R.id.map_fragment), new LatLng(50.648, 13.453));
        picker.requireView().findViewById(R.id.button_save).performClick();
        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof EditPrivateZoneFragment));
        top(activity).requireView().findViewById(R.id.button_right).performClick();
        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof PrivateZonesFragment
                && ((RecyclerView) top(activity).requireView().findViewById(com.zendelix.skyline.R.id.recycler_view)).getAdapter().getItemCount() == 1));
    }

    /** H4: the ViewRanger app's merge link (its scheme, app scheme + "vr") opens the merge page for its token; the page's "later" link closes it. */
    @Test
    public void viewRangerMergeLinkOpensTheMergePage() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(Uri.parse("erzgebirgevr://viewranger/merge?token=vr-42"));

        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof AccountWebFragment));
        String url = top(activity).requireArguments().getString("url");
        assertTrue(url, url.contains("/app-viewranger.html?") && url.contains("&navigation=false&vrToken=vr-42&"));
        WebView page = top(activity).requireView().findViewById(R.id.web_view);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "erzgebirge://viewranger/merge/later"));
        assertTrue(StartApp.idleUntil(() -> !(top(activity) instanceof AccountWebFragment)));
    }

    /** H4: with the ViewRanger app installed, the login sheet's ViewRanger button asks it for a token and opens the merge page with it. */
    @Test
    public void viewRangerButtonOpensTheMergePage() throws Exception {
        ComponentName viewRanger = new ComponentName("com.augmentra.viewranger.android", "com.augmentra.viewranger.android.TokenActivity");
        IntentFilter tokenRequest = new IntentFilter("com.augmentra.viewranger.android.OA_TOKEN_REQUEST_INTENT_ACTION");
        tokenRequest.addCategory(Intent.CATEGORY_DEFAULT);
        tokenRequest.addDataScheme("viewrangeroa");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(viewRanger);
        packages.addIntentFilterForActivity(viewRanger, tokenRequest);
        MainActivity activity = (MainActivity) StartApp.launch(null);
        openMyPage(activity).requireView().findViewById(R.id.button_sign_in).performClick();
        StartApp.idle();
        find(activity.getSupportFragmentManager(), LoginDialogFragment.class).requireView().findViewById(R.id.button_vr_activate).performClick();

        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("viewrangeroa://token", asked.getDataString());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("token", "vr-7"));
        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof AccountWebFragment
                && top(activity).requireArguments().getString("url").contains("vrToken=vr-7")));
    }

    /** H5: a user link opens that user's profile, titled with the user's name, with the user's "about me". */
    @Test
    public void userLinkShowsTheProfile() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(Uri.parse("erzgebirge://user/4002"));

        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof UserProfileModule && "Jana Weber".equals(String.valueOf(
                ((Toolbar) top(activity).requireView().findViewById(R.id.toolbar)).getTitle()))));
        // the profile's sections are bound: Jana's "about me" from the stand-in's data
        android.view.ViewGroup sections = top(activity).requireView().findViewById(R.id.content_container);
        assertTrue(StartApp.idleUntil(() -> java.util.stream.IntStream.range(0, sections.getChildCount()).mapToObj(sections::getChildAt)
                .anyMatch(v -> v instanceof UserProfileAboutMeDescriptionTextView && v.isShown()
                        && "Mountain biker from Annaberg.".equals(String.valueOf(((UserProfileAboutMeDescriptionTextView) v).getText())))));
    }

    /** H5: the signed-in user's profile link on My page opens the own profile, which offers its editor, its fields and rows titled. */
    @Test
    public void ownProfileOffersEdit() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        MyPageModule myPage = logIn(activity);
        syncCommunity(activity);
        View link = myPage.requireView().findViewById(R.id.user_public_profile_link);
        assertTrue(StartApp.idleUntil(() -> link.getVisibility() == View.VISIBLE));
        link.performClick();
        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof UserProfileModule
                && top(activity).requireView().findViewById(R.id.fab_edit).isShown()));

        top(activity).requireView().findViewById(R.id.fab_edit).performClick();
        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof EditUserProfileFragment));
        // the editor's fields read their hints and its rows their titles
        View editor = top(activity).requireView();
        assertEquals("First name", String.valueOf(((FloatingLabelLayout) editor.findViewById(R.id.first_name)).getHint()));
        assertEquals("About me", String.valueOf(((TextView) editor.findViewById(R.id.about_me)).getHint()));
        assertEquals("Date of birth", ((SelectionButton) editor.findViewById(R.id.date_of_birth)).getTitleText());
        assertEquals("Favorite places", ((SelectionButton) editor.findViewById(R.id.favorite_places)).getTitleText());
    }

    /** N1: the watch's "start", refused to a guest, begins a recording once the user has signed in and the community sync ran. */
    @Test
    @Config(shadows = WearRequestsTest.ShadowWearable.class)
    public void signedInUserStartsARecordingFromTheWatch() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        WearListenerService listener = Robolectric.buildService(WearListenerService.class).create().get();
        // the watch app asks for the recorder's model when it opens, then the user taps start
        watch(listener, "/send_model_track_recorder", "");
        watch(listener, "/trackcontroller", "start");
        assertEquals("LOGIN_REQUIRED", watchAnswer("/trackcontroller"));

        logIn(activity);
        syncCommunity(activity);
        WearRequestsTest.ShadowWearable.sent.clear();
        watch(listener, "/trackcontroller", "start");

        assertEquals("OK", watchAnswer("/trackcontroller"));
        android.app.NotificationManager notifications = activity.getSystemService(android.app.NotificationManager.class);
        assertTrue(StartApp.idleUntil(() -> shadowOf(notifications).getNotification(10) != null));
        assertEquals(activity.getString(R.string.notification_channel_tracking),
                shadowOf(shadowOf(notifications).getNotification(10)).getContentText().toString());
    }

    private static void watch(WearListenerService listener, String path, String text) {
        listener.onMessageReceived(new MessageEvent() {
            public int getRequestId() { return 0; }
            public String getPath() { return path; }
            public byte[] getData() { return text.getBytes(java.nio.charset.StandardCharsets.UTF_8); }
            public String getSourceNodeId() { return "watch"; }
        });
        StartApp.idle();
    }

    /** The phone's first answer to the watch on the path. */
    private static String watchAnswer(String path) {
        assertTrue(StartApp.idleUntil(() -> WearRequestsTest.ShadowWearable.sent.stream().anyMatch(s -> s[1].equals(path))));
        return WearRequestsTest.ShadowWearable.sent.stream().filter(s -> s[1].equals(path)).findFirst().get()[2];
    }

    /** H9: a POI saved but not yet uploaded is listed as pending; the sync button's sync uploads it, and the list opened again no longer shows it. */
    @Test
    public void pendingSyncListsAnUnsyncedPoi() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        MyPageModule myPage = logIn(activity);
        RepositoryManager manager = RepositoryManager.instance(activity);
        android.os.Bundle args = new android.os.Bundle();
        args.putString(PoisRepository.ARG_TITLE, "Bench with a view");
        BundleUtils.put(args, PoisRepository.ARG_LOCATION, ApiLocation.create(new double[]{13.05, 50.51}));
        manager.getPois().create(manager.getPois().newItem(args)).sync();
        // as the snackbar's "View" action on My page opens it
        myPage.getHostCallbacks().showFragment(PendingSyncElementsFragment.createInstance(), null);

        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof PendingSyncElementsFragment
                && find(top(activity).getChildFragmentManager(), SnippetListFragment.class) != null
                && find(top(activity).getChildFragmentManager(), SnippetListFragment.class).getItems().stream()
                .anyMatch(poi -> "Bench with a view".equals(poi.getTitle()))));
        int requests = StartApp.syncRequests(activity);
        top(activity).requireView().findViewById(R.id.button_synchronize).performClick();
        StartApp.runRequestedSync(activity, requests);
        activity.getSupportFragmentManager().popBackStack();
        myPage.getHostCallbacks().showFragment(PendingSyncElementsFragment.createInstance(), null);

        String never = activity.getString(R.string.never);
        assertTrue(StartApp.idleUntil(() -> top(activity) instanceof PendingSyncElementsFragment
                && find(top(activity).getChildFragmentManager(), SnippetListFragment.class) != null
                && find(top(activity).getChildFragmentManager(), SnippetListFragment.class).getItems().isEmpty()
                && !((android.widget.TextView) top(activity).requireView().findViewById(R.id.text_last_updated)).getText().toString().contains(never)));
    }

    // region helpers

    /** The settings screen (drawer) of a signed-in user whose profile the community sync brought. */
    private static SettingsFragment signedInSettings() throws Exception {
        MainActivity activity = (MainActivity) StartApp.launch(null);
        logIn(activity);
        syncCommunity(activity);
        com.google.android.material.navigation.NavigationView drawer = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.main_menu_settings));
        assertTrue(StartApp.idleUntil(() -> find(activity.getSupportFragmentManager(), SettingsFragment.class) != null
                && find(activity.getSupportFragmentManager(), SettingsFragment.class)
                .findPreference(activity.getString(R.string.preference_key_account_sign_out)).isVisible()));
        return find(activity.getSupportFragmentManager(), SettingsFragment.class);
    }

    /** The titles of a preference group's preferences, depth first. */
    private static List<String> titles(PreferenceGroup group) {
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; group != null && i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference.getTitle() != null) {
                titles.add(preference.getTitle().toString());
            }
            if (preference instanceof PreferenceGroup) {
                titles.addAll(titles((PreferenceGroup) preference));
            }
        }
        return titles;
    }

    private static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    private static MyPageModule openMyPage(MainActivity activity) {
        activity.findViewById(R.id.bottom_bar_community).performClick();
        StartApp.idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertNotNull("My page is shown", shown);
        return (MyPageModule) shown;
    }

    /**
     * Runs the community sync the app asked for, as the system would: the app's sync adapter for the app's
     * account on a thread of its own. Returns the number of sync requests so far.
     */
    static int syncCommunity(MainActivity activity) {
        Account account = AccountUtils.createOrGetAccount(activity);
        String authority = activity.getString(R.string.sync_authority_community);
        assertTrue(StartApp.idleUntil(() -> StartApp.syncRequests(activity) > 0));
        Thread sync = new Thread(() -> new CommunitySyncAdapter(activity.getApplicationContext(), true).onPerformSync(account,
                ShadowContentResolver.getStatus(account, authority).syncExtras, authority, null, new SyncResult()));
        sync.start();
        assertTrue(StartApp.idleUntil(() -> !sync.isAlive()));
        return StartApp.syncRequests(activity);
    }

    /** Logs in from My page with the e-mail form. */
    private static MyPageModule logIn(MainActivity activity) {
        MyPageModule myPage = openMyPage(activity);
        LoginDialogFragment dialog = submitLogin(activity, myPage, USER);
        // after the login the sheet closes and My page is opened anew
        assertTrue(StartApp.idleUntil(() -> !dialog.isAdded() && top(activity) != myPage));
        return (MyPageModule) top(activity);
    }

    /** Sends My page's e-mail login form for the user (with the test's password); returns the login sheet. */
    private static LoginDialogFragment submitLogin(MainActivity activity, MyPageModule myPage, String user) {
        myPage.requireView().findViewById(R.id.button_sign_in).performClick();
        StartApp.idle();
        LoginDialogFragment dialog = find(activity.getSupportFragmentManager(), LoginDialogFragment.class);
        assertNotNull("the login sheet is shown", dialog);
        dialog.requireView().findViewById(R.id.button_login_with_email).performClick();
        StartApp.idle();
        View form = find(dialog.getChildFragmentManager(), LoginEmailFragment.class).requireView();
        ((FloatingLabelLayout) form.findViewById(R.id.edit_text_email)).getEditText().setText(user);
        ((FloatingLabelLayout) form.findViewById(R.id.edit_text_password)).getEditText().setText(PASSWORD);
        form.findViewById(R.id.button_login).performClick();
        return dialog;
    }

    /** The live data (of a class named with the text) that the app's local broadcasts still reach. */
    private static List<Object> reachedLiveData(android.content.Context context, String named) {
        List<Object> reached = new java.util.ArrayList<>();
        try {
            Field receivers = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mReceivers");
            Field liveData = com.zendelix.showcase.livedata.LiveDataChangeReceiver.class.getDeclaredField("liveData");
            receivers.setAccessible(true);
            liveData.setAccessible(true);
            for (Object receiver : ((java.util.Map<?, ?>) receivers.get(androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context))).keySet()) {
                if (receiver instanceof com.zendelix.showcase.livedata.LiveDataChangeReceiver && liveData.get(receiver).getClass().getName().contains(named)) {
                    reached.add(liveData.get(receiver));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return reached;
    }

    /** The first fragment of the class in the manager or its children. */
    static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T child = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    // endregion
}
