/*
 * Runs an onboarding web page once an automatic login has finished. On creation a login is
 * started, and its outcome arrives in onResult. On success, onResult adds a skip item to the
 * toolbar, registers a JavaScript bridge, and loads the onboarding page with the session token. On
 * failure it shows an alert. The page's script shows or hides the skip item through the bridge,
 * and a link to the onboarded-user host ends the flow. Child pages reuse this class with the same
 * arguments.
 */
package com.zendelix.showcase.modules

import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.webkit.JavascriptInterface
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.showcase.community.RegistrationWebFragment
import com.zendelix.showcase.loader.LoaderUtils
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment

class OnboardingFragment : RegistrationWebFragment(), ResultListener<LoginResult> {

    public override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This fragment is passed both as the host and as the ResultListener, so the login outcome
        // comes back through onResult.
        LoaderUtils.autoLogin(this, this)
    }

    override fun onStop() {
        super.onStop()

        // Sync community data when this fragment is removed
        if (isRemoving) {
            RepositoryManager.instance(context).requestCommunitySync()
        }
    }

    override fun handleUrl(uri: String?): Boolean {
        val parsedUri = if (uri == null) null else Uri.parse(uri)

        // A null URL is never handled here and yields false.
        if (parsedUri == null) {
            return false
        }

        val scheme = getString(R.string.app_uri_scheme_generic)
        val appSchema = getString(R.string.app__url_scheme)

        val buddyHost = getString(R.string.app_uri_host_onboarded_user)

        var result = false

        // Either scheme string matches case-insensitively. A URL whose scheme matches one of them
        // and whose host equals the onboarded-user host returns true; every other URL returns
        // false.
        if (scheme.equals(parsedUri.scheme, ignoreCase = true) || appSchema.equals(parsedUri.scheme, ignoreCase = true)) {
            if (buddyHost.equals(parsedUri.host, ignoreCase = true)) {
                hostCallbacks.clearModules()

                val arguments = arguments
                if (arguments != null) {
                    val targetMenuItem = arguments.getString("target_menu_item")
                    // A null or already open target is skipped, so no menu item is reopened.
                    if (targetMenuItem != null && !hostCallbacks.isMenuItemOpen(targetMenuItem)) {
                        hostCallbacks.openMenuItem(targetMenuItem)
                    }
                }

                result = true
            }
        }

        return result
    }

    override fun onResult(result: LoginResult?) {
        if (result != null) {
            val session = result.session
            val token = session?.token

            if (result.isSuccess && token != null) {
                currentToolbar?.inflateMenu(R.menu.skip_menu)
                // The skip item stays hidden until the page reports through notifySkippable that
                // skipping is allowed.
                setSkipItemVisible(false)
                currentToolbar?.setOnMenuItemClickListener { item: MenuItem ->
                    if (item.itemId == R.id.item_skip) {
                        // Skip onboarding
                        skipRegistration(null)
                    }
                    // Returning true marks every toolbar click as consumed, not just skip.
                    true
                }
                // Any earlier bridge under the name Onboarding is dropped before the new one is
                // added.
                currentWebView?.removeJavascriptInterface("Onboarding")
                currentWebView?.addJavascriptInterface(JsBridge(), "Onboarding")
                loadUrl(oax.community().user().getOnBoardingUrl(false, token))
            } else {
                // Show error message
                run {
                    // A failed login without a message falls back to the generic error text.
                    val message = result.message ?: getString(R.string.unknown_error)
                    val dialog = AlertDialogFragment.builder()
                        .message(message)
                        .positiveButton(getString(R.string.ok))
                        .build() as BaseDialogFragment
                    showDialog(dialog, null)
                }
            }
        } else {
            // No result: show a connection error
            val dialog = AlertDialogFragment.builder()
                .message(getString(R.string.no_internet_connect))
                .positiveButton(getString(R.string.ok))
                .build() as BaseDialogFragment
            showDialog(dialog, null)
        }
    }

    /**
     * This does nothing when the toolbar or the skip item is absent.
     */
    private fun setSkipItemVisible(visible: Boolean) {
        val skipMenuItem = currentToolbar?.menu?.findItem(R.id.item_skip)
        skipMenuItem?.isVisible = visible
    }

    private inner class JsBridge {

        @JavascriptInterface
        fun notifySkippable(skippable: Boolean) {
            // WebView calls bridge methods off the main thread, so the menu change is posted
            // through handler instead of being made directly.
            handler.post { setSkipItemVisible(skippable) }
        }
    }

    override fun createChild(url: String?): WebViewFragment {
        val fragment = OnboardingFragment()
        val bundle = Bundle()
        // The parent's arguments are copied so that target_menu_item and module_title_id carry
        // over to the child, while url is added or replaced.
        val arguments = arguments
        if (arguments != null) {
            bundle.putAll(arguments)
        }
        bundle.putString("url", url)
        fragment.arguments = bundle
        return fragment
    }

    companion object {

        /**
         * Creates and returns a fragment that can be used for onboarding.
         *
         * @param targetMenuItem  an optional drawer menu tag of the menu item that should be activated after onboarding
         * @return the new fragment
         */
        @JvmStatic
        fun newInstance(targetMenuItem: String?): OnboardingFragment {
            val fragment = OnboardingFragment()
            val bundle = Bundle()
            // A null target is stored as null, so handleUrl then opens no menu item.
            bundle.putString("target_menu_item", targetMenuItem)
            bundle.putInt("module_title_id", R.string.on_boarding)
            fragment.arguments = bundle
            return fragment
        }
    }
}
