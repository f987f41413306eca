/*
 * Shows a web page for purchases and catches links that use the app's URL schemes. A purchase link
 * for a Pro or Pro Plus subscription starts a billing flow when a user is known, or otherwise
 * shows a login prompt. A login link opens the community dialog when no user is known. The current
 * user comes from UserViewModel3, and when an already known user's membership level changes, the
 * host opens MyPageModule. The login prompt's OK button also leads to the community dialog, tagged
 * "community".
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.BillingViewModel
import com.zendelix.showcase.viewmodel.UserViewModel3
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.purchase.PurchaseSettings
import com.zendelix.showcase.purchase.Sku
import com.zendelix.showcase.purchase.SubscriptionLevel

class PurchaseModuleFragment : WebViewFragment(), AlertDialogFragment.OnButtonClickListener {

    companion object {
        @JvmStatic
        fun createInstance(url: String, optionalTitle: String? = null): PurchaseModuleFragment {
            val arguments = Bundle()
            arguments.putString("url", url)
            if (optionalTitle != null) {
                arguments.putString("module_title", optionalTitle)
            }

            val purchaseModuleFragment = PurchaseModuleFragment()
            purchaseModuleFragment.arguments = arguments

            return purchaseModuleFragment
        }
    }

    /**
     * Null until a user is observed or after logout. handleUrl uses it to choose between launching
     * a purchase and asking the user to log in.
     */
    private var currentUser: User? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        UserViewModel3.forFragment(this).observe(lifecycleOwner, Observer(::onMembershipChanged))
    }

    private fun onMembershipChanged(newUser: User?) {
        val oldLevel = currentUser?.membership?.level
        val newLevel = newUser?.membership?.level
        // The first user to arrive never counts as a change, because currentUser is still null. A
        // level change counts (Basic to Pro), and so does going from a user to null, since the old
        // level differs from null.
        val isMembershipChanged = (currentUser != null && oldLevel != newLevel)

        currentUser = newUser

        if (isMembershipChanged) {
            // Navigation is skipped while the "community" fragment, the tag the community dialog
            // uses here, is on top.
            if (!hostCallbacks.isTopTag("community")) {
                hostCallbacks.showFragment(MyPageModule.newInstance(), null)
            }
        }
    }

    /**
     * Returns true when this fragment handled the URL and false for anything it leaves alone,
     * including a null string.
     */
    override fun handleUrl(uriString: String?): Boolean {
        val uri = when (uriString) {
            null -> return false
            else -> Uri.parse(uriString)
        }

        // Schemes are compared ignoring case. A URI with no scheme fails both checks and returns
        // false.
        if (!getString(R.string.app_uri_scheme_generic).equals(uri.scheme, true)
            && !getString(R.string.app__url_scheme).equals(uri.scheme, true)
        ) {
            return false
        }

        val host = uri.host

        if (getString(R.string.app_uri_host_purchase).equals(host, true)) {
            // The last path segment is taken as a store id and matched against each Sku's store
            // id, so ".../purchase/x" looks for the Sku whose id is "x".
            val storeId = uri.lastPathSegment ?: return false
            val sku = Sku.values().firstOrNull { it.getStoreId(requireContext()) == storeId } ?: return false

            if (!sku.isSubscription(requireContext())) {
                return false
            }

            val subscriptionLevel = sku.getSubscriptionLevel()

            // Only subscription SKUs at PRO or PRO_PLUS level are handled, and only while the Pro
            // upgrade is enabled.
            if (!PurchaseSettings.isProUpgradeEnabled(requireContext())
                || (subscriptionLevel != SubscriptionLevel.PRO && subscriptionLevel != SubscriptionLevel.PRO_PLUS)
            ) {
                return false
            }

            if (currentUser != null) {
                // The billing view model is scoped to the activity, so the purchase flow is tied
                // to the activity rather than to this fragment.
                val viewModel = ViewModelProvider(requireActivity()).get(BillingViewModel::class.java)
                viewModel.launchPurchase(
                    requireActivity(),
                    sku.getStoreId(requireContext()),
                    sku.getProductType(requireContext()),
                    subscriptionLevel.id
                )

            } else {
                showLoginDialog(subscriptionLevel == SubscriptionLevel.PRO_PLUS)
            }

            // The URL counts as handled whether a purchase was launched or the login dialog was
            // shown.
            return true
        }

        if (getString(R.string.app_uri_host_login).equals(host, true)) {
            if (currentUser == null) {
                NavigationHelper.showCommunityDialog(this, tag = "community")
            }

            // A login link is always handled, even when a user already exists and nothing opens.
            return true
        }

        return false
    }

    /**
     * Both dialog variants share the tag "ask_to_login_dialog", which onButtonClick uses to
     * recognise them. Only the title and message differ by level.
     */
    private fun showLoginDialog(includePlus: Boolean) {
        if (includePlus) {
            showDialog(
                AlertDialogFragment.builder()
                    .setTitle(getString(R.string.purchase_proMemberPlus_none))
                    .setMessage(getString(R.string.alert_login_pro_plus_text))
                    .setPositiveButton(getString(R.string.ok))
                    .setNegativeButton(getString(R.string.cancel))
                    .build(),
                "ask_to_login_dialog"
            )
        } else {
            showDialog(
                AlertDialogFragment.builder()
                    .setTitle(getString(R.string.purchase_proMember_none))
                    .setMessage(getString(R.string.alert_login_pro_text))
                    .setPositiveButton(getString(R.string.ok))
                    .setNegativeButton(getString(R.string.cancel))
                    .build(),
                "ask_to_login_dialog"
            )
        }
    }

    override fun onButtonClick(fragment: AlertDialogFragment, button: Int) {
        when (fragment.tag) {
            "ask_to_login_dialog" -> {
                // Only the positive button acts. Cancel or any other button just lets the dialog
                // close.
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    NavigationHelper.showCommunityDialog(this, tag = "community")
                }
            }
        }
    }
}
