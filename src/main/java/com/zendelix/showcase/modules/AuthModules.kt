/*
 * Builds and runs a web registration and sign-in screen. Three factory methods put a start URL, a
 * title and flags into the fragment arguments, and handleUrl catches app-scheme URLs that the page
 * navigates to. When the page signals a finished registration or sign-on, the companion helpers
 * run JavaScript in the current WebView to read the credentials, or the provider and token. The
 * fragment then prepares a login, opens a login dialog or restarts itself as a native sign-on
 * screen. Arguments are copied into child fragments, so flags such as wait_for_profile_sync reach
 * nested pages, and cookies are cleared before native sign-on and after each credential read.
 */
package com.zendelix.showcase.modules

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.community.RegistrationWebFragment
import com.zendelix.showcase.community.auth.LoginDialogFragment
import com.zendelix.showcase.community.auth.LoginFragment
import com.zendelix.showcase.community.auth.LoginResultExtractor
import com.zendelix.showcase.framework.DebugLog
import org.json.JSONTokener

class AuthModules : RegistrationWebFragment(), LoginFragment.LoginListener {
    companion object {
        @JvmStatic
        fun newRegistrationFragment(oa: OAX, title: String? = null): AuthModules {
            // The registration URL offers Google as the only sign-on provider, and whether sign-on
            // is offered at all comes from a boolean resource; the leading false is passed to the
            // SDK unchanged.
            val args = Bundle()
            args.putString(
                "url", oa.community().user().getRegistrationUrl(
                    false, oa.context.resources.getBoolean(R.bool.community__single_sign_on__enabled),
                    setOf(SingleSignOnProvider.GOOGLE)
                )
            )

            val mAdapter = oa.context
            // With no title given, the register string is used; all three factories fall back to
            // this same string.
            val mModuleTitle = title ?: mAdapter.getString(R.string.register)
            args.putString("module_title", mModuleTitle)
            val fragment = AuthModules()
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun newDirectSsoFragment(
            oa: OAX,
            title: String?,
            directSignOnProvider: SingleSignOnProvider
        ): AuthModules {
            val args = Bundle()
            args.putString(
                "url",
                oa.community().user().getDirectSingleSignOnUrl(false, directSignOnProvider)
            )

            val mAdapter = oa.context
            val mModuleTitle = title ?: mAdapter.getString(R.string.register)
            args.putString("module_title", mModuleTitle)

            // Only a Facebook provider sets is_facebook_login, which onWebViewReady reads later to
            // switch the user agent; === compares the enum instance by identity.
            if (directSignOnProvider === SingleSignOnProvider.FACEBOOK) {
                args.putBoolean("is_facebook_login", true)
            }

            val fragment = AuthModules()
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun newNativeSsoFragment(
            oa: OAX,
            title: String? = null,
            nativeSignOnProvider: SingleSignOnProvider,
            idToken: String,
            waitForProfileSync: Boolean = false,
        ): AuthModules {
            // Existing WebView cookies are dropped before the token URL is built, so the new page
            // starts without the previous session's cookies; the null callback means completion is
            // not awaited.
            CookieManager.getInstance()?.removeAllCookies(null)

            val args = Bundle()
            args.putString(
                "url",
                oa.community().user().getNativeSingleSignOnUrl(
                    false,
                    nativeSignOnProvider,
                    idToken,
                )
            )

            val mAdapter = oa.context
            val mModuleTitle = title ?: mAdapter.getString(R.string.register)
            args.putString("module_title", mModuleTitle)
            // The flag is stored even when false, so handleUrl and loginWithSso can pass it on to
            // the login dialog or to the next native fragment.
            args.putBoolean("wait_for_profile_sync", waitForProfileSync)

            val fragment = AuthModules()
            fragment.arguments = args
            return fragment
        }

        /**
         * Fetch username/password from the webView
         */
        fun fetchUsername(webView: WebView?, callback: (String?, String?) -> Unit) {
            // The password is requested only after a username came back, in a nested callback. The
            // caller gets both values or none: a username with no password yields (null, null).
            webView.evaluateJs("oa.i.IRegistrationProcess.getUsername()") { username ->
                if (username == null) {
                    callback(null, null)
                } else {
                    webView.evaluateJs("oa.i.IRegistrationProcess.getPassword()") { password ->
                        callback(if (password != null) username else null, password)
                    }
                }
            }
        }

        /**
         * Fetch SSO provider/idToken from the webView
         */
        fun fetchSsoProvider(
            webView: WebView?,
            callback: (SingleSignOnProvider?, String?) -> Unit
        ) {
            // When SingleSignOnProvider.from gives null, the token is never requested and both
            // results are null; a provider is reported only together with a non-null token.
            webView.evaluateJs("oa.i.IRegistrationProcess.getSsoProvider()") { providerString ->
                val provider = SingleSignOnProvider.from(providerString)
                if (provider == null) {
                    callback(null, null)
                } else {
                    webView.evaluateJs("oa.i.IRegistrationProcess.getSsoToken()") { token ->
                        callback(if (token != null) provider else null, token)
                    }
                }
            }
        }

        /**
         * Runs Javascript in the WebView and extracts/sanitizes the result
         */
        private fun WebView?.evaluateJs(
            script: String,
            callback: (result: String?) -> Unit
        ) {
            // With a null receiver, evaluateJavascript is skipped and the callback is not invoked
            // at all.
            this?.evaluateJavascript(
                script
            ) { result ->
                if (result != null && result.isNotEmpty() && !result.equals(
                        "null",
                        ignoreCase = true
                    )
                ) {
                    // evaluateJavascript returns JSON, so a JS string arrives wrapped in double
                    // quotes, with escapes such as \" and \\ inside; it is decoded so callers get
                    // the raw value, e.g. "\"anna\"" becomes "anna".
                    if (result.startsWith("\"") && result.endsWith("\"") && result.length >= 2) {
                        callback(JSONTokener(result).nextValue() as String)
                    } else {
                        // Non-string results such as numbers or booleans pass through as their
                        // JSON text; true stays the four-letter text true.
                        callback(result)
                    }
                } else {
                    callback(null)
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The registration start is reported each time onActivityCreated runs for this fragment.
        onRegistrationStarted()
    }

    override fun onWebViewReady(webView: WebView) {
        super.onWebViewReady(webView)

        // Facebook login pages get a Safari user agent
        if (arguments?.getBoolean("is_facebook_login", false) == true) {
            webView.settings.userAgentString = "Safari"
        }
    }

    override fun handleUrl(value: String?): Boolean {
        // True marks the URL as handled here. Only URLs with one of the two app schemes and one of
        // three hosts return true; any other URL, or a null value, gives false.
        return value?.let { Uri.parse(it) }?.run {
            val mScheme = getString(R.string.app_uri_scheme_generic)
            val mUrlScheme = getString(R.string.app__url_scheme)
            val mRegisteredUserHost = getString(R.string.app_uri_host_registered_user)
            val mSingeSignOnHost = getString(R.string.app_uri_host_single_sign_on_user)
            // The platform host is a format string filled with Google's raw provider value, so
            // only a Google platform redirect matches the third branch.
            val mSingeSignOnPlatformHost =
                String.format(getString(R.string.app_uri_host_single_sign_on_platform), SingleSignOnProvider.GOOGLE.mRawValue)
            if (mScheme.equals(this.scheme, ignoreCase = true) || mUrlScheme.equals(
                    this.scheme,
                    ignoreCase = true
                )
            ) {
                if (mRegisteredUserHost.equals(this.host, ignoreCase = true)) {
                    // The registered-user host means registration finished: credentials are read
                    // from the page, a login is prepared, this screen is popped and the
                    // pending-activation screen opens for that username.
                    fetchUsername(currentWebView) { username: String?, password: String? ->
                        CookieManager.getInstance().removeAllCookies(null)
                        if (username != null && password != null) {
                            oax.community().user().prepareLogin(username, password)

                            hostCallbacks.popBackStack()
                            hostCallbacks.startActivityWithElements(
                                PendingActivationModuleFragment.newInstance(
                                    username
                                ), null
                            )
                        } else {
                            DebugLog.logError(
                                AuthModules::class.java.name,
                                "Failed to extract LoginData"
                            )
                            hostCallbacks.popBackStack()
                        }
                    }
                    // True is returned at once, while the credential read finishes later in its
                    // callbacks.
                    return@run true
                } else if (mSingeSignOnHost.equals(this.host, ignoreCase = true)) {
                    fetchSsoProvider(currentWebView) { provider, idToken ->
                        CookieManager.getInstance().removeAllCookies(null)
                        if (provider != null && idToken != null) {
                            // A missing arguments bundle counts as false.
                            val waitForProfileSync =
                                arguments?.getBoolean("wait_for_profile_sync", false)
                                    ?: false
                            // The login dialog gets the provider and token as one pair, and this
                            // screen stays on the back stack.
                            showDialog(
                                LoginDialogFragment.newInstance(
                                    singleSignOnParams = Pair(provider, idToken),
                                    waitForProfileSync = waitForProfileSync
                                ), null
                            )
                        } else {
                            // A missing provider or token is logged and the screen is popped
                            // without a login.
                            DebugLog.logError(
                                AuthModules::class.java.name,
                                "Failed to extract LoginData"
                            )
                            hostCallbacks.popBackStack()
                        }
                    }
                    return@run true
                } else if (mSingeSignOnPlatformHost.equals(this.host, ignoreCase = true)) {
                    // When no sign-in token can be taken from this fragment, nothing happens, but
                    // the URL still counts as handled.
                    LoginResultExtractor.getSignInToken(this@AuthModules)?.let {
                        loginWithSso(it.first, it.second)
                    }
                    return@run true
                }
            }
            return@run false
        } ?: false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When the extractor returns a provider and token pair, sign-on continues natively; a null
        // result is ignored.
        LoginResultExtractor.parseSignInResult(requireContext(), requestCode, resultCode, data)?.let {
            loginWithSso(it.first, it.second)
        }
    }

    private fun loginWithSso(provider: SingleSignOnProvider, idToken: String) {
        // This screen is closed before the native sign-on fragment starts. The new fragment gets
        // the default title and the carried wait_for_profile_sync flag, built with a fresh OAX for
        // the current context.
        close()
        val waitForProfileSync = arguments?.getBoolean("wait_for_profile_sync", false) ?: false
        hostCallbacks.startActivityWithElements(
            newNativeSsoFragment(
                oa = OAX(requireContext()),
                nativeSignOnProvider = provider,
                idToken = idToken,
                waitForProfileSync = waitForProfileSync
            ), null
        )
    }

    override fun createChild(url: String?): WebViewFragment {
        val args = Bundle()
        // All of this fragment's arguments are copied, so the title and flags reach the child;
        // only url is replaced.
        if (arguments != null) {
            args.putAll(arguments!!)
        }

        args.putString("url", url)
        url?.let {
            // A URL with the Facebook connect path marks the child as a Facebook login even when
            // the parent was not one; a flag copied from the parent is kept either way.
            if (it.contains("/alpportal.facebook.connect.ctrl?")) {
                args.putBoolean("is_facebook_login", true)
            }
        }
        val fragment = AuthModules()
        fragment.arguments = args
        return fragment
    }

    override fun onLoginResult(fragment: LoginFragment, result: LoginResult?) {
        // This screen closes on every result, null included, and the personal page is opened only
        // when no fragment tagged community exists, so no second copy is pushed.
        close()
        if (!hostCallbacks.hasFragmentTag("community")) {
            hostCallbacks.startActivityWithElements(MyPageModule.newInstance(), null)
        }
    }
}
