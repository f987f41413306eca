/*
 * Defines the actions a user can start from the personal page, and carries each one out in execute
 * against the hosting MyPageModule, an optional user and optional shared-element views for the
 * screen transition. Most actions build a SnippetListFragment builder with an empty-state view,
 * item menus and a repository query, wrap it in a list or map-list screen, and start it through
 * the fragment's navigationDelegate. Some actions first check stored dialog flags, free storage,
 * membership or onboarding state, and may show a dialog or knowledge page instead of navigating.
 * The four SCROLL_TO entries are passed back to the fragment to scroll its own sections.
 * showMyPlans sits in the companion so the plans list can also be opened with only a navigation
 * delegate and a Context.
 */
package com.zendelix.showcase.community.mypage

import android.content.Context
import android.view.View
import androidx.core.util.Pair
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery
import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery
import com.zendelix.sdk.api.sync.query.PurchasesRepositoryQuery
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.MemoryHelper
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.challenge.CompletedChallengesFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.navigation.NavigationHelper.HelpPage
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.modules.AuthModules
import com.zendelix.showcase.modules.EditBasketFragment
import com.zendelix.showcase.modules.ListModuleBuilder
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.showcase.modules.MyChallengesFragment
import com.zendelix.showcase.modules.MyListsModule
import com.zendelix.showcase.modules.MyPageModule
import com.zendelix.showcase.modules.SocialGroupsFragment
import com.zendelix.showcase.modules.UserProfileModule
import com.zendelix.showcase.settings.ChallengePreferences
import com.zendelix.showcase.settings.DialogSettings
import com.zendelix.showcase.settings.MembershipModuleFragment
import com.zendelix.showcase.settings.SettingsModuleFragment

/**
 * The when in execute has a branch for every entry, so a new entry needs its own branch there. The
 * entry's name is also used as a dialog tag by OPEN_LOGIN, so renaming that entry changes the tag.
 */
enum class MyPageAction {
    CREATE_BASKET,
    OPEN_BASKETS,
    OPEN_COMMENTS,
    OPEN_CONDITIONS,
    OPEN_DOWNLOADS,
    OPEN_FACILITY_LOCATIONS,
    OPEN_FAVORITE_REGIONS,
    OPEN_IMAGES,
    OPEN_LOGIN,
    OPEN_MEMBERSHIP_PAGE,
    OPEN_POIS,
    OPEN_PLANS,
    OPEN_PRO_LANDING,
    OPEN_PROFILE,
    OPEN_PURCHASES,
    OPEN_REGISTER,
    OPEN_ROUTES,
    OPEN_TOUR_PLANNER,
    OPEN_TRACKS,
    OPEN_USER_GROUPS,
    OPEN_CHALLENGES,
    OPEN_SOCIAL_GROUPS,
    OPEN_COMPLETED_CHALLENGES,
    SCROLL_TO_BASKETS,
    SCROLL_TO_MEDIA,
    SCROLL_TO_GROUPS,
    SCROLL_TO_CONTRIBUTIONS,
    SHOW_NAVIGATION_KNOWLEDGE_PAGES;

    /**
     * The fragment must be attached, because many branches call requireContext, which throws
     * otherwise. user may be null: OPEN_PROFILE returns early in that case, and the other branches
     * that read it use safe calls. sharedViews is passed on to most navigations, but the
     * challenge, social-group and completed-challenge branches pass null instead.
     */
    fun execute(fragment: MyPageModule, user: User?, sharedViews: List<Pair<View, String>>?) {
        when (this) {
            OPEN_LOGIN -> {
                val dialogSettings = DialogSettings(fragment.requireContext())
                val lowStorage = MemoryHelper.isLowStorage(fragment.requireContext())
                // The low-storage warning appears at most once while storage stays low. Showing it
                // suppresses its key, and the key is only cleared again once storage is no longer
                // low (see below). Example: the first tap with low storage shows the warning and
                // stops; a second tap, still low, skips the warning and opens the login dialog;
                // after space is freed, a tap clears the key, so the next low-storage tap warns
                // again.
                if (lowStorage && dialogSettings.shouldShowDialog("memory_low_dialog")) {
                    dialogSettings.suppressDialog("memory_low_dialog")
                    // This analytics call is made only on the tap that actually shows the warning.
                    AnalyticsFacade.trackDeepLink()
                    fragment.showDialog(
                        AlertDialogFragment.builder()
                            .message(fragment.getString(R.string.android_insufficient_space))
                            .cancelable(true)
                            .cancelableOnTouchOutside(true)
                            .positiveButton(fragment.getString(R.string.ok))
                            .build(),
                        "memory_low_dialog",
                    )
                    // On this tap the login dialog is not opened; the user has to tap again.
                    return
                }
                // The key is re-armed only when storage is fine, so the warning can come back the
                // next time storage runs low.
                if (!lowStorage) {
                    dialogSettings.unsuppressDialog("memory_low_dialog")
                }
                // fragmentTag gets the fixed string "community", while tag gets this entry's name,
                // "OPEN_LOGIN".
                val tag = "community"
                NavigationHelper.showCommunityDialogWithTag(
                    fragment = fragment,
                    allowPurchase = false,
                    fragmentTag = tag,
                    tag = name,
                )
            }
            // This is the same once-per-low-storage-period warning as OPEN_LOGIN, but under its
            // own key. Login and registration therefore each show the warning once on their own.
            OPEN_REGISTER -> {
                val dialogSettings = DialogSettings(fragment.requireContext())
                val lowStorage = MemoryHelper.isLowStorage(fragment.requireContext())
                if (lowStorage && dialogSettings.shouldShowDialog("memory_register_dialog")) {
                    dialogSettings.suppressDialog("memory_register_dialog")
                    AnalyticsFacade.trackDeepLink()
                    fragment.showDialog(
                        AlertDialogFragment.builder()
                            .message(fragment.getString(R.string.android_insufficient_space))
                            .cancelable(true)
                            .cancelableOnTouchOutside(true)
                            .positiveButton(fragment.getString(R.string.ok))
                            .build(),
                        "memory_register_dialog",
                    )
                    return
                }
                if (!lowStorage) {
                    dialogSettings.unsuppressDialog("memory_register_dialog")
                }
                // The registration screen is built from the fragment's oax instance.
                fragment.navigationDelegate.startActivityWithElements(AuthModules.newRegistrationFragment(fragment.oax), sharedViews)
            }
            OPEN_PROFILE -> {
                // The profile screen needs a user; without one the tap does nothing and gives no
                // feedback.
                if (null == user) {
                    return
                }
                fragment.navigationDelegate.startActivityWithElements(
                    UserProfileModule.newInstanceForUser(fragment.requireContext(), user),
                    sharedViews,
                )
            }
            // Comments open in a map-list screen with the filter panel on. The query has no filter
            // and no custom page size, unlike the own-content lists below that pass
            // OWN_CONTENT_CUSTOM_PAGE_SIZE.
            OPEN_COMMENTS -> {
                fragment.navigationDelegate.startActivityWithElements(
                    MapListModuleFragment.newInstance(
                        fragment.getString(R.string.comments),
                        filterPanelEnabled = true,
                        navigationBuilder = SnippetListFragment.builder()
                            .emptyView(
                                EmptyViewConfiguration.builder()
                                    .imageResId(R.drawable.comments_empty)
                                    .title(fragment.getString(R.string.notice_no_comments))
                                    .build(),
                            )
                            .query(CommentsRepositoryQuery.builder().build()),
                    ),
                    sharedViews,
                )
            }
            // Facilities get a delete action on each item. create_facility_menu goes in as menuId
            // for the screen itself, separately from the item actions.
            OPEN_FACILITY_LOCATIONS -> {
                fragment.navigationDelegate.startActivityWithElements(
                    MapListModuleFragment.newInstance(
                        fragment.getString(R.string.my_facility),
                        filterPanelEnabled = true,
                        navigationBuilder = SnippetListFragment.builder()
                            .emptyView(
                                EmptyViewConfiguration.builder()
                                    .imageResId(R.drawable.facilities_empty)
                                    .title(fragment.getString(R.string.facility_no_content))
                                    .build(),
                            )
                            .actions(R.menu.delete_menu)
                            .query(FacilitiesRepositoryQuery.builder().build(), OWN_CONTENT_CUSTOM_PAGE_SIZE),
                        menuId = R.menu.create_facility_menu),
                    sharedViews,
                )
            }
            // The first tap shows the plans knowledge page instead of the list, with the
            // OPEN_PLANS action type in its config, and then suppresses the key. Every later tap
            // goes straight to showMyPlans.
            OPEN_PLANS -> {
                val dialogSettings = DialogSettings(fragment.requireContext())
                if (dialogSettings.shouldShowDialog("plans_first_open_dialog")) {
                    NavigationHelper.showKnowledgePage(
                        fragment, KnowledgePageFragment.Config(
                            HelpPage.PLANS,
                            KnowledgePageFragment.ActionType.OPEN_PLANS,
                        )
                    )
                    // The flag is suppressed after the page is requested, so the knowledge page
                    // shows only once whatever the user does on it.
                    dialogSettings.suppressDialog("plans_first_open_dialog")
                    return
                }
                showMyPlans(fragment.navigationDelegate, fragment.requireContext(), sharedViews)
            }
            // Purchases use newInstanceWithFlag, with no screen menu and no item actions. The
            // empty state adds a hint line under the title.
            OPEN_PURCHASES -> {
                fragment.navigationDelegate.startActivityWithElements(
                    ListModuleBuilder.newInstanceWithFlag(
                        fragment.getString(R.string.community_purchases),
                        true,
                        SnippetListFragment.builder()
                            .emptyView(
                                EmptyViewConfiguration.builder()
                                    .imageResId(R.drawable.tours_empty)
                                    .title(fragment.getString(R.string.list_empty_title))
                                    .hint(fragment.getString(R.string.clipboard_no_content))
                                    .build(),
                            )
                            .query(PurchasesRepositoryQuery.builder().build(), OWN_CONTENT_CUSTOM_PAGE_SIZE),
                    ),
                    sharedViews,
                )
            }
            // Images are the only list here that disables ads. Each item offers delete and
            // download actions.
            OPEN_IMAGES -> {
                fragment.navigationDelegate.startActivityWithElements(
                    ListModuleBuilder.newInstanceWithOptions(
                        fragment.getString(R.string.community_myImages),
                        true,
                        R.menu.create_image_menu,
                        SnippetListFragment.builder()
                            .setMode(4)
                            .emptyView(
                                EmptyViewConfiguration.builder()
                                    .imageResId(R.drawable.images_empty)
                                    .title(fragment.getString(R.string.notice_noImages))
                                    .build(),
                            )
                            .actions(R.menu.delete_menu, R.menu.download_menu)
                            .adsEnabled(false)
                            .query(ImagesRepositoryQuery.builder().build(), OWN_CONTENT_CUSTOM_PAGE_SIZE),
                    ),
                    sharedViews,
                )
            }
            // Points of interest offer delete and bookmark actions per item, and the
            // create_poi_menu on the screen.
            OPEN_POIS -> {
                fragment.navigationDelegate.startActivityWithElements(
                    ListModuleBuilder.newInstanceWithOptions(
                        fragment.getString(R.string.community_myPois),
                        true,
                        R.menu.create_poi_menu,
                        SnippetListFragment.builder()
                            .emptyView(
                                EmptyViewConfiguration.builder()
                                    .imageResId(R.drawable.pois_empty)
                                    .title(fragment.getString(R.string.notice_noPois))
                                    .build(),
                            )
                            .actions(R.menu.delete_menu, R.menu.bookmark_menu)
                            .query(PoisRepositoryQuery.builder().build(), OWN_CONTENT_CUSTOM_PAGE_SIZE),
                    ),
                    sharedViews,
                )
            }
            OPEN_ROUTES -> {
                // debuggable is true only when developer settings exist and developer mode is on;
                // missing settings count as false. It only chooses between the debug and normal
                // create menu.
                val debuggable = OAApplication.getDeveloperSettings(fragment.requireContext())?.isDeveloperMode == true
                fragment.navigationDelegate.startActivityWithElements(
                    ListModuleBuilder.newInstanceWithOptions(
                        fragment.getString(R.string.community_myTours),
                        true,
                        if (debuggable) R.menu.create_route_menu_debug else R.menu.create_route_menu,
                        SnippetListFragment.builder()
                            .emptyView(
                                EmptyViewConfiguration.builder()
                                    .imageResId(R.drawable.tours_empty)
                                    .title(fragment.getString(R.string.tours_no_content))
                                    .build(),
                            )
                            .actions(R.menu.delete_menu, R.menu.bookmark_menu)
                            .query(ToursRepositoryQuery.builder().notHavingLabel(Label.PLAN).build(), OWN_CONTENT_CUSTOM_PAGE_SIZE),
                    ),
                    sharedViews,
                )
            }
            OPEN_TRACKS -> {
                // The developer-mode check here chooses between the debug and normal track
                // creation menus, in the same way as for routes.
                val debuggable = OAApplication.getDeveloperSettings(fragment.requireContext())?.isDeveloperMode == true
                fragment.navigationDelegate.startActivityWithElements(
                    ListModuleBuilder.newInstanceWithOptions(
                        fragment.getString(R.string.community_myTracks),
                        true,
                        if (debuggable) R.menu.create_track_menu_debug else R.menu.create_track_menu,
                        SnippetListFragment.builder()
                            .emptyView(
                                EmptyViewConfiguration.builder()
                                    .imageResId(R.drawable.tours_empty)
                                    .title(fragment.getString(R.string.myTracks_empty_title))
                                    .build(),
                            )
                            .actions(R.menu.delete_menu, R.menu.bookmark_menu)
                            .query(TracksRepositoryQuery.builder().build(), OWN_CONTENT_CUSTOM_PAGE_SIZE),
                    ),
                    sharedViews,
                )
            }
            // Conditions get their own create menu, plus delete and bookmark actions on each item.
            OPEN_CONDITIONS -> {
                fragment.navigationDelegate.startActivityWithElements(
                    ListModuleBuilder.newInstanceWithOptions(
                        fragment.getString(R.string.currentConditions),
                        true,
                        R.menu.create_condition_menu,
                        SnippetListFragment.builder()
                            .emptyView(
                                EmptyViewConfiguration.builder()
                                    .imageResId(R.drawable.conditions_empty)
                                    .title(fragment.getString(R.string.conditions_no_content))
                                    .build(),
                            )
                            .actions(R.menu.delete_menu, R.menu.bookmark_menu)
                            .query(ConditionsRepositoryQuery.builder().build(), OWN_CONTENT_CUSTOM_PAGE_SIZE),
                    ),
                    sharedViews,
                )
            }
            // The membership page opens straight away, with no checks first.
            OPEN_MEMBERSHIP_PAGE -> {
                fragment.navigationDelegate.startActivityWithElements(
                    MembershipModuleFragment.newInstance(),
                    sharedViews,
                )
            }
            OPEN_DOWNLOADS -> {
                // Navigation happens inside the observer callback, when the pro status arrives,
                // not directly in execute.
                MembershipGate.observeHasProUser(fragment) { hasProUser ->
                    if (!hasProUser && !fragment.resources.getBoolean(R.bool.destination_app__enabled)) {
                        NavigationHelper.showKnowledgePage(
                            fragment = fragment,
                            config = KnowledgePageFragment.Config(HelpPage.SAVE_OFFLINE),
                        )
                        // This return leaves only the lambda; it is what keeps a non-pro user out
                        // of the settings screen.
                        return@observeHasProUser
                    }
                    // The storage settings screen is opened through its preference key, titled
                    // with the downloads label.
                    fragment.navigationDelegate.startActivityWithElements(
                        SettingsModuleFragment.newInstance(
                            fragment.getString(R.string.preference_key_app_storage_screen),
                            fragment.getString(R.string.my_downloads),
                        ),
                        sharedViews,
                    )
                }
            }
            // The region list shows only the ids of the user's regions. Without a user,
            // user?.regions is null and that null is what asIdList receives.
            OPEN_FAVORITE_REGIONS -> {
                fragment.navigationDelegate.startActivityWithElements(
                    MapListModuleFragment.newInstance(
                        fragment.getString(R.string.regions),
                        navigationBuilder = SnippetListFragment.builder()
                            .ids(CollectionUtils.asIdList(user?.regions)),
                    ),
                    sharedViews,
                )
            }
            OPEN_TOUR_PLANNER -> {
                NavigationHelper.openTourPlanner(fragment)
            }
            OPEN_PRO_LANDING -> {
                NavigationHelper.showHelp(fragment)
            }
            // This opens the same SocialGroupsFragment as OPEN_SOCIAL_GROUPS; the only difference
            // is that this one passes sharedViews.
            OPEN_USER_GROUPS -> {
                fragment.navigationDelegate.startActivityWithElements(SocialGroupsFragment.newInstance(), sharedViews)
            }
            OPEN_CHALLENGES -> {
                val challengePreferences = ChallengePreferences(fragment.requireContext())
                // The first tap shows the challenges knowledge page, with the OPEN_LIST action,
                // and marks onboarding as shown. Every later tap opens MyChallengesFragment
                // directly.
                if (challengePreferences.isOnboardingShown) {
                    fragment.navigationDelegate.startActivityWithElements(
                        MyChallengesFragment.newInstance(),
                        null,
                    )
                } else {
                    NavigationHelper.showKnowledgePage(
                        fragment = fragment,
                        config = KnowledgePageFragment.Config(
                            name = HelpPage.CHALLENGES,
                            action = KnowledgePageFragment.ActionType.OPEN_LIST,
                        ),
                        tag = "challenge_knowlegde_page",
                    )
                    // The flag is set right after the page is requested, whether or not the user
                    // goes on to the list.
                    challengePreferences.isOnboardingShown = true
                }
            }
            OPEN_SOCIAL_GROUPS -> {
                fragment.navigationDelegate.startActivityWithElements(SocialGroupsFragment.newInstance(), null)
            }
            OPEN_COMPLETED_CHALLENGES -> {
                // user?.id is null when there is no user, and that null is passed to newInstance.
                fragment.navigationDelegate.startActivityWithElements(
                    CompletedChallengesFragment.newInstance(user?.id),
                    null,
                )
            }
            CREATE_BASKET -> {
                // Only users whose membership is present and marked pro can open the basket
                // editor. A null user or null membership falls through to the create-list
                // knowledge page.
                if (user?.membership?.isProUser == true) {
                    fragment.navigationDelegate.startActivityWithElements(EditBasketFragment.newInstance(), sharedViews)
                } else {
                    NavigationHelper.showKnowledgePage(
                        fragment = fragment,
                        config = KnowledgePageFragment.Config(name = HelpPage.CREATE_LIST),
                    )
                }
            }
            OPEN_BASKETS -> {
                // The lists screen combines both basket and starred sources under the lists title,
                // with dividers shown.
                fragment.navigationDelegate.startActivityWithElements(
                    MyListsModule.newBuilder()
                        .setShowDivider(true)
                        .setBasketSource(true)
                        .setStarredSource(true)
                        .setTitleId(R.string.lists)
                        .build(),
                    sharedViews,
                )
            }
            SCROLL_TO_BASKETS,
            SCROLL_TO_GROUPS,
            SCROLL_TO_CONTRIBUTIONS,
            SCROLL_TO_MEDIA -> {
                // The entry itself is passed, so the fragment can tell which of the four sections
                // to scroll to.
                fragment.scrollToSection(this)
            }
            SHOW_NAVIGATION_KNOWLEDGE_PAGES -> {
                // This always opens page 3 of the navigation tutorial.
                NavigationHelper.showKnowledgePage(fragment, KnowledgePageFragment.Config(HelpPage.NAVIGATION_TUTORIAL_PAGE_3))
            }
        }
    }

    companion object {
        /**
         * This page size is passed with every own-content query: facilities, purchases, images,
         * points of interest, routes, tracks, conditions and plans. The comments and regions lists
         * do not use it.
         */
        private const val OWN_CONTENT_CUSTOM_PAGE_SIZE = 2500

        /**
         * This needs only a host delegate and a Context, so it works outside execute; that is why
         * the title comes from context.getString. sharedViews defaults to null. The query keeps
         * only tours labelled PLAN, the counterpart of the OPEN_ROUTES filter, and developer mode
         * picks the debug create menu.
         */
        fun showMyPlans(navigationDelegate: BaseFragment.HostCallbacks, context: Context, sharedViews: List<Pair<View, String>>? = null) {
            val debuggable = OAApplication.getDeveloperSettings(context)?.isDeveloperMode == true
            navigationDelegate.startActivityWithElements(
                ListModuleBuilder.newInstanceWithOptions(
                    context.getString(R.string.community_myPlans),
                    true,
                    if (debuggable) R.menu.create_plan_menu_debug else R.menu.create_plan_menu,
                    SnippetListFragment.builder()
                        .emptyView(
                            EmptyViewConfiguration.builder()
                                .imageResId(R.drawable.tours_empty)
                                .title(context.getString(R.string.myPlans_empty_title))
                                .build(),
                        )
                        .actions(R.menu.delete_menu, R.menu.bookmark_menu)
                        .query(
                            ToursRepositoryQuery.builder()
                                .havingLabel(Label.PLAN)
                                .build(),
                            OWN_CONTENT_CUSTOM_PAGE_SIZE,
                        ),
                )
                , sharedViews
            )
        }
    }
}
