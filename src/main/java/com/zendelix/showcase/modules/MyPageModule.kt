/*
 * Shows the user's own page: a fragment that switches between a logged-in and a logged-out layout
 * based on the User from its view model, and reflects community sync progress in its cards,
 * controls and one reusable snackbar. onCreateView finds the views and wires click handlers, and
 * onActivityCreated subscribes to the view model. Each User update goes through showUser, which
 * stores the user, adds the child list galleries once and then replays the current sync status.
 * Sync updates arrive through RepositoryManager between onResume and onPause, and onStatusChanged
 * reads the stored user, so showUser must set it before calling it. Logout runs in a headless
 * child fragment, and sync handling is suspended while that fragment is attached.
 */
package com.zendelix.showcase.modules

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.zendelix.erzgebirge.R
import com.zendelix.format.Formatter
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.display.NetworkUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.sdk.utils.MemoryHelper
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.viewmodel.DetailViewModel
import com.zendelix.showcase.community.auth.LogoutFragment
import com.zendelix.showcase.community.incentives.UrlClickListener
import com.zendelix.showcase.community.incentives.IncentivesView
import com.zendelix.showcase.community.latesttour.LatestTourAction
import com.zendelix.showcase.community.latesttour.LatestTourActionListener
import com.zendelix.showcase.community.latesttour.LatestTourView
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageCard
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetHeaderFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.query.IdListOoiDataSource
import com.zendelix.showcase.content.snippet.query.RepositorySnippetSource
import com.zendelix.showcase.content.verbose.KnowledgePageDialogFragment
import com.zendelix.showcase.content.verbose.views.TitleView
import com.zendelix.showcase.framework.AdMobVisibility
import com.zendelix.showcase.framework.DebugLog
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.ResourceUtils
import com.zendelix.showcase.framework.animation.ImageKeys
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.getChildViews
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.AdMobView
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.purchase.PurchaseSettings
import com.zendelix.showcase.trackrecorder.TrackingSettings
import com.zendelix.text.TextTemplate

/**
 * Implements the listener interfaces of its cards, child galleries, dialogs, logout fragment and
 * the repository manager, so their callbacks land in this fragment and most lead on to onAction or
 * onStatusChanged.
 */
class MyPageModule :
    ModuleFragment(),
    Observer<User?>,
    RepositoryManager.SyncStatusListener,
    LogoutFragment.LogoutListener,
    UrlClickListener,
    LatestTourActionListener,
    MyPageListener,
    SnippetListFragment.ItemClickListener,
    SnippetGalleryFragment.SnippetGalleryListener,
    SnippetHeaderFragment.Companion.ButtonListener,
    KnowledgePageDialogFragment.Listener,
    ImageKeys.SharedElementProvider,
    AlertDialogFragment.OnButtonClickListener {

    companion object {
        @JvmStatic
        fun newInstance(): MyPageModule = MyPageModule().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.myPage)
            }
        }
    }

    /**
     * Created in onCreate, so it exists before onActivityCreated subscribes to it;
     * ViewModelProvider(this) scopes it to this fragment.
     */
    private lateinit var viewModel: DetailViewModel
    private lateinit var formatter: Formatter

    /**
     * Filled in onCreateView with the AdMobView children of the content container; showUser passes
     * the list to AdMobVisibility once a user is known.
     */
    private var adViews: MutableList<AdMobView>? = null

    private var contentContainer: ViewGroup? = null
    private var incentivesView: IncentivesView? = null
    private var latestTourView: LatestTourView? = null
    private var loadingState: LoadingStateView? = null
    private var loggedInLayout: NestedScrollView? = null
    private var loggedOutLayout: NestedScrollView? = null
    private var logoutView: View? = null
    /**
     * Cards from both the content container and the header container; updateCards binds each one
     * and getSharedElements asks each one for transition views.
     */
    private var mypageCards: MutableList<MyPageCard>? = null
    private var profileLink: TextView? = null
    private var loginButton: StandardButton? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var syncButton: View? = null
    private var communityHeader: ImageView? = null
    private var supportButton: View? = null
    private var supportTitle: TitleView? = null
    private var toolbar: Toolbar? = null
    private var userGroupView: View? = null

    /**
     * The single snackbar for all sync messages: showSnackbar reuses it while it exists, and
     * dismissSyncSnackbar nulls it so the next message builds a fresh one.
     */
    private var syncSnackbar: Snackbar? = null
    /**
     * Set when the user taps show-less on the running-sync snackbar; while true, a running sync
     * shows no snackbar. Only requestSync resets it to false.
     */
    private var syncMessageDismissed: Boolean = false

    /**
     * Last user given to showUser, or null when signed out; onStatusChanged and updateProfileLink
     * choose their branches from this field, not from a parameter.
     */
    private var user: User? = null

    /**
     * Kept so scrollToSection can find anchor views after onCreateView has returned.
     */
    private var layoutBinding: LayoutHolder? = null

    /**
     * Observer for the view model's user LiveData, registered in onActivityCreated; every value,
     * including null, goes to showUser.
     */
    override fun onChanged(t: User?) {
        showUser(t)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(DetailViewModel::class.java)
        formatter = Formatter.create(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_my_page_module, inflater, container)
            .also { this.layoutBinding = it }

        toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar).also {
            bindToolbar(it)
        }

        loadingState = layoutHolder.findView(R.id.loading_state)
        // Starts busy; showUser sets it to idle when the first user value arrives.
        loadingState?.state = LoadingStateView.LoadingState.BUSY

        loggedInLayout = layoutHolder.findView(R.id.layout_logged_in)

        // Stays disabled until showUser sees a signed-in user; a pull starts the same
        // user-triggered community sync as the sync button.
        swipeRefresh = layoutHolder.findView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.also {
            // SwipeRefreshLayout takes this distance in pixels, so the physical pull length
            // depends on screen density.
            it.setDistanceToTriggerSync(600)
            it.isEnabled = false
            it.setOnRefreshListener { requestSync() }
        }

        // New lists for each created view, so they only hold views of the current layout.
        mypageCards = mutableListOf()
        adViews = mutableListOf()

        // The type checks are independent ifs, so a view matching several types is handled by each
        // branch; cards, the latest-tour view and the incentives view all get this fragment as
        // listener.
        contentContainer = layoutHolder.findView<ViewGroup>(R.id.content_container)?.apply {
            for (view in getChildViews()) {
                if (view is MyPageCard) {
                    mypageCards?.add(view)
                    view.setListener(this@MyPageModule)
                }

                if (view is AdMobView) {
                    adViews?.add(view)
                }

                if (view is LatestTourView) {
                    latestTourView = view
                    view.setListener(this@MyPageModule)
                }

                if (view is IncentivesView) {
                    incentivesView = view
                    view.setListener(this@MyPageModule)
                }
            }
        }

        // Header cards join the same list, so sync updates and shared-element lookups cover them
        // too.
        layoutHolder.findView<ViewGroup>(R.id.content_header_container)?.apply {
            for (view in getChildViews()) {
                if (view is MyPageCard) {
                    mypageCards?.add(view)
                    view.setListener(this@MyPageModule)
                }
            }
        }

        // Disabled until onStatusChanged sees a finished sync with a signed-in user.
        userGroupView = layoutHolder.findView<View>(R.id.view_usergroup)?.also { it.isEnabled = false }
        profileLink = layoutHolder.findView(R.id.user_public_profile_link)
        loginButton = layoutHolder.findView(R.id.my_page_login_button)
        // Reads the stored user; on a first creation that is still null, which hides the profile
        // link.
        updateProfileLink()

        // The lookup is nullable because the layout may have no sync button; tapping it starts the
        // same sync as pull-to-refresh.
        syncButton = layoutHolder.findView<View?>(R.id.button_synchronize).also {
            it?.setOnClickListener { requestSync() }
        }
        supportButton = layoutHolder.findView(R.id.button_support_service)
        supportTitle = layoutHolder.findView(R.id.title_support_service)

        val context = requireContext()
        // Looks the support URL up by resource name; 0 means no such string exists, and then the
        // whole support section is hidden.
        val resourceId = ResourceUtils.getResourceId(context, "support__general_url", "string")
        if (resourceId != 0) {
            supportButton?.setOnClickListener {
                // The URL string is read again on every tap.
                val url = resources.getString(resourceId)
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        this@MyPageModule.context,
                        com.zendelix.skyline.R.string.unknown,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            supportTitle?.visibility = View.VISIBLE
        } else {
            supportTitle?.visibility = View.GONE
            supportButton?.visibility = View.GONE
        }

        val createListButton = layoutHolder.findView<StandardButton>(R.id.button_create_list)
        createListButton?.setOnClickListener { onAction(MyPageAction.CREATE_BASKET) }
        // Re-evaluated whenever the pro-user state changes. Example: pro upgrades disabled and
        // hasProUser false hides the button; if either one is true, it stays visible.
        MembershipGate.observeHasProUser(this) { hasProUser ->
            createListButton?.also {
                // Visible when pro upgrades are enabled or the user has a pro membership
                var visibility = View.VISIBLE
                if (!PurchaseSettings.isProUpgradeEnabled(requireContext()) && !hasProUser) {
                    visibility = View.GONE
                }
                it.visibility = visibility
            }
        }

        // Kept invisible until setLoading(false) runs from showUser.
        contentContainer?.visibility = View.INVISIBLE

        logoutView = layoutHolder.findView(R.id.my_page_logout)
        loggedOutLayout = layoutHolder.findView<NestedScrollView>(R.id.layout_logged_out).also {
            communityHeader = layoutHolder.findView(R.id.my_page_community_header)

            if (LayoutBuilder.isLandscape(requireContext()) &&
                !LayoutBuilder.isLandscapeWithPadding(requireActivity())
            ) {
                // Hide in landscape mode without padding
                communityHeader?.visibility = View.GONE
            }

            // Signing in needs no connectivity check here; registering does.
            layoutHolder.findView<StandardButton>(R.id.button_sign_in)
                .setOnClickListener { onAction(MyPageAction.OPEN_LOGIN) }
            val buttonRegister = layoutHolder.findView<StandardButton>(R.id.button_register).also {
                it.setOnClickListener {
                    // Offline taps get an OK-only alert shown with a null tag, which matches no
                    // branch in onButtonClick.
                    if (NetworkUtils.isOnline(it.context)) {
                        onAction(MyPageAction.OPEN_REGISTER)
                    } else {
                        val message = getString(R.string.no_internet_connect)
                        val dialog = AlertDialogFragment.newBuilder()
                            .message(message)
                            .positiveButton(getString(R.string.ok))
                            .build()
                        showDialog(dialog, null)
                    }
                }
            }
            // The callback puts the resolved string on the register button; the layout text stays
            // if it never runs.
            ResourceUtils.resolveStringResource(
                requireContext(),
                "customer_wording__already_registered"
            ) { text -> buttonRegister.text = text }

            val button = layoutHolder.findView<StandardButton>(R.id.button_see_all_benefits).also { button ->
                if (button.resources.getBoolean(R.bool.destination_app__enabled)) {
                    button.visibility = View.GONE
                } else {
                    button.setOnClickListener {
                        if (NetworkUtils.isOnline(it.context)) {
                            val url =
                                OAX(it.context).projectX().portalPageUrl(ProjectModuleX.PortalPage.COMMUNITY)
                            hostCallbacks.showFragment(
                                WebViewFragment.newInstance(url, button.resources.getString(R.string.community)),
                                null
                            )
                        } else {
                            val message = getString(R.string.no_internet_connect)
                            val dialog = AlertDialogFragment.newBuilder()
                                .message(message)
                                .positiveButton(getString(R.string.ok))
                                .build()
                            showDialog(dialog, null)
                        }
                    }
                }
            }
        }

        updateProfileLink()
        markInsetsApplied(contentContainer)
        return layoutHolder.view
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed; onPause removes it, so a paused fragment gets no status
        // callbacks.
        RepositoryManager.instance(context).registerSyncStatusListener(this)
        // Apply the current sync state right away
        onStatusChanged(SyncAuthority.COMMUNITY, RepositoryManager.instance(context).getSyncStatus(SyncAuthority.COMMUNITY))
    }

    override fun onPause() {
        super.onPause()
        RepositoryManager.instance(context).unregisterSyncStatusListener(this)
    }

    override fun onDestroyView() {
        // The snackbar is attached to this fragment's view, so it is dismissed and dropped before
        // the view goes, and the next view starts with none.
        dismissSyncSnackbar()
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Shows the busy state until the first user value reaches showUser.
        setLoading(true)

        // User values go through onChanged to showUser, while detail and banner values are bound
        // straight into the latest-tour and incentives views, with a new Formatter for each value.
        viewModel.getUser().observe(safeViewLifecycleOwner, this)
        viewModel.getDetail().observe(safeViewLifecycleOwner) {
            latestTourView?.bindOoi(oax, OAGlide.with(this), Formatter.create(requireContext()), it)
        }
        viewModel.getBanner().observe(safeViewLifecycleOwner) {
            incentivesView?.bind(oax, OAGlide.with(this), Formatter.create(requireContext()), it)
        }
        // The session picks the logout wording: with at least one snippet, the yes/no
        // alert_signout text; with none, the ok/cancel alert_signout_basic text.
        viewModel.getSession()
            .observe(safeViewLifecycleOwner) {
                if (it.countSnippets() > 0) {
                    setLogoutClickListener(false)
                } else {
                    setLogoutClickListener(true)
                }
            }
    }

    /**
     * Handles each new user value: ends loading, picks the layout, stores the user, then replays
     * the current sync status so controls and cards match it.
     */
    fun showUser(user: User?) {
        loadingState?.state = LoadingStateView.LoadingState.IDLE

        val instance = RepositoryManager.instance(context)

        setLoading(false)
        // A missing user or membership counts as not pro.
        val hasProUser = user?.membership?.isProUser ?: false

        // Ad visibility is only applied when a user exists; a null user leaves the ads as they
        // were.
        user?.also { adViews?.let { AdMobVisibility.applyToContextList(context, hasProUser, it) } }

        // The logged-out layout is only used when the community feature is enabled. Example: with
        // community__enabled false and a null user, the else branch shows the logged-in layout and
        // its galleries.
        if (user == null && resources.getBoolean(R.bool.community__enabled)) {
            loggedInLayout?.visibility = View.GONE
            loggedOutLayout?.visibility = View.VISIBLE
        } else {
            loggedInLayout?.visibility = View.VISIBLE
            loggedOutLayout?.visibility = View.GONE
            // Each helper adds its child fragment only when it is not yet attached, so repeated
            // user updates do not stack galleries.
            showRecentlyViewed()
            showBasketLists()
            showMediaTeaser()
        }

        // The field must be set before the calls below, since onStatusChanged and
        // updateProfileLink read this.user rather than the parameter.
        if (user == null) {
            this.user = null

            syncButton?.visibility = View.GONE
            swipeRefresh?.isEnabled = false
        } else {
            this.user = user

            syncButton?.visibility = View.VISIBLE
            swipeRefresh?.isEnabled = true
        }

        // Replayed because a running sync forces the logged-in layout and disables controls,
        // overriding what was set above.
        onStatusChanged(SyncAuthority.COMMUNITY, instance.getSyncStatus(SyncAuthority.COMMUNITY))
        updateCards(user, instance.getSyncStatus(SyncAuthority.COMMUNITY))
    }

    // AlertDialogFragment.OnButtonClickListener

    override fun onButtonClick(fragment: AlertDialogFragment, button: Int) {
        if (!isFragmentSafe(this)) return

        // Dialogs are told apart by tag; any other tag, or none, matches no branch and nothing
        // happens here.
        when (fragment.tag) {
            "memory_register_dialog" -> {
                fragment.dismiss()
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    onAction(MyPageAction.OPEN_REGISTER)
                }
            }

            "logout_dialog" -> {
                fragment.dismiss()
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    // Sync messages are cleared and the content hidden before logout starts. The
                    // logout fragment's tag is what onStatusChanged checks to skip sync updates
                    // while it is attached.
                    dismissSyncSnackbar()
                    setLoading(true)
                    childFragmentManager.beginTransaction()
                        .add(LogoutFragment.create(), "logout_fragment")
                        .commit()
                }
            }

            "memory_low_dialog" -> {
                fragment.dismiss()
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    onAction(MyPageAction.OPEN_LOGIN)
                }
            }
        }
    }

    // SnippetGalleryFragment.SnippetGalleryListener

    override fun onGalleryClick(fragment: SnippetGalleryFragment) {
        // The media teaser opens the images screen through onAction; any other gallery opens its
        // full snippet list.
        if (fragment.tag == "media_gallery_teaser") {
            onAction(MyPageAction.OPEN_IMAGES)
        } else {
            NavigationHelper.showSnippetList(this, fragment)
        }
    }

    // SnippetHeaderFragment.Companion.ButtonListener

    override fun onClick(fragment: SnippetHeaderFragment) {
        NavigationHelper.showSnippetPair(this, fragment)
    }

    // SnippetListFragment.ItemClickListener

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationHelper.showSnippetFragment(fragment, snippet)
    }

    // RepositoryManager.SyncStatusListener

    override fun onStatusChanged(authority: SyncAuthority, syncStatus: SyncStatus) {
        // Only community sync affects this page.
        if (authority != SyncAuthority.COMMUNITY) {
            return
        }

        // Calls from other threads are dropped, not posted to the main thread, so the view work
        // below only runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return
        }

        // While the logout fragment is attached, sync updates are ignored so they do not show
        // layouts or snackbars again.
        if (childFragmentManager.findFragmentByTag("logout_fragment") != null) {
            return
        }

        // A sync that queries only the buddy-beacon repository is treated as idle. Example:
        // [BUDDY_BEACON] gives true, while [BUDDY_BEACON, IMAGES] gives false and counts as
        // running.
        val onlySyncingBuddyBeacons = syncStatus.queriedRepositories.size == 1 &&
                syncStatus.queriedRepositories[0] == Repository.Type.BUDDY_BEACON

        // While running, the logged-in layout is forced visible, even with no stored user, and the
        // sync button, pull-to-refresh and user-group view are disabled.
        if (syncStatus.isRunning && !onlySyncingBuddyBeacons) {
            loggedInLayout?.visibility = View.VISIBLE
            loggedOutLayout?.visibility = View.GONE

            // Clears any pull-to-refresh spinner; progress is shown in the snackbar instead.
            swipeRefresh?.isRefreshing = false
            swipeRefresh?.isEnabled = false

            syncButton?.isEnabled = false

            userGroupView?.isEnabled = false

            // Shows which repository is syncing, with a spinner and one line at most; the
            // show-less action hides it until requestSync is called again.
            if (!syncMessageDismissed) {
                val snackbar = showSnackbar(syncStatusText(syncStatus.currentRepository), true)
                    ?.setAction(R.string.showLess) {
                        syncMessageDismissed = true
                        dismissSyncSnackbar()
                    }
                LayoutBuilder.setSnackbarMaxLines(snackbar, 1)
            }

            // Might have changed during sync
            val user = this@MyPageModule.user
            if (user != null) {
                updateCards(user, RepositoryManager.instance(context).getSyncStatus(SyncAuthority.COMMUNITY))
            }
        } else if (user != null) {
            // Reached when no sync is running (or only buddy beacons sync) and a user is stored:
            // the controls disabled during the sync are enabled again.
            swipeRefresh?.isEnabled = true
            syncButton?.isEnabled = true
            userGroupView?.isEnabled = true

            // Error?
            if (syncStatus.syncError != null) {
                // An error with a user message gets a three-line snackbar whose action starts a
                // new sync; an error without a message only clears the snackbar. Both return
                // early, so detail and banner are not refreshed after a failed sync.
                val errorMessage = syncStatus.syncError?.userErrorMessage(context)
                errorMessage?.also { message ->
                    val snackbar = showSnackbar(message, false)
                    LayoutBuilder.setSnackbarMaxLines(snackbar, 3)
                    snackbar?.setAction(R.string.action_try_reload) { requestSync() }

                    updateCards(
                        this@MyPageModule.user,
                        RepositoryManager.instance(context).getSyncStatus(SyncAuthority.COMMUNITY)
                    )
                } ?: run {
                    dismissSyncSnackbar()
                }

                return
            }

            // Do we have pending objects?
            var unsyncedObjectsCount = syncStatus.unsyncedObjectIdsCount
            // Example: three unsynced objects while a track records leave 2 for the plural
            // message; one unsynced object while recording leaves 0, which dismisses the snackbar.
            val trackingSettings = TrackingSettings(requireContext())
            if (trackingSettings.isRecording()) {
                // Decrement by 1 while a track is being recorded
                unsyncedObjectsCount--
            }

            if (unsyncedObjectsCount > 0 && user != null) {
                val message = TextTemplate.ofQuantity(
                    requireContext(),
                    R.plurals.sync_pending_element_quantity,
                    unsyncedObjectsCount
                )
                    .text
                // The view action opens the list of elements still waiting to sync.
                showSnackbar(message, false)
                    ?.setAction(R.string.view) {
                        hostCallbacks.showFragment(
                            PendingSyncElementsFragment.createInstance(),
                            null
                        )
                    }
            } else {
                dismissSyncSnackbar()
            }

            val user = this@MyPageModule.user
            updateCards(user, RepositoryManager.instance(context).getSyncStatus(SyncAuthority.COMMUNITY))

            // After a successful sync the detail and banner are reloaded; the observers set up in
            // onActivityCreated bind the new values.
            viewModel.refreshDetail()

            viewModel.refreshBanner()
        } else {
            // No running sync and no stored user: pull-to-refresh is turned off and any sync
            // snackbar removed.
            swipeRefresh?.isRefreshing = false
            swipeRefresh?.isEnabled = false

            dismissSyncSnackbar()
        }
    }

    // MyPage interaction

    override fun onAction(action: MyPageAction) = action.execute(this, user, getSharedElements())

    /**
     * Scrolls the logged-in layout so the section for a scroll action sits 20 dp below the top
     * edge.
     */
    fun scrollToSection(action: MyPageAction) {
        val targetViewId = when (action) {
            MyPageAction.SCROLL_TO_MEDIA -> R.id.my_page_media_gallery_teaser
            MyPageAction.SCROLL_TO_BASKETS -> R.id.my_page_own_lists_container
            MyPageAction.SCROLL_TO_CONTRIBUTIONS -> R.id.my_page_lower_additional_buttons_view
            else -> 0
        }

        // Actions with no mapped section log an error and leave the scroll position unchanged.
        if (targetViewId == 0) {
            DebugLog.logError(
                javaClass.name,
                "Action is not implemented yet or action is not a scroll action!"
            )
            return
        }
        layoutBinding?.findView<View>(targetViewId)?.also { anchorView ->
            val additionalOffset = DisplayUtils.dpToPixelSize(requireContext(), 20.0f)
            // Example: an anchor with top 900 px on a screen where 20 dp is 40 px scrolls to y =
            // 860. The value is the anchor's top within its parent view.
            loggedInLayout?.smoothScrollTo(0, anchorView.top - additionalOffset)
        }
    }

    // LatestTourListener

    override fun onAction(action: LatestTourAction, ooi: OoiDetailed?) = action.perform(this, ooi)

    // LogoutFragment.LogoutListener

    override fun onLogoutResult(fragment: LogoutFragment, result: LogoutResult?) {
        if (!isFragmentSafe(this)) return

        // commitAllowingStateLoss lets the removal run even after the state is saved, where commit
        // would throw; once it is removed, onStatusChanged handles sync updates again.
        childFragmentManager.beginTransaction()
            .remove(fragment)
            .commitAllowingStateLoss()

        setLoading(false)
    }

    // ImageKeys.SharedElementProvider

    override fun getSharedElements(vararg extras: Any?): MutableList<Pair<View, String>> {
        // Collect the shared elements on all cards
        return mutableListOf<Pair<View, String>>().apply {
            // Only cards that themselves implement SharedElementProvider contribute, in card
            // order; a null result adds nothing, and the extras are passed on unchanged.
            mypageCards?.forEach { card ->
                (card as? ImageKeys.SharedElementProvider)?.also { provider ->
                    provider.getSharedElements(*extras)?.also { addAll(it) }
                }
            }
        }
    }

    // HELPERS

    private fun setLoading(isLoading: Boolean) {
        // Does nothing until onCreateView has found both views.
        if (contentContainer == null || loadingState == null) {
            return
        }

        if (isLoading) {
            contentContainer?.visibility = View.INVISIBLE
            loadingState?.state = LoadingStateView.LoadingState.BUSY
        } else {
            contentContainer?.visibility = View.VISIBLE
            loadingState?.state = LoadingStateView.LoadingState.IDLE
        }
    }

    /**
     * Replaces the logout click handler whenever the session changes; both variants use the
     * logout_dialog tag, so onButtonClick handles them the same and only the wording differs.
     */
    private fun setLogoutClickListener(loggedOut: Boolean) {
        if (loggedOut) {
            logoutView?.setOnClickListener {
                val dialog = AlertDialogFragment.newBuilder()
                    .message(resources.getString(R.string.alert_signout_basic))
                    .positiveButton(getString(R.string.ok))
                    .negativeButton(getString(R.string.cancel))
                    .build()

                showDialog(dialog, "logout_dialog")
            }
        } else {
            logoutView?.setOnClickListener {
                val dialog = AlertDialogFragment.newBuilder()
                    .message(resources.getString(R.string.alert_signout))
                    .positiveButton(getString(R.string.yes))
                    .negativeButton(getString(R.string.no))
                    .build()

                showDialog(dialog, "logout_dialog")
            }
        }
    }

    private fun requestSync() {
        // A user-requested sync makes the running-sync snackbar visible again.
        syncMessageDismissed = false

        // Warn if images can only be synced over Wi-Fi and none is available
        val context = requireContext()
        // Only a warning: when image sync over mobile data is off and no Wi-Fi is available, a
        // toast appears 120 dp above the bottom, but the sync below is still requested.
        if (RepositoryManager.instance(context)
                .get(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA).not() &&
            ConnectivityUtils.isWifiAvailable(context).not()
        ) {
            val toast = Toast.makeText(this.context, R.string.sync_error_need_wifi, Toast.LENGTH_LONG)
            toast.setGravity(
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                0,
                DisplayUtils.dpToPixelSize(context, 120f)
            )
            toast.show()
        }

        // Warn if storage is already low
        if (MemoryHelper.isLowStorage(context)) {
            // Low storage likewise only shows a dismissable dialog, and the sync request still
            // follows.
            val dialog = AlertDialogFragment.newBuilder()
                .message(getString(R.string.android_insufficient_space))
                .cancelable(true)
                .cancelableOnTouchOutside(true)
                .positiveButton(getString(R.string.ok))
                .build()

            showDialog(dialog, "memory_sync_dialog")
        }

        RepositoryManager.instance(this.context).requestCommunitySync(SyncTrigger.USER)
    }

    private fun showRecentlyViewed() {
        if (!isFragmentSafe(this)) return

        // Checked by container id rather than by tag, and added with replace, so that container
        // holds one recently-viewed gallery.
        if (childFragmentManager.findFragmentById(R.id.my_page_recently_viewed_container) == null) {

            // A horizontal list of the recently-viewed basket that hides itself when empty.
            val recentlyViewedGallery = SnippetGalleryFragment.builder()
                .setHeaderTitle(getString(R.string.recentlyViewed))
                .setAutoHideIfEmpty(true)
                .setShowButton(true)
                .setBundleFactory(
                    SnippetListFragment.builder()
                        .setMode(5)
                        .setBackgroundColor2(R.color.oa_gray_background)
                        .setOrientation(LinearLayout.HORIZONTAL)
                        .setBasketId(BasketsRepository.BasketId.RECENTLY_VIEWED.getLocalId())
                ).build()

            childFragmentManager.beginTransaction()
                .replace(R.id.my_page_recently_viewed_container, recentlyViewedGallery)
                .commit()
        }
    }

    private fun showBasketLists() {
        if (!isFragmentSafe(this)) return

        // Each of the three galleries has its own tag check, so a missing one is added without
        // touching the others.
        if (childFragmentManager.findFragmentByTag("system_lists") == null) {
            // The built-in DEFAULT and MY_MAP baskets, in that order.
            val source = IdListOoiDataSource(
                listOf(
                    BasketsRepository.BasketId.DEFAULT.getLocalId(),
                    BasketsRepository.BasketId.MY_MAP.getLocalId()
                )
            )
            val systemListsGallery = SnippetGalleryFragment.builder()
                .setHeaderTitle(getString(R.string.community_myCollections))
                .setAutoHideIfEmpty(true)
                .setShowButton(false)
                .setMaxVisibleCount(7)
                .setBundleFactory(SnippetListFragment.builder()
                    .setMode(11)
                    .setBackgroundColor2(R.color.oa_white)
                    .setOrientation(LinearLayout.VERTICAL)
                    .setSwipeToRefresh(false)
                    .enableItemSnapping()
                    .setItemsClickable(true, false)
                    .setAdsEnabled(false)
                    .setShowSnippetCopyrights(false)
                    .setDataSource(source)
                )
                .build()
            childFragmentManager.beginTransaction()
                .add(R.id.my_page_system_lists_container, systemListsGallery, "system_lists")
                .commit()
        }
        if (childFragmentManager.findFragmentByTag("own_lists") == null) {
            // The header fragment gets two list builders: one over the DONE and PLANNED baskets,
            // and one over up to 7 baskets from a query that excludes every built-in basket id.
            val source = IdListOoiDataSource(
                listOf(
                    BasketsRepository.BasketId.DONE.getLocalId(),
                    BasketsRepository.BasketId.PLANNED.getLocalId()
                )
            )
            val ownListsSource = RepositorySnippetSource(
                BasketsRepositoryQuery.builder()
                    .excludeIds(BasketsRepository.BasketId.allLocalIds())
                    .build()
            ).apply { setCount(7) }
            val ownListsGallery = SnippetHeaderFragment.Companion.newBuilder()
                .setHeaderTitle(getString(R.string.community_lists))
                .setAutoHideIfEmpty(true)
                .setShowButton(true)
                .setMaxVisibleCount(7)
                .setBundleFactory(SnippetListFragment.builder()
                    .setMode(11)
                    .setBackgroundColor2(R.color.oa_white)
                    .setOrientation(LinearLayout.VERTICAL)
                    .setSwipeToRefresh(false)
                    .enableItemSnapping()
                    .setItemsClickable(true, false)
                    .setAdsEnabled(false)
                    .setShowSnippetCopyrights(false)
                    .setDataSource(source))
                .setSnippetBuilder(SnippetListFragment.builder()
                    .setMode(11)
                    .setBackgroundColor2(R.color.oa_white)
                    .setOrientation(LinearLayout.VERTICAL)
                    .setSwipeToRefresh(false)
                    .enableItemSnapping()
                    .setItemsClickable(true, false)
                    .setAdsEnabled(false)
                    .setShowSnippetCopyrights(false)
                    .setDataSource(ownListsSource)
                ).create()

            childFragmentManager.beginTransaction()
                .add(R.id.my_page_own_lists_container, ownListsGallery, "own_lists")
                .commit()
        }
        if (childFragmentManager.findFragmentByTag("starred_lists") == null) {
            // Starred lists come from their own repository query, capped at 7 entries.
            val favoritesSource = RepositorySnippetSource(StarredBasketsRepositoryQuery.builder().build()).apply { setCount(7) }
            val favoritesGallery = SnippetGalleryFragment.builder()
                .setHeaderTitle(getString(R.string.starredLists))
                .setShowButton(true)
                .setMaxVisibleCount(7)
                .setAutoHideIfEmpty(true)
                .setBundleFactory(SnippetListFragment.builder()
                    .setMode(11)
                    .setBackgroundColor2(R.color.oa_white)
                    .setOrientation(LinearLayout.VERTICAL)
                    .setItemsClickable(true, false)
                    .enableItemSnapping()
                    .setAdsEnabled(false)
                    .setShowSnippetCopyrights(false)
                    .setDataSource(favoritesSource)
                ).build()

            childFragmentManager.beginTransaction()
                .add(R.id.my_page_starred_lists_container, favoritesGallery, "starred_lists")
                .commit()
        }
    }

    private fun showMediaTeaser() {
        if (!isFragmentSafe(this)) return

        // This tag is also checked in onGalleryClick to send taps on this gallery to the images
        // screen.
        if (childFragmentManager.findFragmentByTag("media_gallery_teaser") == null) {
            // A horizontal row of images from an image repository query built with no options set.
            val mediaGallery = SnippetGalleryFragment.builder()
                .setHeaderTitle(getString(R.string.media))
                .setAutoHideIfEmpty(true)
                .setShowButton(true)
                .setBundleFactory(SnippetListFragment.builder()
                    .setMode(3)
                    .setOrientation(LinearLayout.HORIZONTAL)
                    .setItemsClickable(true, false)
                    .setAdsEnabled(false)
                    .setQuery(ImagesRepositoryQuery.builder().build()))
                .build()

            childFragmentManager.beginTransaction()
                .replace(R.id.my_page_media_gallery_teaser, mediaGallery, "media_gallery_teaser")
                .commit()
        }
    }

    /**
     * Binds every card to the same user and sync status, then refreshes the profile link, which
     * reads the stored user and not this parameter.
     */
    private fun updateCards(user: User?, syncStatus: SyncStatus) {
        val glide = OAGlide.with(this)
        mypageCards?.forEach { it.bind(oax, glide, formatter, user, syncStatus) }

        updateProfileLink()
    }

    private fun updateProfileLink() {
        // Signed in: the profile link opens the profile, and the login button is hidden.
        if (user != null) {
            profileLink?.setOnClickListener { onAction(MyPageAction.OPEN_PROFILE) }
            profileLink?.visibility = View.VISIBLE

            loginButton?.visibility = View.GONE
        } else {
            profileLink?.visibility = View.GONE

            // Signed out: the login button is only shown and wired in destination-app builds; in
            // other builds its visibility is left as the layout or an earlier call set it.
            if (resources.getBoolean(R.bool.destination_app__enabled)) {
                loginButton?.visibility = View.VISIBLE

                loginButton?.setOnClickListener { onAction(MyPageAction.OPEN_LOGIN) }
            }
        }
    }

    private fun syncStatusText(type: Repository.Type?): String {
        // With no current repository, the generic running text is used.
        if (type == null) {
            return getString(R.string.sync_running)
        }

        when (type) {
            // Each known type fills the syncing template with the name of what is being synced.
            Repository.Type.OFFLINE -> return TextTemplate.ofResource(requireContext(), R.string.syncing)
                .putValueResource(R.string.offline_content)
                .text
            Repository.Type.BASKETS -> return TextTemplate.ofResource(requireContext(), R.string.syncing)
                .putValueResource(R.string.lists)
                .text
            Repository.Type.TOURS -> return TextTemplate.ofResource(requireContext(), R.string.syncing)
                .putValueResource(R.string.tours)
                .text
            Repository.Type.IMAGES -> return TextTemplate.ofResource(requireContext(), R.string.syncing)
                .putValueResource(R.string.images)
                .text
            Repository.Type.USER_PROFILE -> return TextTemplate.ofResource(requireContext(), R.string.syncing)
                .putValueResource(R.string.profile)
                .text
            Repository.Type.CONDITIONS -> return TextTemplate.ofResource(requireContext(), R.string.syncing)
                .putValueResource(R.string.currentConditions)
                .text
            Repository.Type.STARRED_BASKETS -> return TextTemplate.ofResource(requireContext(), R.string.syncing)
                .putValueResource(R.string.starredLists)
                .text
            Repository.Type.PURCHASES -> return TextTemplate.ofResource(requireContext(), R.string.syncing)
                .putValueResource(R.string.community_purchases)
                .text
            Repository.Type.COMMENTS -> return TextTemplate.ofResource(requireContext(), R.string.syncing)
                .putValueResource(R.string.comments)
                .text
            // This type has no name resource, so its identifier is inserted as it is.
            Repository.Type.CONTENT_REACH -> return TextTemplate.ofResource(requireContext(), R.string.syncing)
                .putValue(type.mIdentifier)
                .text
            else -> {
                // Types without a case fall back to the generic running text.
                return getString(R.string.sync_running)
            }
        }
    }

    /**
     * Creates the snackbar only if none exists and the fragment has a view; otherwise it updates
     * the text and spinner in place. It returns null when there is no view, and callers use safe
     * calls for that case.
     */
    private fun showSnackbar(message: String, spinner: Boolean): Snackbar? {
        if (syncSnackbar == null) {
            syncSnackbar = view?.let {
                LayoutBuilder.makeLoadingSnackbar(requireContext(), it, message, spinner)
            }
        } else {
            LayoutBuilder.updateSnackbar(syncSnackbar, message, spinner)
        }

        return syncSnackbar
    }

    private fun dismissSyncSnackbar() {
        syncSnackbar?.dismiss()
        syncSnackbar = null
    }

    override fun onUrlClick(url: String) {
        // Incentive links open in a web view titled with the welcome string, and the logged-in
        // layout is then scrolled back to the top.
        hostCallbacks.showFragment(
            WebViewFragment.newInstance(url, getString(R.string.welcome), true),
            null
        )

        loggedInLayout?.scrollTo(0, 0)
    }

    override fun onFeatureRequested(fragment: KnowledgePageDialogFragment) {
        // Only a knowledge page with this exact tag opens the challenges screen; requests from
        // other pages do nothing.
        if ("challenge_knowlegde_page" == fragment.tag) {
            hostCallbacks.showFragment(MyChallengesFragment.newInstance(), null)
        }
    }

    /**
     * Nothing happens when knowledge pages finish.
     */
    override fun onKnowledgePagesFinished(fragment: KnowledgePageDialogFragment) {
    }
}
