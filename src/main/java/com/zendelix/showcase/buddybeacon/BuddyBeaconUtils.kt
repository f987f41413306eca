package com.zendelix.showcase.buddybeacon

import android.app.Application
import android.content.Context
import android.widget.Toast
import com.zendelix.datacollector.DataCollector
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.showcase.buddybeacon.picker.BuddyBeaconFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.extensions.observeForeverOnce
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.livedata.UserProfileLiveData
import com.zendelix.showcase.settings.DialogSettings
import com.zendelix.showcase.trackrecorder.TrackingSettings
import com.zendelix.units.PlaceholderBuilder
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

/**
 * Utility methods used by BuddyBeacon related classes.
 */
object BuddyBeaconUtils {
    /**
     * Reports whether the current user is a Pro member. The callback fires once, with the first
     * value the profile LiveData emits, and is then detached.
     */
    @JvmStatic
    fun checkProAccess(applicationContext: Application, allowed: (isProMember: Boolean) -> Unit) {
        observeForeverOnce(
            UserProfileLiveData.getInstance(
                applicationContext
            )
        ) { user: User? -> invokeWithProStatus(allowed, user) }
    }

    /**
     * A null user, or a user without membership data, counts as not Pro, so the callback always
     * gets a definite Boolean.
     */
    private fun invokeWithProStatus(allowed: (Boolean) -> Unit, user: User?) {
        allowed(user?.membership?.isProUser == true)
    }

    /**
     * Starts the BuddyBeacon sending variant of the [KnowledgePageFragment].
     * Either shows the dialog or the BuddyBeacon module directly
     * (depending on the user preference).
     *
     *
     * Note: Shows the community dialog if the membership check fails.
     *
     * @param fragment the fragment to use as startpoint
     */
    @JvmStatic
    fun sendKnowledgePages(
        fragment: BaseFragment,
        groupSelection: List<String>?
    ) {
        // Without a user, only the community dialog is shown; neither the knowledge pages nor the
        // module open.
        MembershipGate.observeHasUser(fragment) { hasUser: Boolean ->
            if (hasUser) {
                val dialogSettings =
                    DialogSettings(fragment.requireContext())
                // The same "buddybeacon_knowledgepages" key is suppressed by
                // openBuddyBeaconWithList and openBuddyBeacon, so once suppressed, this goes
                // straight to the module.
                if (dialogSettings.shouldShowDialog("buddybeacon_knowledgepages")) {
                    val configs: MutableList<KnowledgePageFragment.Config> =
                        ArrayList<KnowledgePageFragment.Config>()
                    // Order matters: the sending page comes first, and the viewing page, which
                    // carries the OPEN_FEATURE action, comes last.
                    configs.add(
                        KnowledgePageFragment.Config(
                            NavigationHelper.HelpPage.BUDDYBEACON_SEND
                        )
                    )
                    configs.add(
                        KnowledgePageFragment.Config(
                            NavigationHelper.HelpPage.BUDDYBEACON_VIEW,
                            KnowledgePageFragment.ActionType.OPEN_FEATURE
                        )
                    )
                    NavigationHelper.showKnowledgePages(
                        fragment,
                        configs,
                        "dialog_bubbybeacon_sending_knowledgepages"
                    )
                } else {
                    // Passes false, so skipping the pages here never writes the suppression
                    // setting itself.
                    openBuddyBeaconWithList(fragment, groupSelection, false)
                }
            } else {
                NavigationHelper.showCommunityDialog(fragment, true)
            }
        }
    }

    /**
     * Opens the BuddyBeacon module with an optional group preselection. With suppressDialog true,
     * the knowledge pages are turned off for later calls first.
     */
    @JvmStatic
    fun openBuddyBeaconWithList(
        fragment: BaseFragment, groupSelection: List<String>?,
        suppressDialog: Boolean
    ) {
        if (suppressDialog) {
            DialogSettings(fragment.requireContext())
                .suppressDialog("buddybeacon_knowledgepages")
        }
        fragment.hostCallbacks.showModule(
            BuddyBeaconFragment.newInstance(groupSelection),
            null
        )
    }

    /**
     * Starts the BuddyBeacon watching variant of the [KnowledgePageFragment].
     * Either shows the dialog or the BuddyBeacon module directly
     * (depending on the user preference).
     *
     *
     * Note: Shows the community dialog if the membership check fails.
     *
     * @param fragment the fragment to use as startpoint
     * @param shareLink the BuddyBeacon share link to open (can be null)
     */
    @JvmStatic
    fun watchKnowledgePages(
        fragment: BaseFragment,
        shareLink: String?
    ) {
        MembershipGate.observeHasUser(fragment) { hasUser: Boolean ->
            if (hasUser) {
                // A share link skips the dialog check entirely; following it opens the module only
                // if the server accepts the link.
                if (shareLink != null) {
                    followBeaconShareLink(fragment, shareLink)
                } else {
                    val dialogSettings =
                        DialogSettings(fragment.requireContext())
                    // As in sendKnowledgePages: once the dialog setting is suppressed, the module
                    // opens directly; while it is still on, the watching knowledge page is shown.
                    if (!dialogSettings.shouldShowDialog("buddybeacon_knowledgepages")) {
                        openBuddyBeacon(fragment, false)
                    } else {
                        NavigationHelper.showKnowledgePage(
                            fragment,
                            KnowledgePageFragment.Config(
                                NavigationHelper.HelpPage.BUDDYBEACON_VIEW,
                                KnowledgePageFragment.ActionType.OPEN_FEATURE
                            ),
                            "dialog_bubbybeacon_watching_knowledgepages"
                        )
                    }
                }
            } else {
                NavigationHelper.showCommunityDialog(fragment, true)
            }
        }
    }

    /**
     * Follows a beacon through its share link asynchronously. The result arrives later, when the
     * fragment may no longer be attached.
     */
    @JvmStatic
    fun followBeaconShareLink(
        fragment: BaseFragment,
        shareLink: String
    ) {
        RepositoryManager.instance(fragment.requireContext()).buddyBeacon
            .followUsingShareLink(shareLink)
            .async { result ->
                onFollowResult(
                    fragment,
                    result
                )
            }
    }

    private fun onFollowResult(fragment: BaseFragment, result: Boolean?) {
        // Null is treated like false, so any failure or missing result shows the "revoked" toast.
        if (result != null && result) {
            // Syncs the beacon repository so the newly followed beacon shows up before the module
            // opens.
            RepositoryManager.instance(fragment.context)
                .requestSync(Repository.Type.BUDDY_BEACON)
            openBuddyBeacon(fragment, false)
        } else {
            val context = fragment.context ?: return
            Toast.makeText(
                context,
                context.getString(R.string.buddybeacon_share_link_revoked),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    @JvmStatic
    fun openBuddyBeacon(fragment: BaseFragment, suppressDialog: Boolean) {
        // The overlay listener goes on the module that is active now, before a new BuddyBeacon
        // module is shown, so its map gets the BuddyBeacon overlay turned on.
        val moduleFragment = fragment.hostCallbacks.hostActivity
        moduleFragment?.mapHost?.addMapListener { mapInteraction: MapBoxFragment.MapInteraction ->
            enableBuddyBeaconOverlay(
                mapInteraction
            )
        }

        if (suppressDialog) {
            DialogSettings(fragment.requireContext())
                .suppressDialog("buddybeacon_knowledgepages")
        }

        // Avoids stacking a second BuddyBeacon module when the call comes from one already open.
        if (fragment !is BuddyBeaconFragment) {
            fragment.hostCallbacks.showModule(BuddyBeaconFragment.newInstance(null), null)
        }
    }

    private fun enableBuddyBeaconOverlay(mapInteraction: MapBoxFragment.MapInteraction) {
        mapInteraction.setOverlayEnabled(BaseMapOverlay.Name.BUDDY_BEACON, true)
    }

    /**
     * Builds the status text for a contact. A lastSeenUtcMillis of zero or below means nothing has
     * been received, and the text then depends on this device's sending settings.
     */
    fun getAlertMessage(context: Context, lastSeenUtcMillis: Long): String {
        var message: String
        if (lastSeenUtcMillis > 0) {
            // value greater than 0 means contact has (sent) a message before
            val lastSeenSeconds =
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastSeenUtcMillis)
            // The two ranges leave out negative ages, which come from a future timestamp caused by
            // clock skew; these fall through to the clock-time branch. Example: 45 s ago gives
            // "one minute", and 61 s ago gives the formatted time.
            message = if (lastSeenSeconds in 0..10) {
                // if seen up to 10 seconds ago, show "just now"
                context.getString(R.string.buddybeacon_alert_message_just_now)
            } else if (lastSeenSeconds in 11..60) {
                // if seen between 11 and 60 seconds ago, show the "one minute" message
                context.getString(R.string.buddybeacon_alert_message_one_minute)
            } else {
                // otherwise show the time it was last seen
                val timeFormat: DateFormat =
                    android.text.format.DateFormat.getTimeFormat(context)
                PlaceholderBuilder.ofResource(
                    context,
                    R.string.buddybeacon_alert_message_last_seen
                )
                    .putValue(timeFormat.format(Date(lastSeenUtcMillis)))
                    .text
            }
        } else {
            // no last seen time means the contact hasn't (sent) a message
            message = if (BuddyBeaconPreferences(context).sendingDuration == BuddyBeaconPreferences.SendingDuration.AUTO
                && TrackingSettings(context).getState() != DataCollector.TrackingState.STARTED
            ) {
                // sending is bound to tracking, but tracking is not started
                context.getString(R.string.buddybeacon_alert_message_while_tracking)
            } else if (!BuddyBeaconPreferences(context).isActive) {
                // sending is not active at the moment
                context.getString(R.string.buddybeacon_alert_message_not_sending)
            } else {
                // no BB message has been sent so far
                context.getString(R.string.buddybeacon_alert_message_not_sent)
            }
        }
        return message
    }
}
