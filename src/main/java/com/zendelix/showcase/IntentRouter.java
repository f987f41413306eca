/*
 * Turns incoming intents into screen changes through the host callbacks given at construction.
 * handleIntent reads the action, strips it from the live intent and hands a copy to the matching
 * branch. View intents go to handleViewIntent, which matches the URI's scheme and host against
 * string resources and feature flags to pick a fragment, dialog or deferred task. Several targets
 * are reached through small private methods posted to a Handler; each looks up the host's current
 * module fragment and does nothing when there is none. handleClickAction wraps a click_action
 * extra as a view intent and feeds it through the same path.
 */
package com.zendelix.showcase;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.showcase.buddybeacon.BuddyBeaconUtils;
import com.zendelix.showcase.community.ProLandingBottomSheet;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.ResourceUtils;
import com.zendelix.showcase.framework.navigation.NavigationHelper;
import com.zendelix.showcase.membership.MembershipGate;
import com.zendelix.showcase.modules.AccountWebFragment;
import com.zendelix.showcase.modules.AuthModules;
import com.zendelix.showcase.modules.ChallengesRecommendedModule;
import com.zendelix.showcase.modules.DiscoverPageModuleFragment;
import com.zendelix.showcase.modules.ListModuleBuilder;
import com.zendelix.showcase.modules.MapListModuleFragment;
import com.zendelix.showcase.modules.MyChallengesFragment;
import com.zendelix.showcase.modules.MyPageModule;
import com.zendelix.showcase.modules.OfflineModule;
import com.zendelix.showcase.modules.OnboardingFragment;
import com.zendelix.showcase.modules.OoiDetailFragment;
import com.zendelix.showcase.modules.PasswordResetFragment2;
import com.zendelix.showcase.modules.TrackRecorderModuleFragment;
import com.zendelix.showcase.modules.UserProfileModule;
import com.zendelix.showcase.offline.DownloadDialogFragment;
import com.zendelix.showcase.offline.OfflineMapDownloadTask;

import java.util.Arrays;

import kotlin.Unit;

public class IntentRouter {
    /**
     * Target for navigation requests; the router keeps no other instance state, so its results
     * depend on what the host reports and starts.
     */
    private final BaseFragment.HostCallbacks host;

    public IntentRouter(BaseFragment.HostCallbacks host) {
        this.host = host;
    }

    /**
     * Returns true when the intent was routed to a screen or task, and false when it had no action
     * or matched nothing. The action is read before it is cleared, and a copy is kept so the
     * branches and deferred tasks still see it.
     */
    public boolean handleIntent(final AppCompatActivity activity, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return false;
        }

        // Copy taken before the action is cleared, so handleViewIntent and the posted search task
        // still get the action, data and extras.
        final Intent originalIntent = new Intent(intent);

        // Clear the action so the same intent is not handled twice
        intent.setAction(null);
        // The activity keeps the stripped intent, so a later getIntent call sees a null action and
        // hits the early false return above.
        activity.setIntent(intent);

        switch (action) {
            case Intent.ACTION_VIEW:
                return handleViewIntent(activity, originalIntent);
            case Intent.ACTION_APPLICATION_PREFERENCES:
                host.hasFragmentTag("settings");
                return true;
            case "com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION":
            case "com.google.android.gms.actions.SEARCH_ACTION":
            case "com.zendelix.showcase.OPEN_SEARCH_INTENT_ACTION":
            case "com.zendelix.showcase.SHOW_MAP_INTENT_ACTION":
                // These four actions share one search path. Posting defers it to a later turn of
                // this thread's message loop. The copy is passed because the live intent no longer
                // carries the action that extrasWithIntentAction forwards.
                new Handler().post(() -> searchFromIntent(originalIntent));
                return true;
            case "com.zendelix.showcase.OFFLINE_DIALOG_INTENT_ACTION":
                // The dialog is shown only when none with this tag exists yet. If one is already
                // open, the case breaks and the method returns false.
                if (activity.getSupportFragmentManager().findFragmentByTag(DownloadDialogFragment.class.getName()) == null) {
                    DownloadDialogFragment.newInstance()
                            .show(activity.getSupportFragmentManager(), DownloadDialogFragment.class.getName());
                    return true;
                }
                break;
            case "com.zendelix.showcase.OFFLINE_MAPS_INTENT_ACTION":
                host.startActivityWithElements(OfflineModule.newInstance(activity, OfflineMapDownloadTask.DownloadType.MAP), null);
                break;
            case "com.zendelix.showcase.MENU_ITEM_INTENT_ACTION":
                // Reads the live intent, whose extras are untouched by the action clear. Without
                // the extra this last case leaves the switch and reaches the final false.
                if (intent.hasExtra("target_menu_item")) {
                    String targetMenuItem = intent.getStringExtra("target_menu_item");

                    host.hasFragmentTag(targetMenuItem);
                    return true;
                }
        }

        return false;
    }

    /**
     * Most branches return true once they have started or scheduled a screen. A null URI, an
     * unknown scheme or host, a disabled feature flag or missing path data leaves false. The
     * checks run in order: the two app schemes first, then https links against the associated
     * domain resources, then file and content URIs, then the app scheme with the vr suffix.
     */
    private boolean handleViewIntent(final AppCompatActivity activity, Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            return false;
        }

        if (activity.getString(R.string.app__url_scheme).equals(data.getScheme()) ||
                activity.getString(R.string.app_uri_scheme_generic).equals(data.getScheme())) {

            // OoiType.from maps the host to a content type. When it yields null, the host can
            // still match the generic ooi host, and ooiType then stays null for the detail screen.
            OoiType ooiType = OoiType.from(data.getHost());
            if (activity.getString(R.string.app_uri_host_ooi).equals(data.getHost()) || ooiType != null) {
                // Challenge links are refused while the challenges flag is off, before any id is
                // read.
                if (ooiType == OoiType.CHALLENGE && !activity.getResources().getBoolean(R.bool.challenges__enabled)) {
                    return false;
                }
                String ooiTitle = data.getQueryParameter("title");
                String share = data.getQueryParameter("share");
                // The id is the last path segment. A URI with no path has none, so the branch
                // falls through to false.
                String ooiId = data.getLastPathSegment();
                if (ooiId != null) {
                    // User ids go to the profile screen. Every other type, including a null type
                    // from the generic host, opens the detail screen with the optional title and
                    // share parameters.
                    if (ooiType == OoiType.USER) {
                        host.startActivityWithElements(UserProfileModule.newInstance(activity, ooiId), null);
                    } else {
                        host.startActivityWithElements(OoiDetailFragment.newInstance(ooiId, ooiTitle, ooiType, null, share, null), null);
                    }
                    return true;
                }
            } else if (activity.getString(R.string.app_uri_host_oois).equals(data.getHost())) {
                String topicTitle = data.getQueryParameter("title");
                String oois = data.getLastPathSegment();
                // An empty or missing segment gives false. Ids are comma-separated, so a last
                // segment of 12,34 becomes the list [12, 34]; split keeps empty pieces between
                // commas but drops trailing ones.
                if (oois != null && !oois.isEmpty()) {
                    host.startActivityWithElements(MapListModuleFragment.Companion.newInstance(topicTitle, SnippetListFragment.builder().setIds(Arrays.asList(oois.split(",")))), null);
                    return true;
                }
            } else if (activity.getString(R.string.app_uri_host_community).equals(data.getHost()) ||
                    activity.getString(R.string.app_uri_host_mypage).equals(data.getHost())) {

                String title = data.getQueryParameter("title");
                String path = data.getLastPathSegment();

                // The community page is brought up first, or opened when the menu has none. A
                // registration screen or login then appears on top of it. Any other path only
                // shows the community page.
                if (!host.hasFragmentTag("community")) {
                    host.startActivityWithElements(MyPageModule.newInstance(), null);
                }

                if (activity.getString(R.string.app_uri_path_registration).equals(path)) {
                    // A new OAX instance is built from the activity for the registration screen;
                    // the title parameter may be null.
                    host.startActivityWithElements(AuthModules.newRegistrationFragment(new OAX(activity), title), null);
                } else if (activity.getString(R.string.app_uri_path_login).equals(path)) {
                    // Posted, so it runs on a later message-loop turn than the community start
                    // above.
                    new Handler().post(this::openCommunity);
                }
                return true;
            } else if (activity.getString(R.string.app_uri_host_activated_user).equals(data.getHost())) {
                // The activated-user host opens onboarding for the community tag and reads nothing
                // else from the URI.
                host.startActivityWithElements(OnboardingFragment.newInstance("community"), null);
                return true;
            } else if (activity.getString(R.string.app_uri_host_reset_password).equals(data.getHost())) {
                String urlToken = data.getQueryParameter("token");
                // Without a token query parameter the branch falls through to false.
                if (urlToken != null) {
                    host.startActivityWithElements(PasswordResetFragment2.newInstance(new OAX(activity), urlToken), null);
                    return true;
                }
            } else if (activity.getString(R.string.app_uri_host_tourplanner).equals(data.getHost()) ||
                    activity.getString(R.string.app_uri_host_tourplanner_de).equals(data.getHost())) {
                NavigationHelper.openRoutePlanner(host);

                return true;
            } else if (activity.getString(R.string.app_uri_host_trackrecorder).equals(data.getHost())) {
                // When hasFragmentTag reports the track recorder, nothing new is started; true is
                // returned either way. The map and discover branches below follow the same pattern
                // with their own tags.
                if (!host.hasFragmentTag("track_recorder")) {
                    host.startActivityWithElements(TrackRecorderModuleFragment.newInstance(activity), null);
                }
                return true;
            } else if (activity.getString(R.string.app_uri_host_pro).equals(data.getHost())) {
                new Handler().post(this::openProPage);
                return true;
            } else if (activity.getString(R.string.app_uri_host_login).equals(data.getHost())) {
                new Handler().post(this::openLoginCommunity);
            } else if (activity.getString(R.string.app_uri_host_map).equals(data.getHost()) ||
                    activity.getString(R.string.app_uri_host_map_de).equals(data.getHost())) {
                if (!host.hasFragmentTag("search")) {
                    host.startActivityWithElements(new ListModuleBuilder(), null);
                }
                return true;
            } else if (activity.getString(R.string.app_uri_host_discover).equals(data.getHost())) {
                if (!host.hasFragmentTag("discover_page")) {
                    host.startActivityWithElements(new DiscoverPageModuleFragment(), null);
                }
                return true;
            } else if (activity.getString(R.string.app_uri_host_places_to_visit).equals(data.getHost()) ||
                    activity.getString(R.string.app_uri_host_places_to_visit_with_divider).equals(data.getHost())) {

                // Places-to-visit links open an untitled list filtered to POI search results.
                FilterQueryX filter = FilterQueryX.builder().type(SearchType.POI).build();

                host.startActivityWithElements(ListModuleBuilder.newInstanceWithSnippet(null,
                        SnippetListFragment.builder().setFilterQuery(filter)), null);

                return true;
            } else if (activity.getString(R.string.app_uri_host_viewranger).equals(data.getHost()) &&
                    activity.getResources().getBoolean(R.bool.viewranger_merge__enabled)) {
                // Matched only while the merge flag is on. Otherwise the remaining host checks run
                // and, failing those, the method returns false.
                return openViewRangerMerge(activity, data, host);
            } else if (activity.getString(R.string.app_uri_host_challenges).equals(data.getHost()) &&
                    activity.getResources().getBoolean(R.bool.challenges__enabled)) {
                host.startActivityWithElements(ChallengesRecommendedModule.newInstance(), null);
                return true;
            } else if (activity.getString(R.string.app_uri_host_mychallenges).equals(data.getHost()) &&
                    activity.getResources().getBoolean(R.bool.challenges__enabled)) {
                new Handler().post(this::openMyChallenges);
                return true;
            }
        } else if ("https".equals(data.getScheme())) {
            // buddy beacon support
            int arrayId = ResourceUtils.getResourceId(activity, "app__associated_domains", "array");
            // An id of 0 is treated as an absent resource, so builds without the domain array skip
            // buddy beacon links.
            if (arrayId != 0) {
                String[] hosts = activity.getResources().getStringArray(arrayId);
                for (String supportedHost : hosts) {
                    if (supportedHost.equals(data.getHost())) {
                        // On a listed domain, any path containing bb counts, for example
                        // /share/bb/abc, provided the buddy beacon flag is on. The full URI string
                        // goes to the deferred task.
                        if (data.getPath() != null && data.getPath().contains("bb") &&
                                activity.getResources().getBoolean(R.bool.buddy_beacon__enabled)) {
                            CrashReporter.log("start following using deeplink");

                            new Handler().post(() -> followBuddyBeacon(data));
                            return true;
                        }
                    }
                }
            }

            // The variable is reused for the single associated-site string; an id of 0 again means
            // the resource is absent.
            arrayId = ResourceUtils.getResourceId(activity, "app__associated_site", "string");
            if (arrayId != 0) {
                String supportedHost = activity.getString(arrayId);
                if (supportedHost.equals(data.getHost())) {
                    String path = data.getPath();
                    // Only paths ending in /pro.html or /routeplanner/ are routed; other paths on
                    // the site fall through to false. The route planner opens directly, while the
                    // pro page is posted.
                    if (path != null && data.getPath().endsWith("/pro.html")) {
                        new Handler().post(this::openProPageFromLink);
                        return true;
                    } else if (path != null && data.getPath().endsWith("/routeplanner/")) {
                        NavigationHelper.openRoutePlanner(host);
                        return true;
                    }
                }
            }
        } else if ("file".equals(data.getScheme()) ||
                "content".equals(data.getScheme())) {

            // File and content URIs are offered for GPX import. If a dialog with the same tag is
            // already showing, nothing is shown and the method returns false.
            if (activity.getSupportFragmentManager().findFragmentByTag(GPXDialogFragment.class.getName()) == null) {
                GPXDialogFragment.newImportInstance(data)
                        .show(activity.getSupportFragmentManager(), GPXDialogFragment.class.getName());
                return true;
            }
        } else if (activity.getString(R.string.app__url_scheme).concat("vr").equals(data.getScheme()) &&
                activity.getString(R.string.app_uri_host_viewranger).equals(data.getHost()) &&
                activity.getResources().getBoolean(R.bool.viewranger_merge__enabled)) {
            // Reached when the scheme is the app scheme followed by vr (if the resource were x,
            // the scheme is xvr), the host is the viewranger host and the merge flag is on.
            return openViewRangerMerge(activity, data, host);
        }

        return false;
    }

    /**
     * Runs from a posted task. If getHostActivity gives null by then, nothing is shown.
     */
    private void openCommunity() {
        final ModuleFragment moduleFragment = host.getHostActivity();
        if (null != moduleFragment) {
            NavigationHelper.showKnowledgeWithTag(moduleFragment, "community");
        }
    }

    /**
     * Shows the pro landing sheet as a dialog on the current module fragment, if there is one.
     */
    private void openProPage() {
        final ModuleFragment moduleFragment = host.getHostActivity();
        if (null != moduleFragment) {
            moduleFragment.showDialog(ProLandingBottomSheet.getInstance(), null);
        }
    }

    private void openLoginCommunity() {
        final ModuleFragment moduleFragment = host.getHostActivity();
        if (null != moduleFragment) {
            NavigationHelper.showKnowledgeWithTag(moduleFragment, "community");
        }
    }

    /**
     * Observes membership state on the module, and the callback passes each reported value to
     * openChallengesOrLogin to pick the target.
     */
    private void openMyChallenges() {
        final ModuleFragment module = host.getHostActivity();
        if (null != module) {
            MembershipGate.observeHasUser(module, hsUser -> openChallengesOrLogin(module, hsUser));
        }
    }

    /**
     * When hasUser is true, the user's challenges open. When it is false, the challenges help page
     * is shown with a login action. The null return serves as the Kotlin Unit the callback type
     * expects, and a null Boolean would throw when unboxed in the test.
     */
    private Unit openChallengesOrLogin(ModuleFragment module, Boolean hasUser) {
        if (hasUser) {
            host.startActivityWithElements(MyChallengesFragment.newInstance(), null);
        } else {
            NavigationHelper.showKnowledgePage(module, new KnowledgePageFragment.Config(NavigationHelper.HelpPage.CHALLENGES, KnowledgePageFragment.ActionType.LOGIN));
        }
        return null;
    }

    /**
     * Passes the whole link string on; with no module fragment the link is dropped.
     */
    private void followBuddyBeacon(final Uri data) {
        final ModuleFragment moduleFragment = host.getHostActivity();
        if (null == moduleFragment) {
            return;
        }

        BuddyBeaconUtils.watchKnowledgePages(moduleFragment, data.toString());
    }

    private void openProPageFromLink() {
        final ModuleFragment moduleFragment = host.getHostActivity();
        if (null != moduleFragment) {
            moduleFragment.showDialog(ProLandingBottomSheet.getInstance(), null);
        }
    }

    /**
     * First offers the extras, tagged with the action, to the current module fragment when it is
     * attached and its state is not saved. If that fragment is missing, unusable or declines, the
     * search screen is started for its tag. When startActivityForTag reports false, a new list
     * module is started with the intent instead.
     */
    private void searchFromIntent(Intent intent) {
        ModuleFragment moduleFragment = host.getHostActivity();
        if (null != moduleFragment && !moduleFragment.isStateSaved() && !moduleFragment.isDetached()) {
            // existing module took the intent data, nothing more to do
            if (moduleFragment.onIntentData(extrasWithIntentAction(intent))) {
                return;
            }
        }

        if (!host.startActivityForTag("search", intent)) {
            host.startActivityWithTransition(ListModuleBuilder.newInstance(null), intent, null);
        }
    }

    /**
     * Add special or non-standard action as extra to forward.
     *
     * @return Arguments with action for subsequent use.
     */
    public static Bundle extrasWithIntentAction(Intent intent) {
        // With no extras a fresh Bundle is used, so the result is never null.
        Bundle arguments = intent.getExtras();

        if (arguments == null) {
            arguments = new Bundle();
        }

        if (null != arguments) {
            // Add the action as extra
            arguments.putString("intent_action", intent.getAction());
        }

        // For the search action, for example, the result holds the incoming extras plus
        // intent_action set to that action string.
        return arguments;
    }

    /**
     * True only when every bit of flag is set. Flags 0x5 with flag 0x4 give 0x4 == 0x4, true; with
     * flag 0x6 they give 0x4 != 0x6, false. A flag of 0 always gives true.
     */
    static boolean hasFlag(Intent intent, int flag) {
        return ((intent.getFlags() & flag) == flag);
    }

    /**
     * Needs a path containing /merge and a token parameter; otherwise it returns false. The merge
     * URL is fetched asynchronously with the single sign-on flag and the Google provider. The
     * account web screen opens only when onResult delivers the URL, yet true is returned right
     * away.
     */
    private static boolean openViewRangerMerge(final AppCompatActivity activity, Uri data, BaseFragment.HostCallbacks host) {
        if (data.getPath() != null && data.getPath().contains("/merge") && data.getQueryParameter("token") != null) {
            final String token = data.getQueryParameter("token");
            if (token != null) {
                new OAX(activity).communityX().getViewrangerMergeUrl(
                        false, token,
                        activity.getResources().getBoolean(R.bool.community__single_sign_on__enabled),
                        kotlin.collections.SetsKt.setOf(SingleSignOnProvider.GOOGLE)
                ).async(new ResultListener<String>() {
                    @Override
                    public void onResult(String url) {
                        // The token from the link is passed along with the fetched URL.
                        host.startActivityWithElements(AccountWebFragment.newInstance(token,
                                activity.getString(R.string.viewranger_merge_profile), url), null);
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false without a click_action extra. Otherwise the extra is parsed as a URI and
     * routed as a view intent, so it follows handleViewIntent's rules.
     */
    public boolean handleClickAction(AppCompatActivity activity, Intent intent) {
        if (!intent.hasExtra("click_action")) {
            return false;
        }

        Intent deeplinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("click_action")));

        return handleIntent(activity, deeplinkIntent);
    }
}
