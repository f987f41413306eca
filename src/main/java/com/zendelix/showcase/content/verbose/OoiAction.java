/*
 * Defines the actions a content detail screen can offer for an OoiDetailed item, and for each one
 * decides whether it applies and then carries it out against the hosting OoiDetailFragment.
 * fromMenuItemId turns a menu item id into an action, isActionAvailable checks item type, login,
 * membership, publication state and resource flags, and execute performs the action by opening
 * fragments, dialogs, intents or repository requests. execute does not call isActionAvailable
 * itself, so callers are expected to check availability first. Several actions come in pairs: the
 * REQUEST_ constant shows a confirmation dialog tagged with its own name, and the plain constant
 * does the repository work. Asynchronous results come back through listener factories that hold
 * the fragment only through a WeakReference and sync through the application context.
 */
package com.zendelix.showcase.content.verbose;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.LocationProvider;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.display.HtmlUtils;
import com.zendelix.framework.display.NetworkUtils;
import com.zendelix.framework.display.StringUtils;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.community.query.content.AuthorsContentQuery;
import com.zendelix.sdk.api.community.query.content.BasketsContentQuery;
import com.zendelix.sdk.api.community.query.content.ConditionsContentQuery;
import com.zendelix.sdk.api.community.query.content.HutsContentQuery;
import com.zendelix.sdk.api.community.query.content.LodgingsContentQuery;
import com.zendelix.sdk.api.community.query.content.PoisContentQuery;
import com.zendelix.sdk.api.community.query.content.ToursContentQuery;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.StarredBasketsRepository;
import com.zendelix.sdk.api.sync.Utils;
import com.zendelix.sdk.objects.ooi.GroupState;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.ConnectivityUtils;
import com.zendelix.sdk.utils.UrlUtils;
import com.zendelix.showcase.AnalyticsFacade;
import com.zendelix.showcase.DeveloperSettings;
import com.zendelix.showcase.GPXDialogFragment;
import com.zendelix.showcase.PdfDialogFragment;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.content.DescriptionBottomSheetFragment;
import com.zendelix.showcase.content.challenge.ChallengeLeaderboardContainerFragment;
import com.zendelix.showcase.content.challenge.ChallengeTracksFragment;
import com.zendelix.showcase.content.challenges.ChallengeTracker;
import com.zendelix.showcase.content.flightvideo.EmptyContentRequest;
import com.zendelix.showcase.content.image.ImageFullscreenFragment;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.content.verbose.detail.ContactFragment;
import com.zendelix.showcase.content.verbose.detail.ConditionsAndProtectedAreasFragment;
import com.zendelix.showcase.content.verbose.detail.CurrentRisksFragment;
import com.zendelix.showcase.content.verbose.detail.CurrentWeatherFragment;
import com.zendelix.showcase.content.verbose.detail.DescriptionFragment;
import com.zendelix.showcase.content.verbose.detail.DirectionsFragment;
import com.zendelix.showcase.content.verbose.detail.EventDatesFragment;
import com.zendelix.showcase.content.verbose.detail.GettingThereFragment;
import com.zendelix.showcase.content.verbose.detail.LiteratureFragment;
import com.zendelix.showcase.content.verbose.detail.OoiDetailedSectionsFragment;
import com.zendelix.showcase.content.verbose.detail.SignpostFragment;
import com.zendelix.showcase.content.verbose.detail.SkiPassModule;
import com.zendelix.showcase.content.verbose.detail.SkiResortInfo;
import com.zendelix.showcase.content.verbose.detail.StatisticsFragment;
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileFragment;
import com.zendelix.showcase.framework.DebugLog;
import com.zendelix.showcase.framework.GenericItemsFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.MenuUtils;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.framework.extensions.GeoExtensionsKt;
import com.zendelix.showcase.framework.extensions.OoiExtensionsKt;
import com.zendelix.showcase.framework.extensions.SocialGroupParticipantUtils;
import com.zendelix.showcase.framework.navigation.MenuBuilder;
import com.zendelix.showcase.framework.navigation.NavigationHelper;
import com.zendelix.showcase.framework.navigation.NavigationHelperKt;
import com.zendelix.showcase.membership.MembershipGate;
import com.zendelix.showcase.livedata.OfflineMapsLiveData;
import com.zendelix.showcase.livedata.UserProfileLiveData;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.icon.BoundingBoxes;
import com.zendelix.showcase.modules.CommentEditFragment;
import com.zendelix.showcase.modules.ConditionEditFragment;
import com.zendelix.showcase.modules.CommentsAndTasksFragment;
import com.zendelix.showcase.modules.MapListModuleFragment;
import com.zendelix.showcase.modules.Object3DFragment;
import com.zendelix.showcase.modules.OoiDetailFragment;
import com.zendelix.showcase.modules.OoiListModuleFragment;
import com.zendelix.showcase.modules.SocialGroupMembersFragment;
import com.zendelix.showcase.modules.TaskEditorFragment;
import com.zendelix.showcase.modules.TourEditFragment;
import com.zendelix.showcase.modules.TourPlannerFragment;
import com.zendelix.showcase.modules.TrackRecorderModuleFragment;
import com.zendelix.showcase.modules.UserProfileModule;
import com.zendelix.showcase.modules.VideoCreationFragment;
import com.zendelix.showcase.modules.WebViewFragment;
import com.zendelix.showcase.navigation.NavigationSupport;
import com.zendelix.showcase.offline.OfflineUtils;
import com.zendelix.showcase.offline.SaveOfflineService;
import com.zendelix.showcase.purchase.PurchaseSettings;
import com.zendelix.showcase.settings.DialogSettings;
import com.zendelix.showcase.trackrecorder.TrackRecordingController;
import com.zendelix.units.PlaceholderBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Available actions for an {@link OoiDetailed}
 */
public enum OoiAction
{
    // Bookmark
    BOOKMARK,
    /**
     * Both dial actions read the number from the organization's contact block, so execute does
     * nothing for other item types; isActionAvailable has no case for them and reports them
     * available.
     */
    CALL_CELL_PHONE,
    CALL_PHONE,

    /**
     * Adds the logged-in user to a facility's responsible persons, provided the user is marked as
     * facility responsible and is not already listed.
     */
    CLAIM_RESPONSIBILITY,

    /**
     * Stars or unstars a basket for the current user; availability excludes the user's own baskets
     * and unpublished ones.
     */
    FOLLOW,

    // Convert plan to route
    REQUEST_CONVERT_PLAN_TO_ROUTE,
    /**
     * Removes the PLAN label from a tour and opens the tour editor; the REQUEST_ variant above
     * only asks for confirmation first.
     */
    CONVERT_PLAN_TO_ROUTE,

    // Convert track to route
    REQUEST_CONVERT_TRACK_TO_ROUTE,
    /**
     * Imports a track as a new tour and opens it in the tour editor with the CONVERT_TRACK origin;
     * the REQUEST_ variant shows the confirmation dialog.
     */
    CONVERT_TRACK_TO_ROUTE,

    // Download
    DOWNLOAD,
    /**
     * Same offline save as DOWNLOAD, but it sends false in the "should_save_media" extra so media
     * are not stored.
     */
    DOWNLOAD_WITHOUT_IMAGES,
    /**
     * Opens a mail intent for an organization's contact email when an intent can be built.
     */
    EMAIL,

    // Get GPX
    EXPORT_GPX,

    // Copy as new route
    COPY_ROUTE,

    // "Extended elevation profile"
    EXTENDED_ELEVATION_PROFILE,

    // Fly
    FLIGHT_3D,

    // Create video
    FLIGHT_VIDEO_CREATION,

    /**
     * The social group actions call the social groups repository with the item id; each one is
     * gated in isActionAvailable by membership, invitation or group state.
     */
    LEAVE_SOCIAL_GROUP,
    JOIN_SOCIAL_GROUP,
    ACCEPT_SOCIAL_GROUP_INVITATION,
    REJECT_SOCIAL_GROUP_INVITATION,

    /**
     * Join request for a private group; unlike the other group actions, its availability check
     * does not read the social_groups__enabled flag.
     */
    REQUEST_SOCIAL_GROUP_JOIN,

    /**
     * Contribution actions: review and question need a logged-in user at execute time, while task
     * and inspection open the task editor directly and differ only in the inspection flag they
     * pass.
     */
    NEW_REVIEW,
    NEW_QUESTION,
    NEW_CONDITION,
    NEW_INSPECTION,
    NEW_TASK,

    /**
     * Most OPEN_ actions either push a list of related item ids or queries into a
     * MapListModuleFragment or OoiListModuleFragment, or show a detail section as a submodule of
     * the detail fragment.
     */
    OPEN_ACCESS_TOURS,
    OPEN_ACCESSIBILITY_REPORT,
    OPEN_ALL_DATES,
    OPEN_AUTHOR,
    OPEN_AUTHORS,
    OPEN_BOOKING,
    OPEN_REVIEWS,
    OPEN_QUESTIONS,
    OPEN_CLASSIFIED_POI_DESCRIPTION,
    OPEN_CONDITIONS,
    OPEN_ORGANIZATION_CONDITIONS,
    OPEN_CONTACT,
    OPEN_SKI_RESORT_CURRENT_INFORMATION,
    OPEN_CURRENT_RISKS,
    OPEN_CURRENT_WEATHER,
    OPEN_DESCRIPTION,
    OPEN_DETAILS,
    OPEN_FACILITY_DOCUMENTS,
    OPEN_GALLERY,
    /**
     * OPEN_GETTING_THERE_MODULE shows the section as a submodule, while OPEN_GETTING_THERE_DIALOG
     * shows it as a dialog under TAG_GETTING_THERE_DIALOG.
     */
    OPEN_GETTING_THERE_MODULE,
    OPEN_GETTING_THERE_DIALOG,
    OPEN_HOMEPAGE,
    OPEN_HUTS,
    OPEN_INQUIRE,
    OPEN_POI_RECOMMENDATIONS,
    OPEN_ORGANIZATION_LISTS,
    OPEN_LITERATURE,
    OPEN_LODGINGS,
    OPEN_MAP,
    OPEN_OOIS,
    OPEN_POIS,
    OPEN_CURRENT_INFORMATION,
    OPEN_REST_STOPS,
    OPEN_RISK_DESCRIPTION,
    OPEN_ROADBOOK,
    OPEN_SHOP_URL,
    OPEN_SIGNPOST_DETAILS,
    OPEN_SKI_LODGINGS,
    OPEN_SKI_RESORT_REST_STOPS,
    OPEN_SKIPASSES,
    /**
     * Each social profile action opens one URL from an organization's web profile through openUri.
     */
    OPEN_SOCIAL_PROFILE_FACEBOOK,
    OPEN_SOCIAL_PROFILE_GOOGLE,
    OPEN_SOCIAL_PROFILE_INSTAGRAM,
    OPEN_SOCIAL_PROFILE_LINKED_IN,
    OPEN_SOCIAL_PROFILE_TWITTER,
    OPEN_SOCIAL_PROFILE_XING,
    OPEN_SOCIAL_PROFILE_YOUTUBE,
    OPEN_SOURCE,
    OPEN_STAGES,
    OPEN_PART_OF_STAGES,
    OPEN_STATISTICS,
    OPEN_TASKS,
    OPEN_TECHNIQUE_DESCRIPTION,
    OPEN_TOUR_PLANNER,
    OPEN_TOUR_RECOMMENDATIONS,
    OPEN_ORGANIZATION_TOURS,
    OPEN_TRANSIT_TOURS,
    OPEN_WEBSITE,
    OPEN_RESPONSIBLES,

    OPEN_SOCIAL_GROUPS_PARTICIPANTS,

    /**
     * Starts an external navigation intent to the item's point; availability requires that point
     * to be present.
     */
    PLAN_A_ROUTE,

    PRINT_OR_SEND_PDF,

    /**
     * Deletes the offline region stored for this item, if one is recorded.
     */
    REMOVE_DOWNLOAD,
    /**
     * Entry point for the download menu item: checks entitlement, existing downloads, connectivity
     * and a running save service before it delegates to DOWNLOAD or asks for confirmation.
     */
    REQUEST_DOWNLOAD,
    SEND_QR_CODE,
    /**
     * Publishes a tour by setting its workflow to PUBLISHED, or opens a social group by setting
     * its state to PUBLIC.
     */
    SET_PUBLIC,

    SHOW_KNOWLEDGE_PAGE_EXPLORERS_CHOICE,
    SHOW_KNOWLEDGE_PAGE_VERIFIED_PARTNER,

    /**
     * Builds an overflow list from the item's menu, holding the available and visible entries from
     * the fourth one onward.
     */
    SHOW_MORE_MENU,

    /**
     * START_NAVIGATION and USE_AS_TEMPLATE both open the track recorder; the chosen constant
     * decides the recorder's template mode.
     */
    START_NAVIGATION,

    /**
     * Adds the item to the MY_MAP basket or removes it from there, depending on whether it is
     * already contained.
     */
    TOGGLE_ON_MY_MAP,

    USE_AS_TEMPLATE,

    /**
     * Challenge signup and leave follow the request/confirm pattern: the REQUEST_ constants show
     * an alert dialog, and the plain constants call the challenges repository.
     */
    CHALLENGE_SIGNUP,
    REQUEST_CHALLENGE_SIGNUP,
    CHALLENGE_LEAVE,
    REQUEST_CHALLENGE_LEAVE,

    /**
     * Loads challenges near the device's last known location and reports through a toast whether
     * one was found.
     */
    CHALLENGE_POI_CHECK_IN,

    OPEN_RELATED_TRACKS,
    OPEN_CHALLENGES_LEADERBOARD,
    OPEN_ORGANIZATION,
    OPEN_CHALLENGES_REWARDS
    ;

    /**
     * Fragment tag under which the getting-there dialog is shown; callers can use it to find or
     * dismiss that dialog.
     */
    public static final String TAG_GETTING_THERE_DIALOG = "verbose_action_getting_there_dialog";

    /**
     * Returns the constant in this enum type for the given menu item id.
     *
     * @param menuItemId the menu item id
     * @return the enum or null
     */
    @Nullable
    public static OoiAction fromMenuItemId(final int menuItemId)
    {
        // Menu items with no entry here produce null, and showMoreMenu skips them. Some items map
        // to an indirect action: the download item maps to REQUEST_DOWNLOAD, the convert items map
        // to their REQUEST_ variants so a confirmation comes first, and the plan-a-route item maps
        // to OPEN_GETTING_THERE_DIALOG rather than PLAN_A_ROUTE.
        switch (menuItemId) {
            case R.id.ooi_create_question:
                return NEW_QUESTION;

            case R.id.ooi_menu_add_to_my_map:
                return TOGGLE_ON_MY_MAP;

            case R.id.ooi_menu_bookmark:
                return BOOKMARK;

            case R.id.ooi_menu_new_task:
                return NEW_TASK;

            case R.id.ooi_menu_new_inspection:
                return NEW_INSPECTION;

            case R.id.ooi_menu_condition:
                return NEW_CONDITION;

            case R.id.ooi_menu_download:
                return REQUEST_DOWNLOAD;

            case R.id.ooi_menu_convert_plan_to_route:
                return REQUEST_CONVERT_PLAN_TO_ROUTE;

            case R.id.ooi_menu_convert_track_to_route:
                return REQUEST_CONVERT_TRACK_TO_ROUTE;

            case R.id.ooi_menu_copy_route:
                return COPY_ROUTE;

            case R.id.ooi_menu_export_gpx:
                return EXPORT_GPX;

            case R.id.ooi_menu_flight_video_creation:
                return FLIGHT_VIDEO_CREATION;

            case R.id.ooi_menu_following:
                return FOLLOW;

            case R.id.ooi_menu_plan_a_route:
                return OPEN_GETTING_THERE_DIALOG;

            case R.id.ooi_menu_rate:
                return NEW_REVIEW;

            case R.id.ooi_menu_start_navigation:
                return START_NAVIGATION;

            case R.id.ooi_menu_start_3D_flight:
                return FLIGHT_3D;

            case R.id.ooi_menu_use_as_template:
                return USE_AS_TEMPLATE;

            default:
                return null;
        }
    }

    /**
     * Opens an URI with the appropriate Intent or displays a {@link WebViewFragment}.
     *
     * @param moduleFragment the calling module fragment
     * @param uri            the URI to load
     */
    public static void openUri(@NonNull final ModuleFragment moduleFragment, final String uri)
    {
        // A null intent means IntentFactory produced nothing to launch for this URI, and in that
        // case the page is loaded in an in-app WebViewFragment through the host callbacks.
        Intent intent = IntentFactory.createViewUrlIntent(moduleFragment.getContext(), uri);
        if (intent != null) {
            moduleFragment.startActivity(intent);
        }
        else {
            moduleFragment.getHostCallbacks().showFragment(WebViewFragment.create(uri), null);
        }
    }

    /**
     * Check if action is available for the given {@link OoiDetailed}
     *
     * @param context is an required {@link Context}
     * @param item    the item object
     * @return true if the action is available
     */
    public boolean isActionAvailable(@NonNull Context context, @NonNull OoiDetailed item)
    {
        // Constants without a case here fall through to the final return and count as available,
        // for example OPEN_MAP, OPEN_HOMEPAGE, CALL_PHONE, EMAIL, SHOW_MORE_MENU and the social
        // profile actions.
        switch (this) {
            case NEW_QUESTION:
            case NEW_REVIEW:
                // Short-circuit evaluation makes the cast to Tour safe, because it only runs once
                // the type is TOUR. Example: an accessible tour labelled PLAN yields false, while
                // an accessible POI yields true.
                return isUserAccessible(item) && (item.getType() != OoiType.ORGANIZATION && (item.getType() != OoiType.TOUR || !((Tour) item).hasLabel(Label.PLAN)) && item.getType() != OoiType.IMAGE);

            case NEW_CONDITION:
                // Conditions are limited to tours, tracks, POIs, huts and ski resorts, and they
                // also need a cached user profile and premium access.
                return (item.getType() == OoiType.TOUR || item.getType() == OoiType.TRACK || item.getType() == OoiType.POI || item.getType() == OoiType.HUT || item.getType() == OoiType.SKIRESORT) && isLoggedIn(context) && isUserAccessible(item);

            case NEW_TASK:
            case NEW_INSPECTION: {
                // Tasks and inspections are offered only when the dms__enabled resource flag is
                // set and the item is a facility.
                if (!context.getResources().getBoolean(R.bool.dms__enabled)) {
                    return false;
                }
                if (item.getType() != OoiType.FACILITY) {
                    return false;
                }
                return true;
            }

            case SET_PUBLIC:
                // Only the type is checked here, so the action is offered even if the tour or
                // group is already public.
                return item.getType() == OoiType.TOUR || item.getType() == OoiType.SOCIAL_GROUP;

            case PLAN_A_ROUTE:
            case OPEN_GETTING_THERE_DIALOG:
                // The point must exist because PLAN_A_ROUTE passes detailed.getPoint() straight
                // into the navigation intent.
                return item.getPoint() != null && isUserAccessible(item);

            case OPEN_STATISTICS:
                return StatisticsFragment.isStatisticsAvailable(item);

            case USE_AS_TEMPLATE:
                // Template use needs the track recorder feature flag, a track or tour, and premium
                // access.
                return context.getResources().getBoolean(R.bool.track_recorder__enabled) && (item.getType() == OoiType.TRACK || item.getType() == OoiType.TOUR) && isUserAccessible(item);

            case START_NAVIGATION: {
                DeveloperSettings developerSettings = OAApplication.getDeveloperSettings(context);
                // A null DeveloperSettings makes the whole expression false, so navigation is
                // hidden when settings cannot be read, and also when split screen is suppressed.
                return NavigationSupport.isNavigationEnabled(context) && (item.getType() == OoiType.TOUR || item.getType() == OoiType.TRACK) && isUserAccessible(item) && developerSettings != null && !developerSettings.isSuppressSplitScreen();
            }

            case BOOKMARK:
                // Bookmarks are excluded for page-like and person-like types, and they need the
                // item to be published or owned by the current user.
                return item.getType() != OoiType.IMAGE && item.getType() != OoiType.USER && item.getType() != OoiType.ORGANIZATION && item.getType() != OoiType.LANDING_PAGE && item.getType() != OoiType.CUSTOM_PAGE && item.getType() != OoiType.KNOWLEDGE_PAGE && item.getType() != OoiType.COMMENT && (isPublished(item) || isOwnContent(context, item));

            case FOLLOW:
                // basket object
                return item.getType() == OoiType.BASKET && isPublished(item) && !isOwnContent(context, item);

            case TOGGLE_ON_MY_MAP: {
                // The user comes from the cached profile and may be null. When the pro upgrade is
                // enabled the action is offered to everyone, and execute then routes non-pro users
                // to a knowledge page instead of changing the basket.
                User user = UserProfileLiveData.Companion.getInstance((Application) context.getApplicationContext()).getValue();
                return (isPublished(item) || isOwnContent(context, item)) && (PurchaseSettings.isProUpgradeEnabled(context) || MembershipGate.isProUser(user)) && item.getType() != OoiType.IMAGE;
            }

            case DOWNLOAD:
            case DOWNLOAD_WITHOUT_IMAGES:
            case REMOVE_DOWNLOAD:
            case REQUEST_DOWNLOAD: {
                // Because && binds tighter than ||, an item that is already stored offline is
                // available for all four download actions no matter what the other conditions say,
                // which keeps REMOVE_DOWNLOAD reachable. Example: with offline__enabled false, an
                // item not offline gives false, while one already offline gives true.
                return OfflineMapsLiveData.isOffline(context, item.getId()) || context.getResources().getBoolean(R.bool.offline__enabled) && (isPublished(item) || context.getResources().getBoolean(R.bool.dms__enabled) || isOwnContent(context, item)) && !RepositoryManager.instance(context).utils().isUnsyncedContent(item) && (item.getType() == OoiType.TOUR || item.getType() == OoiType.TRACK || item.getType() == OoiType.POI || item.getType() == OoiType.EVENT || item.getType() == OoiType.LODGING || item.getType() == OoiType.HUT || item.getType() == OoiType.SKIRESORT || item.getType() == OoiType.OFFER || item.getType() == OoiType.FACILITY) && (context.getResources().getBoolean(R.bool.destination_app__enabled) || PurchaseSettings.isProUpgradeEnabled(context) || isProUser(context)) && isUserAccessible(item);
            }

            case EXPORT_GPX:
                // GPX export needs a synced tour or track that the user may access and that is
                // either published or owned by the user.
                return (item.getType() == OoiType.TOUR || item.getType() == OoiType.TRACK) && isUserAccessible(item) && !isUnsynced(context, item) && (isPublished(item) ||
                        isOwnContent(context, item));

            case COPY_ROUTE:
                // Any tour can be copied into the tour planner; no access or ownership check is
                // made.
                return item.getType() == OoiType.TOUR;

            case CONVERT_PLAN_TO_ROUTE:
            case REQUEST_CONVERT_PLAN_TO_ROUTE:
                // for tours
                return item.getType() == OoiType.TOUR && ((Tour) item).hasLabel(Label.PLAN) && isUserAccessible(item);

            case CONVERT_TRACK_TO_ROUTE:
            case REQUEST_CONVERT_TRACK_TO_ROUTE:
                // for tracks
                return item.getType() == OoiType.TRACK;

            case OPEN_AUTHOR:
                // The author id must be present because OPEN_AUTHOR hands getMeta().getAuthor()
                // directly to the user profile module without further checks.
                return item.getMeta() != null && item.getMeta().getAuthor() != null && item.getMeta().getAuthor().getId() != null && isPublished(item);

            case OPEN_SOURCE:
                // Mirrors the author check; OPEN_SOURCE still re-checks source and id before
                // opening the detail.
                return item.getMeta() != null && item.getMeta().getSource() != null && item.getMeta().getSource().getId() != null && isPublished(item);

            case OPEN_DETAILS:
                // Whether the details section is offered depends on
                // OoiDetailedSectionsFragment.isBookingVisible.
                return OoiDetailedSectionsFragment.isBookingVisible(item);

            case OPEN_DESCRIPTION:
                // Either a short or a long text with content is enough to offer the description
                // sheet.
                return item.getTexts() != null && (StringUtils.hasText(item.getTexts().getShort()) || StringUtils.hasText(item.getTexts().getLong()));

            case OPEN_ROADBOOK:
                return DirectionsFragment.hasDirections(item);

            case OPEN_GETTING_THERE_MODULE:
                return GettingThereFragment.isGettingThereAvailable(item) && isUserAccessible(item);

            case OPEN_CLASSIFIED_POI_DESCRIPTION:
                return DescriptionFragment.hasAnyDescription(item);

            case OPEN_CONTACT:
                return ContactFragment.hasContact(item);

            case OPEN_CURRENT_RISKS:
                return CurrentRisksFragment.hasRiskDescription(item);

            case REQUEST_CHALLENGE_SIGNUP:
                // The terms must exist because REQUEST_CHALLENGE_SIGNUP renders
                // getTexts().getTerms() in its dialog; the follow-up CHALLENGE_SIGNUP below only
                // checks the type.
                return item.getType() == OoiType.CHALLENGE && item.getTexts() != null && item.getTexts().getTerms() != null;

            case CHALLENGE_SIGNUP:
            case CHALLENGE_LEAVE:
            case REQUEST_CHALLENGE_LEAVE:
            case OPEN_RELATED_TRACKS:
            case OPEN_CHALLENGES_LEADERBOARD:
            case OPEN_ORGANIZATION:
            case CHALLENGE_POI_CHECK_IN:
                return item.getType() == OoiType.CHALLENGE;

            case OPEN_CHALLENGES_REWARDS:
                // The cast is reached only for challenges, and the prize URL must be present since
                // OPEN_CHALLENGES_REWARDS opens it directly.
                return item.getType() == OoiType.CHALLENGE && ((Challenge) item).getPrizeButtonUrl() != null;

            case OPEN_CURRENT_WEATHER:
                return CurrentWeatherFragment.hasWeatherDescription(item);

            case OPEN_LITERATURE:
                return LiteratureFragment.hasRecommendations(item);

            case OPEN_BOOKING: {
                Pair<String, String> bookingInfo = OoiDetailedUtils.getBookingInfo(item);
                // A booking pair counts only when its first element, the URL that OPEN_BOOKING
                // opens, is non-null and non-empty.
                return bookingInfo != null && bookingInfo.first != null && !bookingInfo.first.isEmpty();
            }

            case OPEN_CONDITIONS:
                // Uses the condition count from community info rather than loading conditions, so
                // the action appears only if the count is at least one.
                return item.getCommunityInfo() != null && item.getCommunityInfo().getConditionCount() > 0;

            case OPEN_GALLERY:
                // The null check on getImages comes before the gallery list is built; an item with
                // images but no gallery images is still excluded.
                return item.getImages() != null && !OoiDetailedUtils.getGalleryImages(item).isEmpty();

            case OPEN_OOIS:
                return !OoiDetailedUtils.getOoiIds(item).isEmpty();

            case OPEN_INQUIRE:
                return OoiExtensionsKt.isClassifiedPoi(item);

            case OPEN_ORGANIZATION_CONDITIONS:
            case OPEN_ORGANIZATION_LISTS:
            case OPEN_ORGANIZATION_TOURS:
            case OPEN_AUTHORS:
            case OPEN_LODGINGS:
            case OPEN_HUTS:
            case OPEN_POIS:
                // These list actions all query content by organization id, so they only make sense
                // on organizations.
                return item.getType() == OoiType.ORGANIZATION;

            case OPEN_REVIEWS:
            case OPEN_QUESTIONS:
                // Reviews and questions are shown for published items that the user may access.
                return isPublished(item) && isUserAccessible(item);

            case OPEN_RESPONSIBLES:
                // The cast to Facility is guarded by the type check, and at least one responsible
                // person is required.
                return item.getType() == OoiType.FACILITY && ((Facility) item).getResponsiblePersons().size() > 0;

            case OPEN_FACILITY_DOCUMENTS:
                return item.getType() == OoiType.FACILITY && !((Facility) item).getDocuments().isEmpty();

            case OPEN_STAGES:
                return !OoiDetailedUtils.getStageIds(item).isEmpty();

            case OPEN_PART_OF_STAGES:
                return !OoiDetailedUtils.getStagePartOfIds(item).isEmpty();

            case OPEN_SHOP_URL:
                return item.getType() == OoiType.LITERATURE && ((Literature) item).getShopUrl() != null;

            case FLIGHT_3D:
                // 3D flight needs a tour, ski resort or track, premium access, the
                // flight_3d__enabled flag, and either a paid membership or an enabled pro upgrade.
                return (item.getType() == OoiType.TOUR || item.getType() == OoiType.SKIRESORT || item.getType() == OoiType.TRACK) && isUserAccessible(item) && context.getResources().getBoolean(R.bool.flight_3d__enabled) && (hasPaidMembership(context) || PurchaseSettings.isProUpgradeEnabled(context));

            case FLIGHT_VIDEO_CREATION:
                // Video creation is restricted to the user's own tours and tracks, and needs pro
                // status or an enabled pro upgrade.
                return context.getResources().getBoolean(R.bool.flight_video__enabled) && (item.getType() == OoiType.TOUR || item.getType() == OoiType.TRACK) && isOwnContent(context, item) && (isProUser(context) || PurchaseSettings.isProUpgradeEnabled(context));

            case OPEN_SIGNPOST_DETAILS:
                return SignpostFragment.isSignpost(item);

            case OPEN_CURRENT_INFORMATION:
                return ConditionsAndProtectedAreasFragment.isApplicable(item);

            case OPEN_TOUR_RECOMMENDATIONS:
                return !OoiDetailedUtils.getTourRecommendationIds(item).isEmpty();

            case OPEN_TRANSIT_TOURS:
                return !OoiDetailedUtils.getTransitTourIds(item).isEmpty();

            case OPEN_ACCESS_TOURS:
                return !OoiDetailedUtils.getAccessTourIds(item).isEmpty();

            case OPEN_ACCESSIBILITY_REPORT:
                return !OoiDetailedUtils.getAccessibilityReportIds(item).isEmpty();

            case OPEN_POI_RECOMMENDATIONS:
                return !OoiDetailedUtils.getRecommendationIds(item).isEmpty();

            case OPEN_WEBSITE:
                return OoiDetailedUtils.getHomepage(item) != null && !OoiDetailedUtils.getHomepage(item).isEmpty();

            case OPEN_SKIPASSES:
                return SkiPassModule.isSkiResort(item);

            case OPEN_REST_STOPS:
                return !OoiDetailedUtils.getRestStopIds(item).isEmpty();

            case OPEN_SKI_RESORT_REST_STOPS:
                // Uses the same rest stop ids as OPEN_REST_STOPS; in execute the two differ only
                // in the list title.
                return !OoiDetailedUtils.getRestStopIds(item).isEmpty();

            case OPEN_SKI_RESORT_CURRENT_INFORMATION:
                return SkiResortInfo.hasDetailContent(item);

            case OPEN_SKI_LODGINGS:
                return !OoiDetailedUtils.getLodgingIds(item).isEmpty();

            case OPEN_ALL_DATES:
                return EventDatesFragment.isEvent(item);

            case CLAIM_RESPONSIBILITY: {
                // The user comes from the cached profile; a null user makes the final expression
                // false.
                User user = UserProfileLiveData.Companion.getInstance((Application) context.getApplicationContext()).getValue();

                Facility facility = null;
                if (item.getType() == OoiType.FACILITY) {
                    facility = (Facility) item;
                }
                else {
                    return false;
                }
                // The facility must not already list the user, so claiming twice is not offered;
                // execute repeats the same test against the observed user.
                return (facility != null && user != null && user.isFacilityResponsible() &&
                        !RepositoryManager.instance(context).utils().isContainedIn(user, facility.getResponsiblePersons()));
            }

            case LEAVE_SOCIAL_GROUP: {
                // Members who are admins cannot leave, so a group keeps its admin.
                if (!context.getResources().getBoolean(R.bool.social_groups__enabled)) {
                    return false;
                }
                if (item.getType() != OoiType.SOCIAL_GROUP) {
                    return false;
                }
                SocialGroup socialGroup = (SocialGroup) item;
                return SocialGroupParticipantUtils.isCurrentUserMember(socialGroup, context) &&
                        !SocialGroupParticipantUtils.isCurrentUserAdmin(socialGroup, context);
            }

            case JOIN_SOCIAL_GROUP: {
                if (!context.getResources().getBoolean(R.bool.social_groups__enabled)) {
                    return false;
                }
                if (item.getType() != OoiType.SOCIAL_GROUP) {
                    return false;
                }
                SocialGroup socialGroup = (SocialGroup) item;
                // Direct joining is for groups in state PUBLIC that the user is not yet a member
                // of.
                return !SocialGroupParticipantUtils.isCurrentUserMember(socialGroup, context) &&
                        socialGroup.getGroupState() == GroupState.PUBLIC;
            }

            case REQUEST_SOCIAL_GROUP_JOIN: {
                if (item.getType() != OoiType.SOCIAL_GROUP) {
                    return false;
                }
                SocialGroup socialGroup = (SocialGroup) item;
                // Join requests are for PRIVATE groups where the user is neither a member nor
                // already a pending requestor, so a second request is not offered.
                return !SocialGroupParticipantUtils.isCurrentUserMember(socialGroup, context) &&
                        !SocialGroupParticipantUtils.isCurrentUserRequestor(socialGroup, context) &&
                        socialGroup.getGroupState() == GroupState.PRIVATE;
            }

            case ACCEPT_SOCIAL_GROUP_INVITATION:
            case REJECT_SOCIAL_GROUP_INVITATION: {
                if (!context.getResources().getBoolean(R.bool.social_groups__enabled)) {
                    return false;
                }
                if (item.getType() != OoiType.SOCIAL_GROUP) {
                    return false;
                }
                SocialGroup socialGroup = (SocialGroup) item;
                // Accept and reject are offered together while the user holds an invitation that
                // is not yet accepted.
                return SocialGroupParticipantUtils.isCurrentUserInvited(socialGroup, context) &&
                        !SocialGroupParticipantUtils.isCurrentUserAccepted(socialGroup, context);
            }

            case OPEN_SOCIAL_GROUPS_PARTICIPANTS: {
                return item.getType() == OoiType.SOCIAL_GROUP;
            }
        }

        // Default for every constant without a case above: treated as available.
        return true;
    }

    /**
     * Returns null when the fragment has no context. On success it re-renders the detail with the
     * item captured at call time and requests a starred-baskets sync; the fragment is reached
     * through a WeakReference so a pending request does not keep a closed screen alive.
     */
    private static ResultListener<Boolean> createStarListener(OoiDetailFragment fragment, OoiDetailed item)
    {
        Context context = fragment.getContext();

        if (context == null) {
            return null;
        }

        // The application context is kept instead of the fragment's context, because it outlives
        // the fragment the listener may outlast.
        context = context.getApplicationContext();

        final WeakReference<OoiDetailFragment> weakReference = new WeakReference<>(fragment);
        Context appContext = context;

        return result -> {
            if (result) {
                final OoiDetailFragment ooiDetailFragment = weakReference.get();
                if (ooiDetailFragment != null) {
                    ooiDetailFragment.showOoi(item);
                }

                RepositoryManager.instance(appContext).requestSync(Repository.Type.STARRED_BASKETS);
            }
        };
    }

    /**
     * After a tour update it pops the back stack twice if the fragment still exists, and it always
     * requests a TOURS sync through the application context.
     */
    private static ResultListener<Tour> createTourListener(final OoiDetailFragment fragment)
    {
        Context context = fragment.getContext();

        if (context == null) {
            return null;
        }

        context = context.getApplicationContext();

        final WeakReference<OoiDetailFragment> weakReference = new WeakReference<>(fragment);
        Context appContext = context;

        return tour -> {
            OoiDetailFragment ooiDetailFragment = weakReference.get();
            if (ooiDetailFragment != null) {
                ooiDetailFragment.getHostCallbacks().popBackStack();
                ooiDetailFragment.getHostCallbacks().popBackStack();
            }

            RepositoryManager.instance(appContext).requestSync(Repository.Type.TOURS);
        };
    }

    /**
     * Same pattern as createTourListener, for social group updates, followed by a SOCIAL_GROUPS
     * sync.
     */
    private static ResultListener<SocialGroup> createSocialGroupListener(final OoiDetailFragment fragment)
    {
        Context context = fragment.getContext();

        if (context == null) {
            return null;
        }

        context = context.getApplicationContext();

        final WeakReference<OoiDetailFragment> weakReference = new WeakReference<>(fragment);
        Context appContext = context;

        return socialGroup -> {
            OoiDetailFragment ooiDetailFragment = weakReference.get();
            if (ooiDetailFragment != null) {
                ooiDetailFragment.getHostCallbacks().popBackStack();
                ooiDetailFragment.getHostCallbacks().popBackStack();
            }

            RepositoryManager.instance(appContext).requestSync(Repository.Type.SOCIAL_GROUPS);
        };
    }

    /**
     * Opens TourEditFragment for the id of the tour returned by the request, with the given
     * origin, and then syncs tours. CONVERT_PLAN_TO_ROUTE passes EDIT_TOUR and
     * CONVERT_TRACK_TO_ROUTE passes CONVERT_TRACK.
     */
    private static ResultListener<Tour> createTourActionListener(final OoiDetailFragment fragment, final TourEditFragment.EditOrigin origin)
    {
        Context context = fragment.getContext();

        if (context == null) {
            return null;
        }

        context = context.getApplicationContext();

        final WeakReference<OoiDetailFragment> weakReference = new WeakReference<>(fragment);
        Context appContext = context;

        return tour -> {
            final OoiDetailFragment ooiDetailFragment = weakReference.get();
            if (ooiDetailFragment != null) {
                ooiDetailFragment.getHostCallbacks().showFragment(TourEditFragment.newInstance(tour.getId(), origin), null);
            }
            RepositoryManager.instance(appContext).requestSync(Repository.Type.TOURS);
        };
    }

    /**
     * On a true result, and only while the fragment is still reachable, it shows the success
     * toast, syncs challenges and records the signup in analytics with the challenge id and title.
     */
    private static ResultListener<Boolean> createSignupListener(@NonNull final OoiDetailFragment fragment, final OoiDetailed detailed)
    {
        Context context = fragment.getContext();

        if (context == null) {
            return null;
        }

        context = context.getApplicationContext();

        final WeakReference<OoiDetailFragment> weakReference = new WeakReference<>(fragment);
        Context appContext = context;

        return result -> {
            if (result) {
                final OoiDetailFragment ooiDetailFragment = weakReference.get();

                if (ooiDetailFragment != null) {
                    Toast.makeText(appContext, R.string.challenges_signup_success, Toast.LENGTH_LONG).show();
                    RepositoryManager.instance(appContext).requestSync(Repository.Type.CHALLENGES);

                    AnalyticsFacade.trackChallengeSignup(detailed.getId(), detailed.getTitle());
                }
            }
        };
    }

    /**
     * The listener captures only the application context, so it needs no WeakReference; any result
     * triggers a FACILITIES sync.
     */
    private static ResultListener<Facility> createFacilityListener(final OoiDetailFragment fragment)
    {
        Context context = fragment.getContext();

        if (context == null) {
            return null;
        }

        context = context.getApplicationContext();
        Context appContext = context;

        return facility -> RepositoryManager.instance(appContext).requestSync(Repository.Type.FACILITIES);
    }

    /**
     * A non-null challenge from the nearby search triggers a CHALLENGES sync and a toast whose
     * {title} placeholder is filled with the detail item's title; a null result shows the
     * nothing-found message.
     */
    private static ResultListener<Challenge> createChallengeListener(final OoiDetailFragment fragment, @NonNull final OoiDetailed detailed)
    {
        Context context = fragment.getContext();

        if (context == null) {
            return null;
        }

        context = context.getApplicationContext();

        Context appContext = context;

        return challenge -> {
            if (challenge != null) {
                RepositoryManager.instance(appContext).requestSync(Repository.Type.CHALLENGES);
                Toast.makeText(appContext,
                        PlaceholderBuilder.ofResource(appContext, R.string.challenges_notification_poi_title)
                                .replacePlaceholder("{title}", detailed.getTitle())
                                .getText(),
                        Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(appContext,
                        appContext.getString(R.string.nothing_found_title),
                        Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * Execute the defined action for the {@link OoiDetailed}
     *
     * @param onlyFragment the detail fragment the action is started from
     * @param detailed     the details object
     * @param transitions  for transitions, usually for fragments
     */
    @MainThread
    public void execute(@NonNull final OoiDetailFragment onlyFragment, @NonNull final OoiDetailed detailed,
            @NonNull final List<Pair<View, String>> transitions)
    {
        // Android forbids fragment transactions after state has been saved, so actions are dropped
        // once the fragment has saved its state or been detached.
        if (onlyFragment.isStateSaved() || onlyFragment.isDetached()) {
            return;
        }

        final Context context = onlyFragment.getContext();
        final FragmentActivity activity = onlyFragment.getActivity();

        // A null context or activity means the fragment is no longer attached to an activity, and
        // nothing is done.
        if (context == null || activity == null) {
            return;
        }

        switch (this) {
            case PLAN_A_ROUTE:
                onlyFragment.startActivity(IntentFactory.createNavigationIntent(context, detailed.getPoint()));
                break;

            case OPEN_GETTING_THERE_DIALOG:
                // Shown as a dialog under TAG_GETTING_THERE_DIALOG, the tag that
                // OPEN_GETTING_THERE_DIALOG stands for.
                GettingThereFragment.showGettingThereDialog(onlyFragment, TAG_GETTING_THERE_DIALOG);
                break;

            case OPEN_GETTING_THERE_MODULE:
                onlyFragment.showSubmodule(GettingThereFragment.create());
                break;

            case OPEN_INQUIRE: {
                // The inquiry page URL for the item comes from the fragment's API object and is
                // always shown in the in-app web view.
                onlyFragment.getHostCallbacks().showFragment(WebViewFragment.create(onlyFragment.getOax().projectX().inquireUrl(detailed)), null);
                break;
            }

            case OPEN_GALLERY: {
                // Raw List type because the builder and fullscreen fragment accept the gallery
                // images as they are; an empty gallery opens nothing.
                List galleryImages = OoiDetailedUtils.getGalleryImages(detailed);
                if (galleryImages.isEmpty()) {
                    break;
                }
                // One image opens the fullscreen viewer, with the flag set when the item itself is
                // an image; two or more open a four-column grid with ads disabled. Example: three
                // images give the grid.
                ModuleFragment fragment = galleryImages.size() == 1
                        ? ImageFullscreenFragment.newInstance(galleryImages, detailed.getType() == OoiType.IMAGE)
                        : OoiListModuleFragment.newInstance(R.string.gallery,
                                SnippetListFragment.builder().setColumns(4).setImages(galleryImages).setAdsEnabled(false).setHiddenViews(new int[0]));
                onlyFragment.getHostCallbacks().showFragment(fragment, null, null, transitions);
                break;
            }

            case OPEN_OOIS: {
                final MapListModuleFragment fragment = MapListModuleFragment.Companion.newInstance(
                        onlyFragment.getString(R.string.related_content),
                        SnippetListFragment.builder().setIds(OoiDetailedUtils.getOoiIds(detailed)));
                onlyFragment.getHostCallbacks().showFragment(fragment, null);
                break;
            }

            case OPEN_SHOP_URL: {
                // Literature shop url
                final String shopUrl = ((Literature) detailed).getShopUrl();
                // Analytics records the category title and the URL before the intent is built. If
                // no intent can be built nothing opens, because unlike openUri there is no web
                // view fallback here.
                AnalyticsFacade.trackShopUrlOpened(detailed.getCategory().getTitle(), shopUrl);
                final Intent intent = IntentFactory.createViewUrlIntent(onlyFragment.requireContext(), UrlUtils.ensureHttpUrl(shopUrl));
                if (intent != null) {
                    onlyFragment.startActivity(intent);
                }
                break;
            }

            case OPEN_BOOKING: {
                Pair<String, String> bookingInfo = OoiDetailedUtils.getBookingInfo(detailed);
                // isActionAvailable already requires bookingInfo and its URL to be non-null, so
                // this path assumes the action was checked.
                openUri(onlyFragment, bookingInfo.first);
                break;
            }

            case OPEN_HOMEPAGE: {
                // Non-organization items yield null, and execute then does nothing.
                final Organization organization = detailed.getType() == OoiType.ORGANIZATION ? ((Organization) detailed) : null;
                if (organization != null) {
                    openUri(onlyFragment, organization.getContact().getHomepage());
                }
                break;
            }

            case OPEN_CLASSIFIED_POI_DESCRIPTION:
                onlyFragment.showSubmodule(DescriptionFragment.newInstance());
                break;

            case OPEN_CURRENT_RISKS:
                onlyFragment.showSubmodule(CurrentRisksFragment.newInstance());
                break;

            case OPEN_RISK_DESCRIPTION:
            case OPEN_TECHNIQUE_DESCRIPTION:
                DebugLog.logError(OoiAction.class.getName(), "Missing action implementation for " + this);
                break;

            case OPEN_CURRENT_WEATHER:
                onlyFragment.showSubmodule(CurrentWeatherFragment.newInstance());
                break;

            case OPEN_LITERATURE:
                // The literature submodule gets both the literature ids and the map ids of the
                // item.
                onlyFragment.showSubmodule(LiteratureFragment.newInstance(context, OoiDetailedUtils.getLiteratureIds(detailed), OoiDetailedUtils.getMapIds(detailed)));
                break;

            case OPEN_REVIEWS:
                onlyFragment.showSubmodule(CommentsAndTasksFragment.createFromSnippet(CommentsAndTasksFragment.CommentsAndTasksType.REVIEWS, detailed));
                break;

            case OPEN_QUESTIONS:
                onlyFragment.showSubmodule(CommentsAndTasksFragment.createFromSnippet(CommentsAndTasksFragment.CommentsAndTasksType.QUESTIONS, detailed));
                break;

            case OPEN_TASKS:
                onlyFragment.showSubmodule(CommentsAndTasksFragment.createFromSnippet(CommentsAndTasksFragment.CommentsAndTasksType.TASKS, detailed));
                break;

            case NEW_REVIEW:
            case NEW_QUESTION: {
                // The callback may get null, which is handled like no user and leads to the login
                // screen.
                MembershipGate.observeHasUser(onlyFragment, hasUser -> {
                    if (hasUser != null && hasUser) {
                        // The constant decides the contribution type; the item is converted to a
                        // related-OOI reference before the editor opens.
                        CommentEditFragment.ContributionType type = this == NEW_REVIEW ? CommentEditFragment.ContributionType.REVIEW : CommentEditFragment.ContributionType.QUESTION;
                        onlyFragment.getHostCallbacks().showFragment(CommentEditFragment.newInstance(type, OoiExtensionsKt.toRelatedOoi((OoiSnippet) detailed)), null);
                    }
                    else {
                        NavigationHelperKt.showDefaultLogin(onlyFragment);
                    }
                    return null;
                });
                break;
            }

            case NEW_TASK:
                // The second argument is false for a task and true for an inspection; the first
                // argument, null, means no existing task is edited.
                onlyFragment.getHostCallbacks().showFragment(TaskEditorFragment
                        .newInstance(null, false, OoiExtensionsKt.toRelatedOoi((OoiSnippet) detailed)), null);
                break;

            case NEW_INSPECTION:
                onlyFragment.getHostCallbacks().showFragment(TaskEditorFragment
                        .newInstance(null, true, OoiExtensionsKt.toRelatedOoi((OoiSnippet) detailed)), null);
                break;

            case NEW_CONDITION: {
                MembershipGate.observeHasUser(onlyFragment, hasUser -> {
                    if (hasUser != null && hasUser) {
                        // The first argument is an explicit null and the item id names the item
                        // the new condition belongs to.
                        onlyFragment.getHostCallbacks().showFragment(ConditionEditFragment
                                .newInstance((String) null, detailed.getId()), null);
                    }
                    else {
                        NavigationHelperKt.showDefaultLogin(onlyFragment);
                    }
                    return null;
                });
                break;
            }

            case OPEN_STATISTICS:
                onlyFragment.showSubmodule(StatisticsFragment.create(detailed.getId()));
                break;

            case OPEN_DETAILS:
                onlyFragment.showSubmodule(OoiDetailedSectionsFragment.newInstance());
                break;

            case OPEN_DESCRIPTION:
                // Knowledge pages get their own flag when the description sheet is built; the
                // dialog is tagged with the constant's name.
                onlyFragment.showDialog(
                        DescriptionBottomSheetFragment
                                .newInstanceForDetailed(context, detailed, detailed.getType() == OoiType.KNOWLEDGE_PAGE),
                        OPEN_DESCRIPTION.name());
                break;

            case OPEN_STAGES:
                onlyFragment.showSubmodule(OoiListModuleFragment.newInstance(R.string.stages,
                        SnippetListFragment.builder().setIds(OoiDetailedUtils.getStageIds(detailed))));
                break;

            case OPEN_FACILITY_DOCUMENTS: {
                // Non-facility items get an empty list, so no list or dialog opens.
                @NonNull
                List<Document> documents = detailed.getType() == OoiType.FACILITY ? ((Facility) detailed).getDocuments() : Collections.emptyList();
                if (!documents.isEmpty()) {
                    final List<GenericItemsFragment.Item> items = new ArrayList<>();
                    for (Document document : documents) {
                        String url = document.getUrl();
                        // Documents without a URL are skipped, so the count below can be smaller
                        // than the facility's document count.
                        if (url == null || url.isEmpty()) {
                            continue;
                        }
                        String description = null;
                        Bundle arguments = new Bundle();
                        BundleUtils.put(arguments, "argument_document", document);
                        // Untitled documents get a title built from the document_value resource
                        // with the document id filled in.
                        String title = document.getTitle() != null ? document.getTitle() :
                                PlaceholderBuilder.ofResource(context, R.string.document_value)
                                        .putValue(document.getId())
                                        .getText();
                        // Each item opens a PdfDialogFragment whose arguments carry the document
                        // under "argument_document".
                        final GenericItemsFragment.Item item = GenericItemsFragment.createDialogItem(title, description, PdfDialogFragment.class, arguments, false);

                        items.add(item);
                    }
                    // Two or more usable documents open a list screen, exactly one opens directly,
                    // and none opens nothing. Example: three documents, one with an empty URL,
                    // give two items and therefore the list.
                    if (items.size() > 1) {
                        onlyFragment.getHostCallbacks()
                                .showFragment(GenericItemsFragment.newInstance(onlyFragment.getString(R.string.document), items),
                                        null);
                    }
                    else if (items.size() == 1) {
                        GenericItemsFragment.Item item = items.get(0);
                        GenericItemsFragment.openItem(activity, onlyFragment.getHostCallbacks(), item);
                    }
                }
                break;
            }

            case OPEN_PART_OF_STAGES: {
                // The list of stages this item belongs to is combined with the item's own stage
                // ids before the count is checked.
                List<String> ids = OoiDetailedUtils.getStagePartOfIds(detailed);
                ids.addAll(OoiDetailedUtils.getStageIds(detailed));
                // More than one id opens a map list; otherwise the single id opens as a detail,
                // with this item's type passed as the type hint.
                if (ids.size() > 1) {
                    final MapListModuleFragment fragment = MapListModuleFragment.Companion.newInstance(
                            onlyFragment.getString(R.string.stages),
                            SnippetListFragment.builder().setIds(ids));
                    onlyFragment.getHostCallbacks().showFragment(fragment, null);
                }
                else {
                    onlyFragment.getHostCallbacks().showFragment(OoiDetailFragment.newInstance(ids.get(0), detailed.getType()), null);
                }
                break;
            }

            case OPEN_RESPONSIBLES: {
                // Responsible persons open in a list-only view because the list is built from
                // their ids; without any persons nothing opens.
                final Facility facility = detailed.getType() == OoiType.FACILITY ? ((Facility) detailed) : null;
                if (facility != null && !facility.getResponsiblePersons().isEmpty()) {
                    final MapListModuleFragment fragment = MapListModuleFragment.Companion.
                            newInstance(
                                    onlyFragment.getString(R.string.responsiblePersons),
                                    false,
                                    0,
                                    new MapListModuleFragment.NavigationItem[] { MapListModuleFragment.NavigationItem.LIST },
                                    SnippetListFragment.builder().setIds(CollectionUtils.asIdList(facility.getResponsiblePersons()))
                            );
                    onlyFragment.getHostCallbacks().showFragment(fragment, null);
                }
                break;
            }

            case OPEN_POI_RECOMMENDATIONS: {
                final MapListModuleFragment fragment = MapListModuleFragment.Companion.newInstance(onlyFragment.getString(R.string.nearby),
                        SnippetListFragment.builder().setIds(OoiDetailedUtils.getRecommendationIds(detailed)));
                onlyFragment.getHostCallbacks().showFragment(fragment, null);
                break;
            }

            case OPEN_TOUR_RECOMMENDATIONS: {
                final MapListModuleFragment fragment = MapListModuleFragment.Companion.newInstance(onlyFragment.getString(R.string.poi_tourRecommendations),
                        SnippetListFragment.builder().setIds(OoiDetailedUtils.getTourRecommendationIds(detailed)));
                onlyFragment.getHostCallbacks().showFragment(fragment, null);
                break;
            }

            case OPEN_SIGNPOST_DETAILS:
                onlyFragment.showSubmodule(SignpostFragment.newInstance(detailed));
                break;

            case OPEN_TRANSIT_TOURS: {
                final MapListModuleFragment fragment = MapListModuleFragment.Companion.newInstance(onlyFragment.getString(R.string.transitionsToFurtherHuts),
                        SnippetListFragment.builder().setIds(OoiDetailedUtils.getTransitTourIds(detailed)));
                onlyFragment.getHostCallbacks().showFragment(fragment, null);
                break;
            }

            case OPEN_ACCESS_TOURS: {
                final MapListModuleFragment fragment = MapListModuleFragment.Companion.newInstance(onlyFragment.getString(R.string.access_tours_section_title),
                        SnippetListFragment.builder().setIds(OoiDetailedUtils.getAccessTourIds(detailed)));
                onlyFragment.getHostCallbacks().showFragment(fragment, null);
                break;
            }

            case OPEN_ACCESSIBILITY_REPORT: {
                final List<String> accessibilityReportIds = OoiDetailedUtils.getAccessibilityReportIds(detailed);
                // A single report opens straight as an ACCESSIBILITY_REPORT detail; any other
                // count opens a default-style list submodule.
                if (accessibilityReportIds.size() == 1) {
                    onlyFragment.getHostCallbacks().showFragment(OoiDetailFragment.newInstance(accessibilityReportIds.get(0), OoiType.ACCESSIBILITY_REPORT), null);
                }
                else {
                    onlyFragment.showSubmodule(OoiListModuleFragment.newInstance(R.string.accessibility,
                            SnippetListFragment.builder().asDefault().setIds(accessibilityReportIds)));
                }
                break;
            }

            case OPEN_POIS: {
                final MapListModuleFragment fragment = MapListModuleFragment.Companion.newInstance(onlyFragment.getString(R.string.sights),
                        SnippetListFragment.builder().setQuery(PoisContentQuery.builder().organizationId(detailed.getId()).build()));
                onlyFragment.getHostCallbacks().showFragment(fragment, null);
                break;
            }

            case OPEN_HUTS: {
                final MapListModuleFragment fragment = MapListModuleFragment.Companion.newInstance(
                        onlyFragment.getString(R.string.huts),
                        SnippetListFragment.builder().setQuery(HutsContentQuery.builder().organizationId(detailed.getId()).build()));
                onlyFragment.getHostCallbacks().showFragment(fragment, null);
                break;
            }

            case OPEN_LODGINGS: {
                final MapListModuleFragment fragment = MapListModuleFragment.Companion.newInstance(
                        onlyFragment.getString(R.string.lodgings),
                        SnippetListFragment.builder().setQuery(LodgingsContentQuery.builder().organizationId(detailed.getId()).build()));
                onlyFragment.getHostCallbacks().showFragment(fragment, null);

                break;
            }

            case OPEN_REST_STOPS: {
                final MapListModuleFragment fragment = MapListModuleFragment.Companion.newInstance(onlyFragment.getString(R.string.reststops),
                        SnippetListFragment.builder().setIds(OoiDetailedUtils.getRestStopIds(detailed)));
                onlyFragment.getHostCallbacks().showFragment(fragment, null);
                break;
            }

            case OPEN_SKI_RESORT_REST_STOPS: {
                final MapListModuleFragment fragment = MapListModuleFragment.Companion.newInstance(onlyFragment.getString(R.string.skiresort_reststops),
                        SnippetListFragment.builder().setIds(OoiDetailedUtils.getRestStopIds(detailed)));
                onlyFragment.getHostCallbacks().showFragment(fragment, null);
                break;
            }

            case OPEN_SKI_LODGINGS: {
                final MapListModuleFragment fragment = MapListModuleFragment.Companion.newInstance(onlyFragment.getString(R.string.lodgings),
                        SnippetListFragment.builder().setIds(OoiDetailedUtils.getLodgingIds(detailed)));
                onlyFragment.getHostCallbacks().showFragment(fragment, null);
                break;
            }

            case OPEN_SOCIAL_PROFILE_FACEBOOK: {
                final Organization organization = detailed.getType() == OoiType.ORGANIZATION ? ((Organization) detailed) : null;
                if (organization != null) {
                    // Each profile URL comes from the organization's web profile and goes through
                    // openUri, so the in-app web view is used when no external handler exists.
                    openUri(onlyFragment, organization.getWebProfile().getFacebook());
                }
                break;
            }

            case OPEN_SOCIAL_PROFILE_INSTAGRAM: {
                final Organization organization = detailed.getType() == OoiType.ORGANIZATION ? ((Organization) detailed) : null;
                if (organization != null) {
                    openUri(onlyFragment, organization.getWebProfile().getInstagram());
                }
                break;
            }

            case OPEN_SOCIAL_PROFILE_GOOGLE: {
                final Organization organization = detailed.getType() == OoiType.ORGANIZATION ? ((Organization) detailed) : null;
                if (organization != null) {
                    openUri(onlyFragment, organization.getWebProfile().getGoogle());
                }
                break;
            }

            case OPEN_SOCIAL_PROFILE_LINKED_IN: {
                final Organization organization = detailed.getType() == OoiType.ORGANIZATION ? ((Organization) detailed) : null;
                if (organization != null) {
                    openUri(onlyFragment, organization.getWebProfile().getLinkedIn());
                }
                break;
            }

            case OPEN_SOCIAL_PROFILE_TWITTER: {
                final Organization organization = detailed.getType() == OoiType.ORGANIZATION ? ((Organization) detailed) : null;
                if (organization != null) {
                    openUri(onlyFragment, organization.getWebProfile().getTwitter());
                }
                break;
            }

            case OPEN_SOCIAL_PROFILE_XING: {
                final Organization organization = detailed.getType() == OoiType.ORGANIZATION ? ((Organization) detailed) : null;
                if (organization != null) {
                    openUri(onlyFragment, organization.getWebProfile().getXing());
                }
                break;
            }

            case OPEN_SOCIAL_PROFILE_YOUTUBE: {
                final Organization organization = detailed.getType() == OoiType.ORGANIZATION ? ((Organization) detailed) : null;
                if (organization != null) {
                    openUri(onlyFragment, organization.getWebProfile().getYoutube());
                }
                break;
            }

            case OPEN_ORGANIZATION_CONDITIONS:
                onlyFragment.showSubmodule(OoiListModuleFragment.newInstance(R.string.currentConditions,
                        SnippetListFragment.builder().setQuery(ConditionsContentQuery.builder().organizationId(detailed.getId()).build())));
                break;

            case OPEN_CONDITIONS:
                onlyFragment.showSubmodule(OoiListModuleFragment.newInstance(R.string.currentConditions,
                        SnippetListFragment.builder().setQuery(RelatedQuery.builder().id(detailed.getId()).type(RelatedQuery.Type.CONDITIONS).build())));
                break;

            case OPEN_ORGANIZATION_LISTS:
                onlyFragment.showSubmodule(OoiListModuleFragment.newInstance(R.string.lists,
                        SnippetListFragment.builder().setQuery(BasketsContentQuery.builder().organizationId(detailed.getId()).build())));
                break;

            case OPEN_AUTHORS:
                onlyFragment.showSubmodule(OoiListModuleFragment.newInstance(R.string.authors,
                        SnippetListFragment.builder().asDefault().setQuery(AuthorsContentQuery.builder().organizationId(detailed.getId()).build())));
                break;

            case OPEN_ORGANIZATION_TOURS: {
                // show tours from organization
                final MapListModuleFragment fragment = MapListModuleFragment.Companion.newInstance(onlyFragment.getString(R.string.tours),
                        SnippetListFragment.builder().setQuery(ToursContentQuery.builder().organizationId(detailed.getId()).build()));
                onlyFragment.getHostCallbacks().showFragment(fragment, null);
                break;
            }

            case OPEN_WEBSITE:
                openUri(onlyFragment, OoiDetailedUtils.getHomepage(detailed));
                break;

            case OPEN_CONTACT:
                onlyFragment.showSubmodule(ContactFragment.onAddNewClick());
                break;

            case OPEN_CURRENT_INFORMATION:
                onlyFragment.showSubmodule(ConditionsAndProtectedAreasFragment.newInstance());
                break;

            case OPEN_SKI_RESORT_CURRENT_INFORMATION:
                onlyFragment.showSubmodule(SkiResortInfo.onAddNewClick());
                break;

            case OPEN_SKIPASSES:
                onlyFragment.showSubmodule(SkiPassModule.newInstance(context));
                break;

            case OPEN_ROADBOOK:
                onlyFragment.showSubmodule(DirectionsFragment.onAddNewClick());
                break;

            case OPEN_AUTHOR:
                // Relies on the author check in isActionAvailable; the shared-element transitions
                // are passed along to the profile screen.
                onlyFragment.getHostCallbacks().showFragment(UserProfileModule.newInstanceForAuthor(detailed.getMeta().getAuthor()), null, null, transitions);
                break;

            case OPEN_SOURCE: {
                // Source and id are checked again here before the source is opened as a detail
                // with transitions.
                Source source = detailed.getMeta() != null ? detailed.getMeta().getSource() : null;
                if (source != null && source.getId() != null) {
                    onlyFragment.getHostCallbacks().showFragment(OoiDetailFragment.newInstance(source), null, null, transitions);
                }

                break;
            }

            case OPEN_ALL_DATES:
                onlyFragment.showSubmodule(EventDatesFragment.newInstance(context));

                break;

            case SHOW_MORE_MENU:
                showMoreMenu(onlyFragment, detailed);
                break;

            case REQUEST_SOCIAL_GROUP_JOIN: {
                // The social group requests are fired without a listener here, so the screen is
                // not refreshed from this code after they finish.
                RepositoryManager.instance(context).getSocialGroups().request(detailed.getId());
                break;
            }

            case JOIN_SOCIAL_GROUP: {
                RepositoryManager.instance(context).getSocialGroups().join(detailed.getId());
                break;
            }

            case ACCEPT_SOCIAL_GROUP_INVITATION: {
                RepositoryManager.instance(context).getSocialGroups().accept(detailed.getId());
                break;
            }

            case REJECT_SOCIAL_GROUP_INVITATION: {
                RepositoryManager.instance(context).getSocialGroups().reject(detailed.getId());
                break;
            }

            case LEAVE_SOCIAL_GROUP: {
                RepositoryManager.instance(context).getSocialGroups().leave(detailed.getId());
                break;
            }

            case OPEN_SOCIAL_GROUPS_PARTICIPANTS: {
                // The members screen gets the group id and whether the current user is an admin;
                // the cast relies on availability limiting this action to social groups.
                onlyFragment.getHostCallbacks().showFragment(
                        SocialGroupMembersFragment.newInstance(detailed.getId(), SocialGroupParticipantUtils.isCurrentUserAdmin((SocialGroup) detailed, context)),
                        null);
                break;
            }

            case REQUEST_CHALLENGE_SIGNUP: {
                // The challenge terms are HTML and are turned into plain text for the dialog
                // message; the dialog is tagged REQUEST_CHALLENGE_SIGNUP.
                onlyFragment.showDialog(AlertDialogFragment.builder()
                        .setMessage(HtmlUtils.htmlToText((detailed).getTexts().getTerms())
                                .toString())
                        .setPositiveButton(context.getResources()
                                .getString(R.string.challenge_acceptTermsSignUp))
                        .setNegativeButton(onlyFragment.getString(R.string.cancel))
                        .build(), REQUEST_CHALLENGE_SIGNUP.name());
                break;
            }

            case CHALLENGE_SIGNUP: {
                // Signs the user up to the challenge; the listener reports success through a
                // toast, a sync and analytics.
                RepositoryManager.instance(context)
                        .getChallenges()
                        .signup(((Challenge) detailed))
                        .async(createSignupListener(onlyFragment, detailed));
                break;
            }

            case CHALLENGE_LEAVE: {
                RepositoryManager.instance(context)
                        .getChallenges()
                        .leave(((Challenge) detailed))
                        .async(result -> {
                            // Null or false results skip analytics, but the sync and the closing
                            // of the detail screen happen either way.
                            if (result != null && result) {
                                AnalyticsFacade.trackChallengeLeave(((Challenge) detailed).get("id").toString(), detailed.getTitle());
                            }
                            RepositoryManager.instance(context).requestSync(Repository.Type.CHALLENGES);
                            onlyFragment.close();
                        });
                break;
            }

            case REQUEST_CHALLENGE_LEAVE: {
                onlyFragment.showDialog(AlertDialogFragment.builder()
                        .setMessage(context.getResources().getString(R.string.challenges_leavechallenge_alert_message))
                        .setPositiveButton(context.getResources().getString(R.string.challenges_leavechallenge))
                        .setNegativeButton(onlyFragment.getString(R.string.cancel))
                        .build(), REQUEST_CHALLENGE_LEAVE.name());
                break;
            }

            case OPEN_RELATED_TRACKS: {
                onlyFragment.showSubmodule(ChallengeTracksFragment.newInstance(detailed.getId()));
                break;
            }

            case OPEN_CHALLENGES_LEADERBOARD: {
                onlyFragment.showSubmodule(ChallengeLeaderboardContainerFragment.newInstance(detailed.getId()));
                break;
            }

            case OPEN_ORGANIZATION: {
                // Only the first sponsor is opened. A sponsor without a primary image is opened
                // without an image id.
                if (detailed instanceof Challenge && ((Challenge) detailed).getSponsoredBy() != null && !((Challenge) detailed).getSponsoredBy().isEmpty()) {
                    // Only the first sponsor's id, title and primary image id are used.
                    final String orgId = ((Challenge) detailed).getSponsoredBy().get(0).getId();
                    final String orgName = ((Challenge) detailed).getSponsoredBy().get(0).getTitle();
                    final String primaryImageId = ((Challenge) detailed).getSponsoredBy().get(0).getPrimaryImage() != null
                            ? ((Challenge) detailed).getSponsoredBy().get(0).getPrimaryImage().getId() : null;

                    onlyFragment.getHostCallbacks().showFragment(OoiDetailFragment.newInstance(orgId, orgName, OoiType.ORGANIZATION, primaryImageId, null, null), null, null, transitions);
                }
                break;
            }

            case CHALLENGE_POI_CHECK_IN: {
                // Without a last known location the check-in does nothing and shows no message.
                Location location = LocationProvider.getLastLocation(context);
                if (location != null) {
                    ChallengeTracker
                            .Companion.getInstance(context)
                            .loadChallengesNear(GeoExtensionsKt.toApiLocation(location))
                            .async(createChallengeListener(onlyFragment, detailed));
                }
                break;
            }

            case OPEN_CHALLENGES_REWARDS: {
                openUri(onlyFragment, ((Challenge) detailed).getPrizeButtonUrl());
                break;
            }

            case OPEN_MAP: {
                onlyFragment.showMapTab();
                break;
            }

            case BOOKMARK: {
                // Logged-in users get the basket bookmark dialog for this item; others are sent to
                // the default login.
                MembershipGate.observeHasUser(onlyFragment, hasUser -> {
                    if (hasUser) {
                        onlyFragment.showDialog(BasketBookmarkDialog.newInstance(detailed), BOOKMARK.name());
                    }
                    else {
                        NavigationHelperKt.showDefaultLogin(onlyFragment);
                    }
                    return null;
                });
                break;
            }

            case FOLLOW: {
                // Only Basket items are handled; the current starred state decides between unstar
                // and star, and both report through the same star listener.
                if (detailed instanceof Basket) {
                    MembershipGate.observeHasUser(onlyFragment, hasUser -> {
                        if (hasUser) {
                            StarredBasketsRepository starredBasketsRepository = RepositoryManager.instance(context).getStarredBaskets();

                            if (starredBasketsRepository.isStarred((Basket) detailed)) {
                                RepositoryManager.instance(context).getStarredBaskets().unstar((Basket) detailed).async(createStarListener(onlyFragment, detailed));
                            }
                            else {
                                RepositoryManager.instance(context).getStarredBaskets().star((Basket) detailed).async(createStarListener(onlyFragment, detailed));
                            }
                        }
                        else {
                            NavigationHelperKt.showDefaultLogin(onlyFragment);
                        }

                        return null;
                    });
                }
                break;
            }

            case TOGGLE_ON_MY_MAP: {
                MembershipGate.observeHasProUser(onlyFragment, hasProUser -> {
                    // Non-pro users are shown the MY_MAP knowledge page and the basket is left
                    // unchanged.
                    if (!hasProUser) {
                        NavigationHelper.showKnowledgePage(onlyFragment, new KnowledgePageFragment.Config(NavigationHelper.HelpPage.MY_MAP));
                        return null;
                    }

                    RepositoryManager repositoryManager = RepositoryManager.instance(context);
                    // Checks membership in the local MY_MAP basket. The fragment's temporary value
                    // is set to true before adding and to false before removing, before the
                    // request completes.
                    if (!repositoryManager.getBaskets().isContainedIn(BasketsRepository.BasketId.MY_MAP.getLocalId(), detailed.getId())) {
                        onlyFragment.setTemporaryValue(true);
                        repositoryManager.getBaskets()
                                .updateItems(BasketsRepository.BasketId.MY_MAP.getLocalId(), BasketsRepository.Utils.BasketOp.ADD, detailed.getId())
                                .async(basket -> onBasketAdded(onlyFragment, detailed, repositoryManager, basket));
                    }
                    else {
                        onlyFragment.setTemporaryValue(false);
                        repositoryManager.getBaskets()
                                .updateItems(BasketsRepository.BasketId.MY_MAP.getLocalId(), BasketsRepository.Utils.BasketOp.REMOVE, detailed.getId())
                                .async(basket -> onBasketRemoved(onlyFragment, detailed, repositoryManager, basket));
                    }
                    return null;
                });
                break;
            }

            case SEND_QR_CODE:
            case PRINT_OR_SEND_PDF:
            case OPEN_TOUR_PLANNER:
                break;

            case SET_PUBLIC: {
                // Only TOUR and SOCIAL_GROUP are handled; any other type leaves the item
                // unchanged.
                switch (detailed.getType()) {
                    case TOUR:
                        Tour tour = (Tour) detailed;
                        // Publishing copies the tour and its meta through builders with the
                        // workflow set to PUBLISHED, then submits the copy with tryUpdate.
                        RepositoryManager.instance(context)
                                .getTours()
                                .tryUpdate(tour.newBuilder()
                                        .meta(tour.getMeta().newBuilder()
                                                .workflow(Meta.WorkflowState.PUBLISHED)
                                                .build())
                                        .build())
                                .async(createTourListener(onlyFragment));
                        break;

                    case SOCIAL_GROUP:
                        SocialGroup socialGroup = (SocialGroup) detailed;
                        RepositoryManager.instance(context)
                                .getSocialGroups()
                                .tryUpdate(socialGroup.newBuilder()
                                        .groupState(GroupState.PUBLIC)
                                        .build())
                                .async(createSocialGroupListener(onlyFragment));
                        break;
                }
                break;
            }

            case DOWNLOAD_WITHOUT_IMAGES:
            case DOWNLOAD: {
                // The offline save runs as a service keyed by "ooi_id"; "should_save_media" is
                // true only for DOWNLOAD, not for DOWNLOAD_WITHOUT_IMAGES.
                Intent intent = new Intent(activity, SaveOfflineService.class);
                intent.putExtra("ooi_id", detailed.getId());
                intent.putExtra("should_save_media", this == DOWNLOAD);
                activity.startService(intent);

                // The offline maps screen is opened right after the service starts, so the
                // download's progress shows there.
                onlyFragment.startActivity(IntentFactory.createOfflineMapsIntent(context));
                break;
            }

            case REQUEST_DOWNLOAD: {
                // Branches are checked in order: no entitlement outside a destination app, then an
                // existing download, then connectivity. Entitlement comes first so users without
                // it see the SAVE_OFFLINE knowledge page rather than a removal or network message.
                MembershipGate.observeOfflineStorageOrPro(onlyFragment, allowed -> {
                    if (!allowed && !onlyFragment.getResources().getBoolean(R.bool.destination_app__enabled)) {
                        NavigationHelper.showKnowledgePage(onlyFragment, new KnowledgePageFragment.Config(NavigationHelper.HelpPage.SAVE_OFFLINE));
                    }
                    else if (OfflineMapsLiveData.isOffline(context, detailed.getId())) {
                        // already downloaded, offer removal
                        onlyFragment.showDialog(
                                AlertDialogFragment.builder()
                                        .setTitle(onlyFragment.getString(R.string.save_offline_popup_title))
                                        .setMessage(onlyFragment.getString(R.string.save_offline_popup_remove_message))
                                        .setNegativeButton(onlyFragment.getString(R.string.cancel))
                                        .setPositiveButton(onlyFragment.getString(R.string.ok))
                                        .setTags(CollectionUtils.wrap("remove_download"))
                                        .build(),
                                REQUEST_DOWNLOAD.name());
                    }
                    else if (ConnectivityUtils.isNetworkAvailable(context)) {
                        // While a save is already running, a toast is shown instead of starting a
                        // second one.
                        if (!SaveOfflineService.isRunning()) {
                            // More than one image, or a facility with more than one document,
                            // leads to the confirmation dialog with the media checkbox; otherwise
                            // the download starts at once. Example: one image and no documents go
                            // straight to DOWNLOAD.
                            if ((detailed.getImages() != null && detailed.getImages().size() > 1) || ((detailed.getType() == OoiType.FACILITY) && (((Facility) detailed).getDocuments().size() > 1))) {
                                // The dialog waits until the map is ready because its message
                                // names the current map style.
                                onlyFragment.getMapHost().whenMapReady(mapInteraction -> {
                                    showDownloadDialog(onlyFragment, context, detailed, mapInteraction);
                                });
                            }
                            else {
                                // Calls execute again with DOWNLOAD, which repeats the state-saved
                                // and attachment guards before the service starts.
                                DOWNLOAD.execute(onlyFragment, detailed, transitions);
                            }
                        }
                        else {
                            Toast.makeText(context, R.string.download_in_progress, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Toast noInternetConnectToast = Toast.makeText(context, R.string.no_internet_connect, Toast.LENGTH_SHORT);
                        // The no-connection toast sits at the bottom, 80 dp up, converted to
                        // pixels for the current display.
                        noInternetConnectToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, DisplayUtils.dpToPixelSize(context, 80.0f));
                        noInternetConnectToast.show();
                    }

                    return null;
                });
                break;
            }
            case REMOVE_DOWNLOAD: {
                // Without a stored offline id nothing is deleted and nothing is shown.
                String offlineId = OfflineMapsLiveData.getOfflineIdFor(context, detailed.getId());
                if (offlineId != null) {
                    OfflineUtils.deleteOfflineRegions(context, CollectionUtils.wrap(offlineId));
                }
                break;
            }

            case CALL_PHONE: {
                final Organization organization = detailed.getType() == OoiType.ORGANIZATION ? ((Organization) detailed) : null;
                if (organization != null) {
                    onlyFragment.startActivity(IntentFactory.createDialIntent(organization.getContact().getPhone()));
                }
                break;
            }

            case CALL_CELL_PHONE: {
                final Organization organization = detailed.getType() == OoiType.ORGANIZATION ? ((Organization) detailed) : null;
                if (organization != null) {
                    onlyFragment.startActivity(IntentFactory.createDialIntent(organization.getContact().getCellPhone()));
                }
                break;
            }
            case EMAIL: {
                final Organization organization = detailed.getType() == OoiType.ORGANIZATION ? ((Organization) detailed) : null;
                if (organization != null) {
                    // A null email intent means none could be built for the address, and nothing
                    // is started.
                    final Intent email = IntentFactory.createEmailIntent(context, organization.getContact().getEmail());
                    if (email != null) {
                        onlyFragment.startActivity(email);
                    }
                }
                break;
            }

            case FLIGHT_3D: {
                // Network is checked first, because the 3D flight cannot run offline and the user
                // gets a toast explaining this.
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    Toast.makeText(context, R.string.alert_3dflight_failedOffline, Toast.LENGTH_LONG).show();
                    break;
                }

                if (!onlyFragment.requireContext().getResources().getBoolean(R.bool.flight_3d__enabled)) {
                    break;
                }

                // Destination apps open the 3D view without any pro check.
                if (onlyFragment.requireContext().getResources().getBoolean(R.bool.destination_app__enabled)) {
                    onlyFragment.getHostCallbacks().showFragment(Object3DFragment.newInstance(detailed.getId(), detailed.getTitle()), null);
                    break;
                }

                // Other apps decide through the pro checker: pro users get the 3D view, the rest
                // get the FLIGHT_3D knowledge page.
                MembershipGate.observeHasProUserByChecker(onlyFragment, hasProUser -> {
                    if (hasProUser) {
                        onlyFragment.getHostCallbacks().showFragment(Object3DFragment.newInstance(detailed.getId(), detailed.getTitle()), null);
                    }
                    else {
                        NavigationHelper.showKnowledgePage(onlyFragment, new KnowledgePageFragment.Config(NavigationHelper.HelpPage.FLIGHT_3D));
                    }

                    return null;
                });
                break;
            }

            case FLIGHT_VIDEO_CREATION: {
                MembershipGate.observeHasProUser(onlyFragment, hasProUser -> {
                    // Non-pro users get the EmptyContentRequest dialog; the second if handles pro
                    // users.
                    if (!hasProUser) {
                        onlyFragment.showDialog((BaseDialogFragment) EmptyContentRequest.create(), (String) null);
                    }

                    if (hasProUser) {
                        // When DialogSettings says the "flight_3d_video_creation" dialog should
                        // still show, the knowledge page with an OPEN_FEATURE action appears
                        // instead of the video creation screen.
                        if (new DialogSettings(context).shouldShowDialog("flight_3d_video_creation")) {
                            NavigationHelper.showKnowledgePage(
                                    onlyFragment,
                                    new KnowledgePageFragment.Config(NavigationHelper.HelpPage.FLIGHT_3D_VIDEOS,
                                            KnowledgePageFragment.ActionType.OPEN_FEATURE),
                                    "dialog_flight_3d_video_creation");
                        }
                        else {
                            onlyFragment.getHostCallbacks().showFragment(VideoCreationFragment.Companion.newInstance(detailed.getId(), detailed.getType(), detailed.getTitle()), null);
                        }
                    }
                    return null;
                });
                break;
            }
            case EXPORT_GPX: {
                // Same type guard as availability, repeated because execute can be called without
                // checking availability first.
                if (detailed.getType() != OoiType.TOUR && detailed.getType() != OoiType.TRACK) {
                    break;
                }

                if (!ConnectivityUtils.isNetworkAvailable(context)) {
                    onlyFragment.showDialog(AlertDialogFragment.builder()
                            .setMessage(context.getString(R.string.alert_gpx_export_failed_offline))
                            .setPositiveButton(context.getString(R.string.ok))
                            .build(), EXPORT_GPX.name());
                    // Returning here has the same effect as break, since nothing follows the
                    // switch.
                    return;
                }

                // Outside a branded community the export dialog opens without login; inside one a
                // logged-in user is required.
                if (!onlyFragment.getResources().getBoolean(R.bool.community__branded_community)) {
                    onlyFragment.showDialog(GPXDialogFragment.newExportInstance(detailed), EXPORT_GPX.name());
                    break;
                }

                MembershipGate.observeHasUser(onlyFragment, hasUser -> {
                    if (hasUser) {
                        onlyFragment.showDialog(GPXDialogFragment.newExportInstance(detailed), EXPORT_GPX.name());
                    }
                    else {
                        NavigationHelperKt.showDefaultLogin(onlyFragment);
                    }
                    return null;
                });
                break;
            }

            case COPY_ROUTE: {
                // Opens the tour planner seeded with this tour's id, so a new route is built from
                // it.
                onlyFragment.getHostCallbacks().showFragment(TourPlannerFragment.newInstanceForId(detailed.getId()), null);
                break;
            }

            case CONVERT_PLAN_TO_ROUTE: {
                final Tour tour = (Tour) detailed;
                // remove the plan label
                Set<Label> labels = tour.getLabels() != null ? new HashSet<>(tour.getLabels()) : new HashSet<>();
                labels.remove(Label.PLAN);

                // The update also regenerates the tour's tags through Utils.generateTagsFor;
                // tryUpdate may return null, in which case no request is sent and no editor opens.
                BaseRequest<Tour> tourRequest = RepositoryManager.instance(context).getTours()
                        .tryUpdate(tour.newBuilder()
                                .labels(labels)
                                .properties(Utils.generateTagsFor(context, tour))
                                .build());

                if (tourRequest != null) {
                    tourRequest.async(createTourActionListener(onlyFragment, TourEditFragment.EditOrigin.EDIT_TOUR));
                }
                break;
            }

            case REQUEST_CONVERT_PLAN_TO_ROUTE: {
                onlyFragment.showDialog(AlertDialogFragment.builder()
                                .setMessage(onlyFragment.getString(R.string.createRoute_check))
                                .setPositiveButton(onlyFragment.getString(R.string.complete_tour))
                                .setNegativeButton(onlyFragment.getString(R.string.cancel))
                                .build(),
                        REQUEST_CONVERT_PLAN_TO_ROUTE.name());
                break;
            }

            case CONVERT_TRACK_TO_ROUTE: {
                final Track track = (Track) detailed;
                // The track is imported by id as a tour; a null request means nothing is imported
                // and no editor opens.
                BaseRequest<Tour> trackRequest = RepositoryManager.instance(context.getApplicationContext()).getTours().importTrack(track.getId());
                if (trackRequest != null) {
                    trackRequest.async(createTourActionListener(onlyFragment, TourEditFragment.EditOrigin.CONVERT_TRACK));
                }
                break;
            }

            case REQUEST_CONVERT_TRACK_TO_ROUTE: {
                onlyFragment.showDialog(
                        AlertDialogFragment.builder()
                                .setMessage(onlyFragment.getString(R.string.createRoute_text))
                                .setPositiveButton(onlyFragment.getString(R.string.createRoute))
                                .setNegativeButton(onlyFragment.getString(R.string.cancel))
                                .build(), REQUEST_CONVERT_TRACK_TO_ROUTE.name());
                break;
            }

            case CLAIM_RESPONSIBILITY: {
                // The user comes from the membership observer, and the claim conditions are
                // checked again against that user before any change.
                MembershipGate.observeUser(onlyFragment, user -> {

                    Facility facility = null;
                    if (detailed.getType() == OoiType.FACILITY) {
                        facility = (Facility) detailed;
                    }

                    if (facility != null && user != null && user.isFacilityResponsible() &&
                            !RepositoryManager.instance(context).utils().isContainedIn(user, facility.getResponsiblePersons())) {

                        // The user is appended to the list returned by getResponsiblePersons, and
                        // that list is put into a rebuilt facility for tryUpdate.
                        List<UserSnippet> responsiblePersons = facility.getResponsiblePersons();
                        responsiblePersons.add(user);
                        BaseRequest<Facility> facilityRequest = RepositoryManager.instance(context).getFacilities().tryUpdate(
                                facility.newBuilder().responsiblePersons(responsiblePersons).build());

                        if (facilityRequest != null) {
                            facilityRequest.async(createFacilityListener(onlyFragment));
                        }
                    }
                    return null;
                });
                break;
            }

            case START_NAVIGATION:
            case USE_AS_TEMPLATE: {
                // Logged-in users get the track recorder once the map is ready; others are sent to
                // the default login.
                MembershipGate.observeHasUser(onlyFragment, hasUser -> {
                    if (hasUser) {
                        // show track recorder
                        onlyFragment.getMapHost().whenMapReady(mapInteraction -> {
                            showTrackRecorder(detailed, onlyFragment, mapInteraction);
                        });
                    }
                    else {
                        NavigationHelperKt.showDefaultLogin(onlyFragment);
                    }
                    return null;
                });
                break;
            }

            case SHOW_KNOWLEDGE_PAGE_EXPLORERS_CHOICE: {
                NavigationHelper.showKnowledgePage(onlyFragment, new KnowledgePageFragment.Config(NavigationHelper.HelpPage.EXPLORERS_CHOICE));
                break;
            }

            case SHOW_KNOWLEDGE_PAGE_VERIFIED_PARTNER: {
                NavigationHelper.showKnowledgePage(onlyFragment, new KnowledgePageFragment.Config(NavigationHelper.HelpPage.VERIFIED_PARTNER));
                break;
            }

            case EXTENDED_ELEVATION_PROFILE: {
                // Shows the extended elevation profile for the item as a dialog without a tag.
                onlyFragment.showDialog((BaseDialogFragment) ElevationProfileFragment.newInstance(detailed), (String) null);
                break;
            }

            default:
                // Constants without a branch here are reported through the debug log instead of
                // failing.
                DebugLog.logError(OoiAction.class.getName(), "Missing action implementation for " + this);
                break;
        }
    }

    /**
     * Refreshes the basket display with the updated basket and a set holding the item id, then
     * syncs both the baskets and my-map repositories.
     */
    private void onBasketAdded(OoiDetailFragment onlyFragment, OoiDetailed detailed, RepositoryManager repositoryManager, Basket basket)
    {
        onlyFragment.showBasket(null, basket, new HashSet<String>()
        {
            {
                add(detailed.getId());
            }
        });
        repositoryManager.requestSync(Repository.Type.BASKETS, Repository.Type.MY_MAP);
    }

    /**
     * Same as onBasketAdded, after removal from MY_MAP; the one-element id set is built with
     * CollectionUtils.wrapInSet.
     */
    private static void onBasketRemoved(OoiDetailFragment onlyFragment, OoiDetailed detailed, RepositoryManager repositoryManager, Basket basket)
    {
        onlyFragment.showBasket(null, basket, CollectionUtils.wrapInSet(detailed.getId()));
        repositoryManager.requestSync(Repository.Type.BASKETS, Repository.Type.MY_MAP);
    }

    /**
     * Builds the download confirmation that REQUEST_DOWNLOAD shows for items with several images
     * or documents; it is tagged "start_download" and shown under the REQUEST_DOWNLOAD name.
     */
    private static void showDownloadDialog(@NonNull OoiDetailFragment onlyFragment, Context context, OoiDetailed detailed, MapBoxFragment.MapInteraction mapInteraction)
    {
        // Falls back to the generic unknown label when the map style or its title is missing.
        String mapName = onlyFragment.getString(com.zendelix.skyline.R.string.unknown);
        if (mapInteraction.getMapStyle() != null && mapInteraction.getMapStyle().getTitle() != null) {
            mapName = mapInteraction.getMapStyle().getTitle();
        }
        PlaceholderBuilder label = PlaceholderBuilder.ofResource(context, R.string.save_offline_popup_add_message_value).putValue(mapName);

        // The checkbox text carries the image count, 0 when there are no images, and starts
        // checked. Example: five images give the value "5".
        AlertDialogFragment fragment = AlertDialogFragment.builder()
                .setTitle(onlyFragment.getString(R.string.download))
                .setMessage(label.getText())
                .setCheckboxVisible(true)
                .setCheckboxText(PlaceholderBuilder.ofResource(context, R.string.save_offline_popup_checkbox_message).putValue(String.valueOf(detailed.getImages() != null ? detailed.getImages().size() : 0)).getText())
                .setCheckboxChecked(true)
                .setPositiveButton(onlyFragment.getString(R.string.download))
                .setNegativeButton(onlyFragment.getString(R.string.cancel))
                .setTags(CollectionUtils.wrap("start_download"))
                .build();

        onlyFragment.showDialog(fragment, REQUEST_DOWNLOAD.name());
    }

    /**
     * The map is first fitted to the item's bounding box; START_NAVIGATION selects NAVIGATION mode
     * and any other caller selects TEMPLATE mode.
     */
    private void showTrackRecorder(OoiDetailed detailed, OoiDetailFragment onlyFragment, MapBoxFragment.MapInteraction mapInteraction)
    {
        // Zoom the map to the bounding box of the selected OOI
        mapInteraction.fitBoundingBox(BoundingBoxes.boundsOfSnippet(detailed));

        TrackRecordingController.TemplateMode templateMode = this == START_NAVIGATION ? TrackRecordingController.TemplateMode.NAVIGATION : TrackRecordingController.TemplateMode.TEMPLATE;
        TrackRecorderModuleFragment fragment = TrackRecorderModuleFragment.newInstance(onlyFragment.requireContext(), null, templateMode, detailed.getId(), false, true);

        // The recorder fragment's arguments are copied into an Intent so the host can open
        // "track_recorder" its own way; if openIntent returns false, the fragment is shown
        // directly.
        Intent intent = new Intent();
        if (fragment.getArguments() != null) {
            intent.putExtras(fragment.getArguments());
        }

        if (!onlyFragment.getHostCallbacks().openIntent("track_recorder", intent)) {
            onlyFragment.getHostCallbacks().showFragment(fragment, null);
        }
    }

    /**
     * Published means the meta workflow is PUBLISHED; items without meta count as unpublished.
     */
    private boolean isPublished(OoiDetailed detailed)
    {
        return detailed.getMeta() != null && detailed.getMeta().getWorkflow() == Meta.WorkflowState.PUBLISHED;
    }

    /**
     * Ownership is decided by the repository utilities for the current user.
     */
    private boolean isOwnContent(Context context, OoiDetailed detailed)
    {
        return RepositoryManager.instance(context).utils().isOwnedContent(detailed);
    }

    /**
     * Access is granted when there is no meta or no premium block, so only an explicit premium
     * entry can deny it.
     */
    private boolean isUserAccessible(OoiDetailed detailed)
    {
        return detailed.getMeta() == null || detailed.getMeta().getPremium() == null || detailed.getMeta().getPremium().isUserAccess();
    }

    /**
     * Logged in means the cached user profile value is non-null; no request is made.
     */
    private boolean isLoggedIn(Context context)
    {
        return (UserProfileLiveData.Companion.getInstance((Application) context.getApplicationContext())).getValue() != null;
    }

    /**
     * Unsynced content is local data not yet on the server, which blocks GPX export.
     */
    private boolean isUnsynced(Context context, OoiDetailed detailed)
    {
        return RepositoryManager.instance(context).utils().isUnsyncedContent(detailed);
    }

    /**
     * Pro status needs a cached user with a membership marked as pro.
     */
    private boolean isProUser(Context context)
    {
        User user = UserProfileLiveData.Companion.getInstance((Application) context.getApplicationContext()).getValue();
        return (user != null) && user.getMembership() != null && user.getMembership().isProUser();
    }

    /**
     * Paid means a membership level or business level above 1. Example: level 1 with business
     * level 0 gives false, and level 2 gives true.
     */
    private boolean hasPaidMembership(Context context)
    {
        User user = UserProfileLiveData.Companion.getInstance((Application) context.getApplicationContext()).getValue();
        return (user != null && user.getMembership() != null && (user.getMembership().getLevel() > 1 || user.getMembership().getBusinessLevel() > 1));
    }

    private void showMoreMenu(OoiDetailFragment onlyFragment, OoiDetailed detailed)
    {
        // The menu resource is chosen for this item, then inflated off-screen so its items can be
        // filtered.
        int menuForOoi = MenuUtils.getMenuForOoi(onlyFragment.requireContext(), detailed);

        MenuBuilder menuBuilder = new MenuBuilder(onlyFragment.getContext());
        menuBuilder.inflate(menuForOoi);

        Menu menu = menuBuilder.getMenu();

        List<MenuItem> items = new ArrayList<>();

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            OoiAction action = OoiAction.fromMenuItemId(item.getItemId());
            // Each item is kept only if it maps to an action, that action is available, and the
            // item stays visible after MenuUtils.updateMenuItems has adjusted it.
            Context context = onlyFragment.requireContext();
            if (action != null && action.isActionAvailable(context, detailed)) {
                MenuUtils.updateMenuItems(context, item, detailed);

                if (item.isVisible()) {
                    items.add(item);
                }
            }
        }

        int size = items.size();
        // Only more than four kept items open the dialog, and it lists the items from index 3
        // onward. Example: six items list indexes 3 to 5, three entries, while four or fewer show
        // nothing.
        if (size > 4) {
            List<String> entries = new ArrayList<>();
            List<String> tags = new ArrayList<>();

            for (int i = 3; i < size; i++) {
                entries.add(items.get(i).getTitle().toString());
                // Each tag is the menu item id as a decimal string, parallel to its title in
                // entries.
                tags.add(Integer.toString(items.get(i).getItemId()));
            }

            // The dialog closes on a single choice, can be cancelled by touching outside, and is
            // shown through the child fragment manager under the SHOW_MORE_MENU name.
            AlertDialogFragment.builder()
                    .setItems(entries)
                    .setTags(tags)
                    .setAutoDismissOnSingleChoice(true)
                    .setNegativeButton(onlyFragment.getString(R.string.cancel))
                    .setCancelableOnTouchOutside(true)
                    .build()
                    .show(onlyFragment.getChildFragmentManager(), SHOW_MORE_MENU.name());
        }
    }
}
