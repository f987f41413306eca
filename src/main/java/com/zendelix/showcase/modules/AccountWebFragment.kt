/*
 * Hosts account activation and merge web pages and turns the app's own links on them into native
 * login, logout, single sign-on and merge steps. handleUrl filters a link by scheme and host, then
 * picks a branch by path that logs an analytics event and opens a child or dialog fragment. A
 * JavaScript bridge reports account clicks from the page. Login and logout results come back
 * through the listener callbacks, which reload the page; after logout, a fresh merge URL is
 * fetched first. The merge token that newInstance stores in the arguments goes to both login
 * dialogs and to the merge URL request, and createChild copies it into child pages.
 */
package com.zendelix.showcase.modules

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import androidx.core.net.toUri
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.community.auth.LoginDialogFragment
import com.zendelix.showcase.community.auth.LoginFragment
import com.zendelix.showcase.community.auth.LoginResultExtractor
import com.zendelix.showcase.community.auth.LogoutFragment
import com.zendelix.showcase.framework.DebugLog
import com.zendelix.showcase.framework.extensions.isFragmentSafe

class AccountWebFragment : WebViewFragment(), LoginFragment.LoginListener, LogoutFragment.LogoutListener {

    override fun handleUrl(urlString: String?): Boolean {
        // A null URL is not handled here and returns false.
        val uri = urlString?.toUri() ?: return false

        val urlScheme = getString(R.string.app__url_scheme)
        val genericScheme = getString(R.string.app_uri_scheme_generic)
        val viewrangerHost = getString(R.string.app_uri_host_viewranger)
        val singleSignOnHost = getString(R.string.app_uri_host_single_sign_on_platform)

        // A link is rejected only when its scheme matches neither string, compared without case.
        if (!urlScheme.equals(uri.scheme, ignoreCase = true) &&
            !genericScheme.equals(uri.scheme, ignoreCase = true)
        ) return false

        // The host must equal the viewranger host or the single sign-on host pattern formatted
        // with the Google provider's raw value.
        if (!viewrangerHost.equals(uri.host, ignoreCase = true) &&
            !String.format(singleSignOnHost, SingleSignOnProvider.GOOGLE.mRawValue).equals(uri.host, ignoreCase = true)
        ) return false

        // Path branches are checked before the host-only branch, so a link to the sign-on host
        // with a path such as /activate takes the activate branch.
        when {
            "/merge/later".equals(uri.path, ignoreCase = true) -> {
                AnalyticsFacade.trackNamedEvent("merge_later")
                hostCallbacks.close()
            }
            "/login/zendelix".equals(uri.path, ignoreCase = true) -> {
                AnalyticsFacade.trackNamedEvent("login_clicked")
                showLoginFragment(uri.getQueryParameter("email"))
            }
            "/activate".equals(uri.path, ignoreCase = true) -> {
                AnalyticsFacade.trackNamedEvent("activate_success")

                // Credentials read from the page go to a LoginFragment added with no container or
                // tag; without both values the screen is closed.
                AuthModules.fetchUsername(currentWebView) { email, password ->
                    if (!this@AccountWebFragment.isFragmentSafe()) return@fetchUsername

                    if (email != null && password != null) {
                        childFragmentManager
                            .beginTransaction()
                            .add(LoginFragment.newInstanceWithCredentials(email, password, false), null)
                            .commit()
                    } else {
                        DebugLog.logError(AccountWebFragment::class.java.name, "Failed to extract LoginData")
                        hostCallbacks.close()
                    }
                }
            }
            "/merge/success".equals(uri.path, ignoreCase = true) -> {
                AnalyticsFacade.trackNamedEvent("merge_success")

                // A community sync is requested before the page reloads.
                RepositoryManager.instance(context)
                    .requestCommunitySync()

                loadUrl()

                // MyPageModule is shown only when the host has no fragment tagged "community".
                if (!hostCallbacks.hasTag("community")) {
                    hostCallbacks.showFragment(MyPageModule.newInstance(), null)
                }
            }
            "/singleSignOnUser".equals(uri.path, ignoreCase = true) -> {
                AnalyticsFacade.trackNamedEvent("sso_login_clicked")

                // Cookies are cleared before the provider and token are read from the page.
                CookieManager.getInstance()?.removeAllCookies(null)

                // Like the activation callback, this one bails out unless isFragmentSafe.
                AuthModules.fetchSsoProvider(currentWebView) { provider, token ->
                    if (!this@AccountWebFragment.isFragmentSafe()) return@fetchSsoProvider

                    if (provider != null && token != null) {
                        showMergeFragment(Pair(provider, token))
                    } else {
                        DebugLog.logError(AccountWebFragment::class.java.name, "Failed to extract LoginData")
                        hostCallbacks.close()
                    }
                }
            }
            // This branch is reached only when no path above matched; if getSignInToken returns
            // null, nothing is shown.
            String.format(singleSignOnHost, SingleSignOnProvider.GOOGLE.mRawValue).equals(uri.host, ignoreCase = true) -> {
                AnalyticsFacade.trackNamedEvent("sso_login_clicked")

                LoginResultExtractor.getSignInToken(this)?.let { showMergeFragment(it) }
            }
            "/switchAccount".equals(uri.path, ignoreCase = true) -> {
                AnalyticsFacade.trackNamedEvent("switchAccount")
                // The added LogoutFragment reports back through onLogoutResult, which removes it
                // again.
                childFragmentManager
                    .beginTransaction()
                    .add(LogoutFragment.create(), null)
                    .commit()
            }
            else -> return false
        }

        // Returning true marks the link as handled by this fragment.
        return true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Removing first replaces any bridge already registered under the same name.
        currentWebView?.removeJavascriptInterface("ViewrangerPage")
        currentWebView?.addJavascriptInterface(JsBridge(handler), "ViewrangerPage")

        // Always load the account pages from the network, bypassing the cache
        currentWebView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If parseSignInResult returns null, no merge dialog is shown.
        LoginResultExtractor.parseSignInResult(requireContext(), requestCode, resultCode, data)?.let { showMergeFragment(it) }
    }

    private fun showMergeFragment(loginData: Pair<SingleSignOnProvider, String>) {
        val dialogFragment =
            LoginDialogFragment.newInstance(singleSignOnParams = loginData, viewrangerMergeToken = arguments?.getString("viewranger_merge_token"))
        showDialog(dialogFragment, null)
    }

    private fun showLoginFragment(email: String? = null) {
        // The email from the link, when present, is passed to prepareLogin before the dialog
        // opens.
        if (email != null) oax.communityX().user().prepareLogin(email)
        val dialogFragment =
            LoginDialogFragment.newInstance(viewrangerMergeToken = arguments?.getString("viewranger_merge_token"))
        showDialog(dialogFragment, null)
    }

    /**
     * All parent arguments are copied and only "url" is overwritten, so child pages keep the merge
     * token and module title.
     */
    override fun createChild(url: String?): WebViewFragment {
        val fragment = AccountWebFragment()
        val args = Bundle().apply {
            arguments?.let { putAll(it) }
            putString("url", url)
        }
        fragment.arguments = args
        return fragment
    }

    // Receives account click notifications from the page's JavaScript
    private class JsBridge(private val handler: Handler) {
        @JavascriptInterface
        fun notifyAccountClick(isMerge: Boolean) {
            // Methods marked with JavascriptInterface are not called on the main thread, so
            // tracking is posted to the handler.
            handler.post { trackAccountClick(isMerge) }
        }

        companion object {
            private fun trackAccountClick(isMerge: Boolean) {
                AnalyticsFacade.trackNamedEvent(if (isMerge) "merge_clicked" else "activate_clicked")
            }
        }
    }

    override fun onLoginResult(fragment: LoginFragment, result: LoginResult?) {
        loadUrl()
        if (!hostCallbacks.hasTag("community")) {
            hostCallbacks.showFragment(MyPageModule.newInstance(), null)
        }
    }

    override fun onLogoutResult(fragment: LogoutFragment, result: LogoutResult?) {
        // commitAllowingStateLoss lets the removal go through even if state has already been
        // saved.
        childFragmentManager
            .beginTransaction()
            .remove(fragment)
            .commitAllowingStateLoss()

        // The merge URL is built with false as the first flag, the token from the arguments, the
        // sign-on switch from resources, and Google as the only provider.
        oax.communityX().getViewrangerMergeUrl(
            false,
            arguments?.getString("viewranger_merge_token"),
            resources.getBoolean(R.bool.community__single_sign_on__enabled),
            setOf(SingleSignOnProvider.GOOGLE)
        ).async { url ->
            refreshAfterLogout(url)
        }
    }

    /**
     * Cookies are cleared, then the page is reloaded with the new URL, which may be null, and the
     * login dialog opens with no email.
     */
    private fun refreshAfterLogout(url: String?) {
        CookieManager.getInstance()?.removeAllCookies(null)
        loadUrl(url)
        showLoginFragment()
    }

    companion object {
        @JvmStatic
        fun newInstance(viewrangerMergeToken: String?, moduleTitle: String?, url: String?): AccountWebFragment {
            val fragment = AccountWebFragment()
            val args = Bundle().apply {
                putString("viewranger_merge_token", viewrangerMergeToken)
                putString("url", url)
                putString("module_title", moduleTitle)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
