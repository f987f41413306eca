/*
 * Shows the buddy beacon screen, where a user turns location sending on or off, chooses how long
 * sending lasts, manages followers and a share link, and browses a watchlist of buddies. Input
 * from switches, duration rows and dialog buttons goes into BuddyBeaconPreferences and
 * BuddyShareViewModel, and reaches BuddyBeaconService either as start intents carrying an action
 * string or as direct calls on the bound service. Preference changes come back through a listener
 * registered between onStart and onStop, which redraws the switch and the duration list. LiveData
 * from the view model and the current user drive the follower grid, the link section and the
 * pro-only sections. Several steps detach the share switch listener before setting the switch, so
 * that a change made in code does not re-enter onCheckedChanged.
 */
package com.zendelix.showcase.buddybeacon.picker

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.erzgebirge.R
import com.zendelix.framework.LocationProvider
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.datacollector.DataCollector
import com.zendelix.sdk.api.sync.query.BuddyBeaconRepositoryQuery
import com.zendelix.sdk.objects.buddybeacon.Buddy
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.CrashReporter
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.livedata.MapContentLiveData
import com.zendelix.showcase.membership.MembershipGate.observeHasProUser
import com.zendelix.showcase.membership.MembershipGate.observeUser
import com.zendelix.showcase.map.overlay.PagedResult
import com.zendelix.showcase.viewmodel.BuddyShareViewModel
import com.zendelix.showcase.viewmodel.UserViewModel3
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences
import com.zendelix.showcase.buddybeacon.BuddyBeaconService
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.UserUtils
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.geo.GeoUtils
import com.zendelix.showcase.map.FeatureStatusBannerView
import com.zendelix.showcase.map.icon.BoundingBoxes
import com.zendelix.showcase.purchase.PurchaseSettings
import com.zendelix.showcase.trackrecorder.TrackingSettings
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.settings.DialogSettings
import com.zendelix.skyline.misc.ScreenUtils
import com.zendelix.units.PlaceholderBuilder
import java.util.ArrayList

/**
 * Dialog tags are the only way onButtonClick tells the three confirmation dialogs apart, so each
 * tag must stay unique and must match the tag used when its dialog is shown.
 */
private const val SHARE_LINK_WARNING_TAG = "share_link_warning_dialog"

private const val STOP_SENDING_CONFIRMATION_TAG = "stop_sending_confirmation_dialog"

private const val RESTART_SENDING_CONFIRMATION_TAG = "restart_sending_confirmation_dialog"

/**
 * Argument key for buddy ids that newInstance stores and that onBuddiesChanged later adds as
 * followers.
 */
private const val ARG_OOI_ID_LIST = "ooi_id_list"

class BuddyBeaconFragment :
    ModuleFragment(),
    CompoundButton.OnCheckedChangeListener,
    FollowerAdapter.FollowerListener,
    SnippetListFragment.ItemsLoadedListener,
    SnippetListFragment.ItemClickListener,
    AlertDialogFragment.OnButtonClickListener {

    /**
     * Set only while the service is bound, and cleared on disconnect and in unbindBeaconService.
     * Every call on it uses a safe call, so those calls do nothing until the binding completes.
     */
    private var service: BuddyBeaconService? = null

    private var contentContainer: ViewGroup? = null

    private var durationContent: ViewGroup? = null

    private var durationTypeList: ViewGroup? = null

    private var followersContent: ViewGroup? = null

    private var followerList: RecyclerView? = null

    private var followerAdapter: FollowerAdapter? = null

    private var linkContent: ViewGroup? = null

    private var getLinkView: TextView? = null

    private var followLinkContent: ViewGroup? = null

    private var followLinkView: TextView? = null

    private var shareLinkButton: ImageButton? = null

    private var revokeLinkView: TextView? = null

    private var shareLocationLayout: ViewGroup? = null

    private var shareLocationView: TextView? = null

    private var shareLocationSwitch: SwitchCompat? = null

    private var showBuddiesSwitch: SwitchCompat? = null

    private var watchlistTitle: TextView? = null

    private var featureStatusBanner: FeatureStatusBannerView? = null

    private lateinit var viewModel: BuddyShareViewModel

    private lateinit var buddyBeaconSettings: BuddyBeaconPreferences

    /**
     * Copy of the id argument taken in onCreate. onBuddiesChanged reads the arguments bundle
     * directly instead of this field.
     */
    private var ooiIdList: ArrayList<String>? = null

    /**
     * Holds the duration the user picked while sending was active, between showRestartConfirmation
     * and the positive answer in onButtonClick. It is not saved with the instance state.
     */
    private lateinit var beaconDurationType: BuddyBeaconPreferences.SendingDuration

    /**
     * Kept in a field so that unregisterListener in onStop receives the same instance that onStart
     * registered.
     */
    private val preferencesListener =
        SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
            onPreferenceChanged(prefs, key)
        }

    /**
     * The binder is cast to BuddyBeaconService.LocalBinder, so this connection only works with a
     * service that runs in the same process.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            this@BuddyBeaconFragment.service = (service as BuddyBeaconService.LocalBinder).service
        }

        override fun onServiceDisconnected(className: ComponentName) {
            service = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so follower and link data live as long as the fragment rather
        // than the activity.
        viewModel = ViewModelProvider(this).get(BuddyShareViewModel::class.java)
        buddyBeaconSettings = BuddyBeaconPreferences(requireContext())
        ooiIdList = arguments?.getStringArrayList(ARG_OOI_ID_LIST)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout fields below are filled here and read by the observers that onActivityCreated
        // attaches, so those observers must not run before this method.
        AnalyticsFacade.trackScreen(null, this)

        val layout = LayoutHolder.inflate(R.layout.fragment_buddybeacon_module, inflater, container)

        val toolbar = layout.findView(R.id.toolbar) as Toolbar
        bindToolbar(toolbar)
        toolbar.title = getString(R.string.buddybeacon_heading)

        featureStatusBanner = layout.findView(R.id.feature_status_banner_view)
        contentContainer = layout.findView(R.id.content_container)
        durationContent = layout.findView(R.id.duration_content)
        durationTypeList = layout.findView(R.id.duration_type_list)
        // Builds the duration rows once now. Later rebuilds come from onPreferenceChanged.
        onSearchClosed()

        followersContent = layout.findView(R.id.followers_content)
        followerList = layout.findView(R.id.follower_list)
        // The span count comes from the screen width divided by the tile width, computed in
        // getListSpanCount.
        val layoutManager = GridLayoutManager(context, getListSpanCount())
        followerList?.layoutManager = layoutManager
        followerAdapter = FollowerAdapter(this)
        followerAdapter?.setListener(this)
        followerList?.adapter = followerAdapter

        linkContent = layout.findView(R.id.link_content)
        getLinkView = layout.findView(R.id.get_link)
        getLinkView?.setOnClickListener { onGetLinkClicked(it) }
        followLinkContent = layout.findView(R.id.follow_link_content)
        followLinkView = layout.findView(R.id.follow_link)
        shareLinkButton = layout.findView(R.id.share_link_btn)
        shareLinkButton?.setOnClickListener { onShareLinkClicked(it) }
        revokeLinkView = layout.findView(R.id.revoke_link)
        revokeLinkView?.setOnClickListener { onRevokeLinkClicked(it) }
        shareLocationLayout = layout.findView(R.id.share_location_layout)
        shareLocationView = layout.findView(R.id.share_location)
        shareLocationView?.setOnClickListener { onShareLocationClicked(it) }
        shareLocationSwitch = layout.findView(R.id.switch_share_location)
        // The switch is set before its listener is attached, so restoring the initial state does
        // not call onCheckedChanged. It shows on when sending is active, and also when the stored
        // duration is AUTO while sending is off, because AUTO sending begins on its own with
        // tracking.
        shareLocationSwitch?.isChecked = if (buddyBeaconSettings.isActive) {
            true
        } else {
            buddyBeaconSettings.sendingDuration == BuddyBeaconPreferences.SendingDuration.AUTO
        }
        shareLocationSwitch?.setOnCheckedChangeListener(this)
        showBuddiesSwitch = layout.findView(R.id.switch_show_buddies_on_map)
        // If the fragment has no activity yet, the switch falls back to unchecked.
        showBuddiesSwitch?.isChecked = activity?.application?.let {
            MapContentLiveData.of(it).isBuddyBeaconEnabled
        } ?: false
        showBuddiesSwitch?.setOnCheckedChangeListener(this)
        watchlistTitle = layout.findView(R.id.watchlist_title)
        watchlistTitle?.setOnClickListener { onWatchlistTitleClicked(it) }

        // The child fragment manager restores the watchlist after recreation, so it is added only
        // when no fragment with this tag exists. Adding it again would stack a second copy in the
        // container.
        if (childFragmentManager.findFragmentByTag("buddy_watchlist_fragment") == null) {
            val builder = SnippetGalleryFragment.builder()
                .setBundleFactory(
                    SnippetListFragment.builder()
                        .setRepositoryQuery(BuddyBeaconRepositoryQuery.builder().build())
                        .setEmptyViewConfiguration(
                            EmptyViewConfiguration.builder()
                                .setTitle(getString(R.string.buddybeacon_empty_watch_list_state))
                                .build()
                        )
                        .setItemsClickable(false, true)
                        .setSwipeToRefresh(false)
                        .setActionMenus(R.menu.delete_menu, R.menu.buddy_beacon_menu)
                )
                .setAutoHideIfEmpty(false)
                .setShowButton(false)
                .build()

            childFragmentManager.beginTransaction()
                .add(R.id.watchlist_container, builder, "buddy_watchlist_fragment")
                .commit()
        }

        markInsetsApplied(layout.view)

        return layout.view
    }

    /**
     * The link itself arrives later through the shareLink LiveData, which onShareLinkChanged
     * renders.
     */
    private fun onGetLinkClicked(view: View) {
        viewModel.requestShareLink()
    }

    /**
     * The warning is shown until the user confirms it once. After that, onButtonClick suppresses
     * the warning under the same settings key and the link is shared directly.
     */
    private fun onShareLinkClicked(view: View) {
        val dialogSettings = DialogSettings(requireContext())
        val shouldShowWarning =
            dialogSettings.shouldShowDialog("buddybeacon_share_link_warning_dialog")

        if (shouldShowWarning) {
            val dialogBuilder = AlertDialogFragment.builder()
                .setTitle(getString(R.string.buddybeacon_get_link_heading))
                .setMessage(getString(R.string.buddybeacon_get_link_body))
                .setPositiveButton(getString(R.string.ok))
                .setCancelable(false)
            showDialog(dialogBuilder.build(), SHARE_LINK_WARNING_TAG)
        } else {
            shareLinkByEmail()
        }
    }

    private fun onRevokeLinkClicked(view: View) {
        viewModel.revokeShareLink()
    }

    private fun onShareLocationClicked(view: View) {
        NavigationHelper.showKnowledgePage(this, KnowledgePageFragment.Config(NavigationHelper.HelpPage.BUDDYBEACON_SEND, KnowledgePageFragment.ActionType.BECOME_PRO))
    }

    private fun onWatchlistTitleClicked(view: View) {
        NavigationHelper.showKnowledgePage(this, KnowledgePageFragment.Config(NavigationHelper.HelpPage.BUDDYBEACON_VIEW))
    }

    /**
     * Every observer is tied to viewLifecycleOwner, so it stops when the view is destroyed and is
     * attached again when the view is recreated.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The user picker opened by onAddNewClick returns its selection through the parent
        // fragment manager under this request key.
        parentFragmentManager.setFragmentResultListener(
            "user_picker_fragment_selected_user_ids",
            viewLifecycleOwner
        ) { requestKey, result ->
            onUserPickerResult(requestKey, result)
        }
        viewModel.followers.observe(viewLifecycleOwner) {
            onBuddiesChanged(it)
        }
        viewModel.shareLink.observe(viewLifecycleOwner) { shareLink ->
            onShareLinkChanged(shareLink)
        }
        UserViewModel3.forFragment(this).observe(viewLifecycleOwner) {
            updateProState(it)
        }
    }

    /**
     * An empty or missing selection is ignored, so cancelling the picker changes nothing.
     * Otherwise every returned id is passed to addFollowers.
     */
    private fun onUserPickerResult(requestKey: String, result: Bundle) {
        val userIds = result.getStringArray("selected_user_ids") ?: emptyArray()
        if (userIds.isEmpty()) {
            return
        }

        viewModel.addFollowers(userIds.toList())
    }

    /**
     * A null list is passed to the adapter unchanged. The argument ids are added on the first
     * emission, whatever it contains.
     */
    private fun onBuddiesChanged(followers: List<Buddy>?) {
        followerAdapter?.setBuddies(followers)
        // Ids passed as arguments are added once and then removed from the arguments
        val ooiIds = arguments?.getStringArrayList(ARG_OOI_ID_LIST)
        // Removing the key before adding ensures that later emissions, which addFollowers itself
        // is likely to trigger, find no ids and do not add them again.
        if (ooiIds?.isNotEmpty() == true) {
            arguments?.remove(ARG_OOI_ID_LIST)
            viewModel.addFollowers(ooiIds)
        }
    }

    /**
     * A null link shows only the get-link action. A non-null link hides that action and shows the
     * link text, the share button and the revoke action.
     */
    private fun onShareLinkChanged(shareLink: String?) {
        if (shareLink != null) {
            followLinkView?.text = shareLink
            getLinkView?.visibility = View.GONE
            followLinkContent?.visibility = View.VISIBLE
            revokeLinkView?.visibility = View.VISIBLE
        } else {
            getLinkView?.visibility = View.VISIBLE
            followLinkContent?.visibility = View.GONE
            revokeLinkView?.visibility = View.GONE
        }
    }

    /**
     * A null user, or a user with no membership, counts as non-pro.
     */
    private fun updateProState(user: User?) {
        val isProUser = user?.membership?.isProUser ?: false

        if (isProUser) {
            shareLocationView?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.oa_black
                )
            )
            contentContainer?.setPadding(
                0,
                ScreenUtils.dp(24.0, requireContext()),
                0,
                0
            )
            featureStatusBanner?.visibility = View.VISIBLE
            linkContent?.visibility = View.VISIBLE
            durationContent?.visibility = View.VISIBLE
            followersContent?.visibility = View.VISIBLE
            shareLocationLayout?.visibility = View.VISIBLE
        } else {
            shareLocationView?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.oa_gray_7b
                )
            )
            // For a non-pro user the switch is forced off silently and the stored duration is
            // reset to MANUAL, so a stale AUTO choice cannot start sending with tracking. Because
            // MANUAL is written to the preferences, the listener then rebuilds the duration list.
            shareLocationSwitch?.setOnCheckedChangeListener(null)
            shareLocationSwitch?.isChecked = false
            shareLocationSwitch?.setOnCheckedChangeListener(this)
            buddyBeaconSettings.setSendingDuration(BuddyBeaconPreferences.SendingDuration.MANUAL)
            contentContainer?.setPadding(0, 0, 0, 0)
            featureStatusBanner?.visibility = View.GONE
            linkContent?.visibility = View.GONE
            durationContent?.visibility = View.GONE
            followersContent?.visibility = View.GONE

            // The share row stays visible to non-pro users only when the destination app flag or
            // the pro upgrade setting is on, so that the row can lead to the upgrade page.
            shareLocationLayout?.visibility =
                if (resources.getBoolean(R.bool.destination_app__enabled) || PurchaseSettings.isProUpgradeEnabled(
                        requireContext()
                    )
                ) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }
    }

    /**
     * Despite its name, this method rebuilds the duration choices from the current preferences. It
     * clears the list first, so repeated calls replace the rows instead of adding more.
     */
    private fun onSearchClosed() {
        durationTypeList?.removeAllViews()
        for (sendingDuration in BuddyBeaconPreferences.SendingDuration.values()) {
            val durationItem = LayoutInflater.from(requireContext())
                .inflate(R.layout.list_item_buddybeacon_duration, null)

            val check = durationItem.findViewById<ImageView>(R.id.checkbox)
            val durationTypeName = durationItem.findViewById<TextView>(R.id.duration_type_name)
            val durationTypeDesc = durationItem.findViewById<TextView>(R.id.duration_type_desc)
            val stepperView = durationItem.findViewById<ViewGroup>(R.id.stepperView)
            val increment = durationItem.findViewById<ImageView>(R.id.stepper_increment)
            val decrement = durationItem.findViewById<ImageView>(R.id.stepper_decrement)
            val divider = durationItem.findViewById<View>(R.id.divider)
            // Only the row for the last enum entry, the one whose ordinal equals values().size -
            // 1, hides its divider.
            divider.visibility =
                if (sendingDuration.ordinal == BuddyBeaconPreferences.SendingDuration.values().size - 1) View.GONE else View.VISIBLE

            // The check mark uses INVISIBLE rather than GONE, so rows keep the same layout whether
            // or not they are selected.
            check.visibility =
                if (buddyBeaconSettings.sendingDuration == sendingDuration) View.VISIBLE else View.INVISIBLE

            when (sendingDuration) {
                // Only the INTERVAL row shows the stepper. Its title and description come from the
                // stored interval value.
                BuddyBeaconPreferences.SendingDuration.INTERVAL -> {
                    val intervalTime = buddyBeaconSettings.sendingDurationUntilInterval

                    durationTypeName.text = intervalTime.getDisplayName(requireContext())
                    durationTypeDesc.text = intervalTime.getShareText(requireContext())

                    stepperView.visibility = View.VISIBLE
                    decrement.setOnClickListener { onDurationDecrement(it) }
                    increment.setOnClickListener { onDurationIncrement(it) }
                }

                BuddyBeaconPreferences.SendingDuration.AUTO -> {
                    durationTypeName.text =
                        getString(R.string.buddybeacon_share_during_tracking_heading)
                    durationTypeDesc.text =
                        getString(R.string.buddybeacon_share_during_tracking_body)
                    stepperView.visibility = View.GONE
                }

                BuddyBeaconPreferences.SendingDuration.MANUAL -> {
                    durationTypeName.text =
                        getString(R.string.buddybeacon_share_manually_heading)
                    durationTypeDesc.text = getString(R.string.buddybeacon_share_manually_body)
                    stepperView.visibility = View.GONE
                }
            }
            // The click handler captures this loop's sendingDuration, so each row reports its own
            // type.
            durationItem.setOnClickListener { onDurationTypeSelected(sendingDuration, it) }
            durationTypeList?.addView(durationItem)
        }
    }

    /**
     * Only the preference changes here. The row text updates because onPreferenceChanged sees the
     * interval key and rebuilds the list. The bounds of the stepping depend on getPrevious and
     * getNext.
     */
    private fun onDurationDecrement(view: View) {
        buddyBeaconSettings.setSendingDurationUntilInterval(buddyBeaconSettings.sendingDurationUntilInterval.getPrevious())
    }

    private fun onDurationIncrement(view: View) {
        buddyBeaconSettings.setSendingDurationUntilInterval(buddyBeaconSettings.sendingDurationUntilInterval.getNext())
    }

    /**
     * Picking a type other than the current one while sending is active goes through a
     * confirmation first. Otherwise the type is stored at once.
     */
    private fun onDurationTypeSelected(
        sendingDuration: BuddyBeaconPreferences.SendingDuration,
        view: View
    ) {
        if (buddyBeaconSettings.isActive && buddyBeaconSettings.sendingDuration != sendingDuration) {
            showRestartConfirmation(sendingDuration)
            return
        }
        buddyBeaconSettings.setSendingDuration(sendingDuration)
        if (sendingDuration == BuddyBeaconPreferences.SendingDuration.AUTO && !buddyBeaconSettings.isActive) {
            // The switch is set with its listener attached, so onCheckedChanged runs, checks pro
            // status and then calls syncBeaconState. With sending off and AUTO stored,
            // syncBeaconState either shows a toast and closes the screen, or starts the beacon
            // when tracking has started.
            shareLocationSwitch?.isChecked = true
        } else if (sendingDuration != BuddyBeaconPreferences.SendingDuration.AUTO && !buddyBeaconSettings.isActive) {
            // Leaving AUTO while inactive turns the switch off without a callback, because no
            // sending has to be stopped.
            shareLocationSwitch?.setOnCheckedChangeListener(null)
            shareLocationSwitch?.isChecked = false
            shareLocationSwitch?.setOnCheckedChangeListener(this)
        }
    }

    /**
     * The body fills in the user's display name, or an empty string when there is none, and the
     * link text currently shown. No share sheet opens when the user has no title.
     */
    private fun shareLinkByEmail() {
        observeUser(this) { user ->
            val message = PlaceholderBuilder.ofResource(
                requireContext(),
                R.string.buddybeacon_share_email_body
            )
                .putFirst(UserUtils.getDisplayName(user) ?: "")
                .putSecond(followLinkView?.text.toString())
                .text
            val title = user?.title
            if (title != null) {
                startActivity(
                    IntentFactory.createShareTextIntent(
                        requireContext(),
                        message,
                        PlaceholderBuilder.ofResource(
                            requireContext(),
                            R.string.buddybeacon_share_email_subject
                        )
                            .putValue(title)
                            .text
                    )
                )
            }
        }
    }

    /**
     * The current followers are passed to the picker as already selected ids, and any new
     * selection comes back in onUserPickerResult.
     */
    override fun onAddNewClick() {
        val selectedUserIds = mutableListOf<String>()
        viewModel.followers.value?.let { followers ->
            for (follower in followers) {
                selectedUserIds.add(follower.id)
            }
        }
        navigator().showFragment(
            UserPickerFragment.newInstance(
                selectedUserIds.toList(),
                R.string.buddybeacon_remove_follower_description
            ),
            null
        )
    }

    /**
     * Called by the follower adapter. Selecting a buddy removes that buddy as a follower, and a
     * null or empty id is ignored.
     */
    override fun onBuddySelected(userId: String?) {
        if (userId.isNullOrEmpty()) {
            return
        }
        viewModel.removeFollowers(listOf(userId))
    }

    /**
     * The listener is registered before binding, so a change the service writes while binding is
     * already reflected in the switch and the list.
     */
    override fun onStart() {
        super.onStart()
        BuddyBeaconPreferences.registerListener(
            requireContext(),
            preferencesListener
        )
        bindBeaconService()
    }

    override fun onStop() {
        super.onStop()
        unbindBeaconService()
        BuddyBeaconPreferences.unregisterListener(
            requireContext(),
            preferencesListener
        )
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running, so isActive can be read even
     * before sending has started.
     */
    private fun bindBeaconService() {
        activity?.let {
            it.bindService(
                Intent(it, BuddyBeaconService::class.java),
                serviceConnection,
                Context.BIND_AUTO_CREATE
            )
        }
    }

    /**
     * The service is cleared here as well, because onServiceDisconnected is not called on a normal
     * unbind.
     */
    private fun unbindBeaconService() {
        activity?.unbindService(serviceConnection)
        service = null
    }

    /**
     * Takes the sending state from the bound service, not from the preferences, and counts an
     * unbound service as inactive. Active without auto sending stops at once. Active with auto
     * sending asks for confirmation first.
     */
    private fun syncBeaconState() {
        val isActive = service?.isActive ?: false

        if (isActive && !buddyBeaconSettings.isAutoSending) {
            stopBeacon()
        } else if (isActive && buddyBeaconSettings.isAutoSending) {
            showStopSendingConfirmation()
        } else if (!isActive) {
            // The inner check on isAutoSending cannot change the result, so this branch runs
            // exactly when auto sending is set and the tracking state is not STARTED. In that case
            // sending is left for tracking to begin, and the user is told so.
            if (buddyBeaconSettings.isAutoSending && (!buddyBeaconSettings.isAutoSending || TrackingSettings(
                    requireContext()
                ).getState() != DataCollector.TrackingState.STARTED)
            ) {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.buddybeacon_message_start_sending),
                    Toast.LENGTH_LONG
                ).show()

                close()
                return
            }
            // When permission is missing or location is off, nothing starts here.
            // onRequestPermissionsResult starts the beacon later once both hold.
            if (LocationProvider.hasPermission(this) && LocationProvider.isLocationEnabled(
                    requireContext()
                )
            ) {
                startBeacon()
            }
        }
    }

    /**
     * The isChecked argument is ignored. The switch is recomputed with the same rule as in
     * onCreateView: on when active, otherwise on only for AUTO. The listener is detached while the
     * switch is set.
     */
    private fun setShareLocationChecked(isChecked: Boolean) {
        shareLocationSwitch?.setOnCheckedChangeListener(null)
        shareLocationSwitch?.isChecked =
            if (buddyBeaconSettings.isActive) {
                true
            } else {
                buddyBeaconSettings.sendingDuration == BuddyBeaconPreferences.SendingDuration.AUTO
            }
        shareLocationSwitch?.setOnCheckedChangeListener(this)
    }

    /**
     * The service acts on the action string. startForegroundService is used so the start is also
     * allowed while the app is in the background. The screen closes after the request is sent.
     */
    private fun startBeacon() {
        CrashReporter.log("service started by user")
        val serviceIntent = Intent(activity, BuddyBeaconService::class.java)
        serviceIntent.action = "action_beacon_start"
        ContextCompat.startForegroundService(requireContext(), serviceIntent)

        close()
    }

    private fun stopBeacon() {
        CrashReporter.log("service stopped by user")
        val serviceIntent = Intent(activity, BuddyBeaconService::class.java)
        serviceIntent.action = "action_beacon_stop"
        ContextCompat.startForegroundService(requireContext(), serviceIntent)

        close()
    }

    /**
     * The positive and neutral buttons are handled in the STOP_SENDING_CONFIRMATION_TAG branch of
     * onButtonClick.
     */
    private fun showStopSendingConfirmation() {
        AlertDialogFragment.builder()
            .setTitle(getString(R.string.buddybeacon_stop_sending_while_tracking_alert_title))
            .setMessage(getString(R.string.buddybeacon_stop_sending_while_tracking_alert_message))
            .setPositiveButton(getString(R.string.buddybeacon_stop_sending_while_tracking_alert_button))
            .setNeutralButton(getString(R.string.cancel))
            .setCancelable(false)
            .build()
            .show(childFragmentManager, STOP_SENDING_CONFIRMATION_TAG)
    }

    /**
     * Routes the answer by dialog tag. Only the stop confirmation handles a non-positive answer.
     * The other two dialogs ignore anything but the positive button.
     */
    override fun onButtonClick(dialog: AlertDialogFragment, button: Int) {
        if (dialog.tag == RESTART_SENDING_CONFIRMATION_TAG && button == DialogInterface.BUTTON_POSITIVE) {
            // Returns without any change if no pending type was set on this instance, for example
            // when the answer arrives without showRestartConfirmation having run.
            if (!this::beaconDurationType.isInitialized) return
            buddyBeaconSettings.setSendingDuration(beaconDurationType)
            if (buddyBeaconSettings.isActive) {
                when (buddyBeaconSettings.sendingDuration) {
                    BuddyBeaconPreferences.SendingDuration.INTERVAL -> {
                        // A value of 0 hours or less schedules nothing and also skips the
                        // notification update.
                        val alarmTime = buddyBeaconSettings.sendingIntervalHours
                        if (alarmTime <= 0) return
                        service?.scheduleStop(alarmTime)
                        service?.updateNotification(buddyBeaconSettings.lastSentTime)
                    }

                    BuddyBeaconPreferences.SendingDuration.AUTO -> {
                        // AUTO keeps sending only while a track is recording. Otherwise the
                        // service is stopped with the same stop action that stopBeacon uses, but
                        // the screen stays open.
                        if (TrackingSettings(requireContext()).isRecording()) {
                            service?.cancelAlarm()
                            service?.updateNotification(buddyBeaconSettings.lastSentTime)
                        } else {
                            CrashReporter.log("service stopped during DURATION type change")
                            val serviceIntent =
                                Intent(requireContext(), BuddyBeaconService::class.java)
                            serviceIntent.action = "action_beacon_stop"
                            ContextCompat.startForegroundService(requireContext(), serviceIntent)
                        }
                    }

                    BuddyBeaconPreferences.SendingDuration.MANUAL -> {
                        service?.cancelAlarm()
                        service?.updateNotification(buddyBeaconSettings.lastSentTime)
                    }
                }
            }
        } else if (dialog.tag == STOP_SENDING_CONFIRMATION_TAG) {
            // Confirming stops sending and resets the duration to MANUAL, so auto sending does not
            // start again with the running track. Cancelling turns the switch back on silently,
            // because the user had just turned it off.
            if (button == DialogInterface.BUTTON_POSITIVE) {
                CrashReporter.log("service stopped during track recording")
                stopBeacon()
                buddyBeaconSettings.setSendingDuration(
                    BuddyBeaconPreferences.SendingDuration.MANUAL
                )
            } else {
                shareLocationSwitch?.setOnCheckedChangeListener(null)
                shareLocationSwitch?.isChecked = true
                shareLocationSwitch?.setOnCheckedChangeListener(this)
            }
        } else if (dialog.tag == SHARE_LINK_WARNING_TAG && button == DialogInterface.BUTTON_POSITIVE) {
            DialogSettings(requireContext()).suppressDialog("buddybeacon_share_link_warning_dialog")
            shareLinkByEmail()
        }
    }

    /**
     * Stores the choice first, because onButtonClick reads it only after the user confirms.
     */
    private fun showRestartConfirmation(sendingDuration: BuddyBeaconPreferences.SendingDuration) {
        beaconDurationType = sendingDuration
        AlertDialogFragment.builder()
            .setMessage(getString(R.string.buddybeacon_message_change_duration_type))
            .setPositiveButton(getString(R.string.ok))
            .setNeutralButton(getString(R.string.cancel))
            .setCancelable(false)
            .build()
            .show(childFragmentManager, RESTART_SENDING_CONFIRMATION_TAG)
    }

    /**
     * Starts the beacon only when LocationProvider accepts the result and location services are
     * enabled.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (LocationProvider.handlePermissionResult(
                requireContext(),
                requestCode,
                permissions,
                grantResults
            ) &&
            LocationProvider.isLocationEnabled(requireContext())
        ) {
            startBeacon()
        }
    }

    override fun onItemsLoaded(listFragment: SnippetListFragment?, pagedResult: PagedResult<OoiSnippet>?) {
        // do nothing
    }

    /**
     * Tapping a buddy in the watchlist first makes sure buddies are shown on the map, then opens
     * the buddy only if its bounds lie inside the app's region.
     */
    override fun onItemClick(listFragment: SnippetListFragment?, snippet: OoiSnippet?) {
        if (listFragment != null && snippet != null) {
            // if we´re not showing everybody we need to activate bb
            if (showBuddiesSwitch?.isChecked == false) {
                // This turns on the map setting but leaves the show-buddies switch as it is.
                activity?.application?.let {
                    MapContentLiveData.of(it).setBuddyBeaconEnabled(true)
                }
            }

            // only show the item if it´s within the project boundingbox
            val bb = BoundingBoxes.boundsOfSnippet(snippet)
            if (GeoUtils.isBoxOutsideRegion(context, bb)) {
                Toast.makeText(
                    context,
                    R.string.buddybeacon_alert_buddy_outside_project_region,
                    Toast.LENGTH_LONG
                ).show()
                return
            }
            NavigationHelper.showSnippetFragment(listFragment, snippet)
        }
    }

    /**
     * Both switches use this one listener, told apart by view id.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.switch_share_location -> {
                // Turning the switch off while AUTO is stored and no track is recording only
                // resets the duration to MANUAL. No service is running that needs a stop.
                if (!isChecked && buddyBeaconSettings.sendingDuration == BuddyBeaconPreferences.SendingDuration.AUTO && !TrackingSettings(
                        requireContext()
                    ).isRecording()
                ) {
                    buddyBeaconSettings.setSendingDuration(BuddyBeaconPreferences.SendingDuration.MANUAL)
                    return
                }
                // The pro check resolves through a callback. Non-pro users get the switch forced
                // off and are sent to the upgrade help page instead of any change to the beacon.
                observeHasProUser(this) { isPro ->
                    if (isPro) {
                        syncBeaconState()
                    } else {
                        // The listener is detached while the switch is forced off, so this change
                        // does not call onCheckedChanged again and repeat the pro check.
                        shareLocationSwitch?.setOnCheckedChangeListener(null)
                        shareLocationSwitch?.isChecked = false
                        shareLocationSwitch?.setOnCheckedChangeListener(this@BuddyBeaconFragment)
                        NavigationHelper.showKnowledgePage(this, KnowledgePageFragment.Config(
                            NavigationHelper.HelpPage.BUDDYBEACON_SEND, KnowledgePageFragment.ActionType.BECOME_PRO))
                    }
                }
            }

            R.id.switch_show_buddies_on_map -> {
                activity?.application?.let {
                    MapContentLiveData.of(it).setBuddyBeaconEnabled(isChecked)
                }
            }
        }
    }

    /**
     * Integer division: a 1080 px wide screen with 320 px tiles gives 3 columns.
     */
    private fun getListSpanCount(): Int {
        val tilesWidth = resources.getDimensionPixelSize(
            R.dimen.snippet_mode_list_large_image_width
        )
        val screenWidth = resources.displayMetrics.widthPixels

        return (screenWidth / tilesWidth)
    }

    /**
     * The keys are compared as literal strings, so they must match the names
     * BuddyBeaconPreferences writes. A null key is ignored.
     */
    private fun onPreferenceChanged(prefs: SharedPreferences, key: String?) {
        if (key == null) return
        when (key) {
            "buddybeacon_status_active" -> setShareLocationChecked(buddyBeaconSettings.isActive)

            "buddybeacon_pref_sending_duration" -> onSearchClosed()
            "buddybeacon_pref_sending_duration_until_interval" -> onSearchClosed()
        }
    }

    companion object {
        /**
         * The list is copied into an ArrayList because putStringArrayList requires one. A null
         * list leaves the key out, so onCreate then reads null.
         */
        @JvmStatic
        fun newInstance(ooiIdList: List<String>?): BuddyBeaconFragment {
            val bundle = Bundle()
            if (ooiIdList != null) {
                bundle.putStringArrayList(ARG_OOI_ID_LIST, ArrayList(ooiIdList))
            }
            val fragment = BuddyBeaconFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
