/*
 * Shows the user's membership as a header (badge, status text, upgrade and cancel buttons) plus a
 * list of rows for other subscriptions. onCreateView inflates the layout and keeps the
 * LayoutHolder. onViewCreated then observes the user view model and calls populateMembership for
 * every emitted user, so each pass first resets visibilities and clears the list.
 * populateMembership picks at most one subscription for the header and lists the rest, or fills a
 * fallback header when none qualifies. bindEditButton wires each cancel button by platform to the
 * Play subscription page, a store dialog or a web dialog.
 */
package com.zendelix.showcase.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.Subscription
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.framework.DebugLog
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.extensions.hasElevatedLevel
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.viewmodel.UserViewModel3
import com.zendelix.showcase.purchase.PurchaseSettings
import com.zendelix.showcase.purchase.SubscriptionLevel
import com.zendelix.units.PlaceholderBuilder
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MembershipModuleFragment : ModuleFragment() {

    companion object {

        /**
         * Creates the fragment with only the title string resource in its arguments, under the key
         * module_title_id.
         */
        @JvmStatic
        fun newInstance(): MembershipModuleFragment {
            return MembershipModuleFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.yourMembership)
                }
            }
        }
    }

    /**
     * Set in onCreateView and null before it, in which case onViewCreated returns without
     * observing.
     */
    private var shadowedLayout: LayoutHolder? = null

    private var loadingState: LoadingStateView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        shadowedLayout = LayoutHolder.inflate(R.layout.fragment_membership_module, inflater, container)
        bindToolbar(shadowedLayout?.findView(R.id.toolbar) as Toolbar?)
        loadingState = shadowedLayout?.findView<LoadingStateView>(R.id.loading_state)
        return shadowedLayout?.view.also { markInsetsApplied(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A local non-null copy for the observer lambda; returns early if the view was never
        // inflated.
        val c = shadowedLayout ?: return
        // Runs for each user the view model emits, tied to the fragment's lifecycleOwner.
        UserViewModel3.forFragment(this).observe(lifecycleOwner) { u ->
            populateMembership(c, this, u)
        }
    }

    private fun populateMembership(shadowedLayout: LayoutHolder, fragment: MembershipModuleFragment, user: User?) {
        // A null user leaves every view as it was, including rows from an earlier pass.
        if (user == null) {
            return
        }

        // dateFormat renders parsed dates in medium style for the device locale, while
        // endDateFormat parses the stored payment timestamps.
        val dateFormat = DateFormat.getDateInstance(
            DateFormat.MEDIUM,
            Locale.getDefault()
        )
        val endDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
        endDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val badge = shadowedLayout.findView<ImageView>(R.id.membership_module_badge)
        val header = shadowedLayout.findView<TextView>(R.id.membership_module_header)
        val headerText = shadowedLayout.findView<TextView>(R.id.membership_module_header_text)
        val upgradeButton = shadowedLayout.findView<StandardButton>(R.id.membership_module_upgrade_button)
        val cancelSubscription = shadowedLayout.findView<StandardButton>(R.id.membership_module_edit_button)
        val additionalAbos = shadowedLayout.findView<LinearLayout>(R.id.membership_module_additional_abos)

        // populateMembership can run again on a later emission, so every view the branches below
        // may hide is made visible again, and old rows are removed before rebuilding.
        badge.visibility = View.VISIBLE
        upgradeButton.visibility = View.VISIBLE
        cancelSubscription.visibility = View.VISIBLE
        additionalAbos.visibility = View.VISIBLE
        additionalAbos.removeAllViews()

        // Logged on each pass, so once per emitted user; the matching end event is sent from
        // openSettingsScreen.
        AnalyticsFacade.trackImpression(AnalyticsFacade.Origin.SETTINGS)

        upgradeButton.setOnClickListener {
            openSettingsScreen(fragment, it)
        }

        // displayedSubscription collects the rows to list, displayedPaidContentIds keeps each
        // content id from being listed twice, and subscription holds the header candidate.
        val displayedSubscription = ArrayList<Subscription>()
        val displayedPaidContentIds = ArrayList<String>()
        var subscription: Subscription? = null
        for (sub in user.membership?.subscriptions.orEmpty()) {
            // A subscription whose content id is already listed or equals the current header's is
            // skipped, so duplicates of one product appear only once.
            if (!displayedPaidContentIds.contains(sub.payedContentId) &&
                sub.payedContentId != subscription?.payedContentId
            ) {
                // A header candidate is a PRO_PLUS subscription for an elevated membership or a
                // PRO one for a Pro user, and only while ACTIVE or CANCELLED; anything else is
                // listed.
                if (((user.membership?.hasElevatedLevel() == true &&
                            sub.payedContentId == SubscriptionLevel.PRO_PLUS.id) ||
                            (user.membership?.isProUser == true &&
                                    sub.payedContentId == SubscriptionLevel.PRO.id)) &&
                    (sub.status == Subscription.Status.ACTIVE || sub.status == Subscription.Status.CANCELLED)
                ) {
                    // Only one subscription goes to the header, the other one is listed below
                    if (subscription != null) {
                        // Ids compare as strings, and the greater one keeps the header. E.g. with
                        // ids "a" then "b", "b" becomes the header and "a" is listed; with "b"
                        // then "a", "a" is listed and "b" stays.
                        if (sub.payedContentId > subscription.payedContentId) {
                            displayedSubscription.add(subscription)
                            displayedPaidContentIds.add(subscription.payedContentId)
                        } else {
                            displayedSubscription.add(sub)
                            displayedPaidContentIds.add(sub.payedContentId)
                            // Skips the assignment below so the existing header candidate stays.
                            continue
                        }
                    }
                    subscription = sub
                } else {
                    // All other subscriptions are listed below the header
                    displayedSubscription.add(sub)
                    displayedPaidContentIds.add(sub.payedContentId)
                }
            }
        }

        var hasHeader = false
        if (subscription != null) {
            // By the loop, the header id is either the PRO or the PRO_PLUS id. PRO gets its badge
            // and an upgrade offer, and the other gets its badge with the upgrade button hidden.
            if (SubscriptionLevel.PRO.id == subscription.payedContentId) {
                badge.setImageResource(R.drawable.ic_pro200)
                upgradeButton.setText(R.string.payments_upgradeProPlus)
                header.text = PlaceholderBuilder.ofResource(requireContext(), R.string.payment_membership_status)
                    .putFirstResource(R.string.yourSubscription)
                    .putSecondResource(R.string.landingpage_pro_box2_title)
                    .text
            } else {
                badge.setImageResource(R.drawable.ic_proplus200)
                upgradeButton.visibility = View.GONE
                header.text = PlaceholderBuilder.ofResource(requireContext(), R.string.payment_membership_status)
                    .putFirstResource(R.string.yourSubscription)
                    .putSecondResource(R.string.landingpage_pro_box3_title)
                    .text
            }

            // Without a membership title, the composed status text is replaced by the plain
            // subscription label.
            if (user.membership?.title == null) {
                header.text = resources.getString(R.string.yourSubscription)
            }

            bindEditButton(cancelSubscription, subscription)

            // The info text is only for users without a header subscription, and a cancelled
            // header subscription gets no cancel button.
            headerText.visibility = View.GONE
            if (subscription.status == Subscription.Status.CANCELLED) {
                cancelSubscription.visibility = View.GONE
            }
            hasHeader = true
        }

        var hasAdditionalAbos = false
        for (displayed in displayedSubscription) {
            // attachToRoot is false so the row gets the container's layout params, and it is then
            // added explicitly.
            val view = layoutInflater.inflate(R.layout.view_membership_abo, additionalAbos, false)
            additionalAbos.addView(view)
            val date = view.findViewById<TextView>(R.id.abo_date)
            val orderId = view.findViewById<TextView>(R.id.abo_order)
            val subscriptionName = view.findViewById<TextView>(R.id.abo_subscription)
            val state = view.findViewById<TextView>(R.id.abo_state)
            val price = view.findViewById<TextView>(R.id.abo_price)
            val boughtIn = view.findViewById<TextView>(R.id.abo_bought_in)
            // paymentDate has to match endDateFormat. The 'Z' is quoted as a literal, so the
            // format's time zone is set to UTC. A null result leaves the date view
            // unchanged.
            val endDate: Date? = try {
                endDateFormat.parse(displayed.paymentDate)
            } catch (e: Exception) {
                null
            }
            if (endDate != null) {
                date.text = dateFormat.format(endDate)
            }
            orderId.text = displayed.orderId
            subscriptionName.text = displayed.payedContentTitle

            val cancel = view.findViewById<StandardButton>(R.id.abo_cancel)
            // cancelSet is false only for statuses other than ACTIVE, CANCELLED or TERMINATED.
            // Those rows show unknown, log an error and get their cancel button hidden below.
            val cancelSet: Boolean = when (displayed.status) {
                Subscription.Status.ACTIVE -> {
                    state.setText(R.string.active)
                    // Only active rows get a cancel action, chosen by platform in bindEditButton.
                    bindEditButton(cancel, displayed)
                    true
                }

                Subscription.Status.CANCELLED,
                Subscription.Status.TERMINATED -> {
                    state.setText(R.string.teamActivity_canceled)
                    cancel.visibility = View.GONE
                    true
                }

                else -> {
                    state.setText(com.zendelix.skyline.R.string.unknown)
                    DebugLog.logError(fragment.javaClass.name, "Invalid subscription state!")
                    false
                }
            }

            if (!cancelSet) {
                cancel.visibility = View.GONE
            }

            // Missing price info or price text shows the hyphen placeholder.
            if (displayed.priceInfo?.priceText != null) {
                price.text = displayed.priceInfo.priceText
            } else {
                price.text = resources.getString(R.string.no_value_hyphen)
            }


            // A null or empty place shows the unknown label.
            if (displayed.buyPlaceDisplayName != null && !displayed.buyPlaceDisplayName.isNullOrEmpty()) {
                boughtIn.text = displayed.buyPlaceDisplayName
            } else {
                boughtIn.text = resources.getString(com.zendelix.skyline.R.string.unknown)
            }

            hasAdditionalAbos = true
        }

        // Fallback for when no subscription qualified for the header: no badge or cancel button,
        // and an info text instead.
        if (!hasHeader) {
            badge.visibility = View.GONE
            cancelSubscription.visibility = View.GONE
            headerText.visibility = View.VISIBLE
            // A missing membership or business level counts as 0; any non-zero level shows the CMS
            // info and no upgrade button.
            if ((user.membership?.businessLevel ?: 0) != 0) {
                headerText.setText(R.string.payments_cmsPro_info)
                upgradeButton.visibility = View.GONE
            } else {
                headerText.setText(R.string.teaser_pro_title)
                upgradeButton.visibility =
                    if (user.membership?.isProUser == true) View.GONE else View.VISIBLE
                upgradeButton.text = fragment.resources.getString(R.string.button_upgrade_pro)
            }

            // The header names the membership title when present, otherwise only the membership
            // label.
            if (user.membership?.title != null) {
                header.text = PlaceholderBuilder.ofResource(requireContext(), R.string.payment_membership_status)
                    .putFirstResource(R.string.yourMembership)
                    .putSecond(user.membership.title)
                    .text
            } else {
                header.text = fragment.resources.getString(R.string.yourMembership)
            }
        }

        // The list stays visible only if at least one row was inflated.
        if (!hasAdditionalAbos) {
            additionalAbos.visibility = View.GONE
        }

        // Applied after all branches, so it sets the enabled state whether or not the button is
        // visible.
        upgradeButton.isEnabled = PurchaseSettings.isProUpgradeEnabled(requireContext())
    }

    /**
     * Click handler of the upgrade button; it ends the settings impression started in
     * populateMembership before navigating.
     */
    private fun openSettingsScreen(fragment: MembershipModuleFragment, view: View?) {
        AnalyticsFacade.trackImpressionEnd(AnalyticsFacade.Origin.SETTINGS)
        NavigationHelper.showHelp(fragment)
    }

    /**
     * GOOGLE_PLAY_BILLING opens the Play subscription page, and APPLE_STORE shows a dialog naming
     * buyPlace. null, BRAIN_TREE, VOUCHER and UNKNOWN show the web dialog naming
     * buyPlaceDisplayName. Any other platform leaves the button's listener as it was.
     */
    private fun bindEditButton(cancel: StandardButton, displayed: Subscription) {
        val fragment = this
        when (displayed.platform) {
            Subscription.Platform.GOOGLE_PLAY_BILLING -> cancel.setOnClickListener {
                openPlayStoreSubscriptions(fragment, it)
            }

            Subscription.Platform.APPLE_STORE -> cancel.setOnClickListener {
                showCancelDialog(fragment, displayed, it)
            }

            null,
            Subscription.Platform.BRAIN_TREE,
            Subscription.Platform.VOUCHER,
            Subscription.Platform.UNKNOWN -> {
                cancel.setOnClickListener {
                    showCancelWebDialog(fragment, displayed, it)
                }
            }

            else -> Unit
        }
    }

    private fun openPlayStoreSubscriptions(fragment: MembershipModuleFragment, view: View?) {
        // Opens the store's subscription management page with a view intent.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")))
    }

    private fun showCancelDialog(fragment: MembershipModuleFragment, subscription: Subscription, view: View?) {
        // Shows a one-button alert whose message names subscription.buyPlace, tagged with the
        // dialog class name.
        fragment.showDialog(
            AlertDialogFragment.newBuilder()
                .setMessage(
                    PlaceholderBuilder.ofResource(requireContext(), R.string.alert_quit_sub_text)
                        .putFirst(subscription.buyPlace)
                        .text
                )
                .setPositiveButton(
                    fragment.getString(R.string.ok)
                ).create() as BaseDialogFragment,
            AlertDialogFragment::class.java.name
        )
    }

    private fun showCancelWebDialog(fragment: MembershipModuleFragment, displayed: Subscription, view: View?) {
        // Same alert as showCancelDialog, but with the web text and the buy place's display name.
        val params = PlaceholderBuilder.ofResource(requireContext(), R.string.alert_quit_sub_text_web)
            .putValue(displayed.buyPlaceDisplayName)
        fragment.showDialog(
            AlertDialogFragment.newBuilder()
                .setMessage(params.text)
                .setPositiveButton(fragment.getString(R.string.ok))
                .create() as BaseDialogFragment,
            AlertDialogFragment::class.java.name
        )
    }
}
