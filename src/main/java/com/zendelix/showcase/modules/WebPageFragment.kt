/*
 * Shows web pages in a WebViewFragment subclass, with special handling for portal URLs. A
 * connected-account URL requests a user profile sync and pops back to ConnectedAccountsFragment.
 * Portal URLs on the configured API server get the active session token appended. The screen
 * orientation is locked between onResume and onPause. onWebViewReady configures the main WebView,
 * while onCreateWindow builds a second WebView for popups, shows it in a bottom sheet and hands it
 * back through the WebViewTransport in the message.
 */
package com.zendelix.showcase.modules

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger

class WebPageFragment : WebViewFragment() {

    private var dialog: MaterialDialog? = null
    private var webView: WebView? = null

    override fun onResume() {
        super.onResume()

        val configuration = resources.configuration
        // The lock follows the orientation at resume time, so the device can rotate within it but
        // not leave it. For example, resuming in portrait allows only normal and reverse portrait.
        if (configuration != null && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    override fun onPause() {
        super.onPause()

        // Releasing the lock keeps the screens that follow from being held in this orientation.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun handleUrl(url: String?): Boolean {
        // A null url is not handled, and the method returns false.
        val nonNullUrl = url ?: return false
        val uri = Uri.parse(nonNullUrl)
        // This path is checked first and matches on any host. It requests a user-triggered
        // USER_PROFILE sync, then pops the stack back to the entry tagged with
        // ConnectedAccountsFragment's class name.
        if (uri.path?.contains("/alpportal/alpportal.connected.account.ctrl") == true) {
            val userProfileRepositoryType = Repository.Type.USER_PROFILE
            RepositoryManager.instance(requireContext())
                .requestSync(SyncTrigger.USER, userProfileRepositoryType)

            hostCallbacks.popToTag(ConnectedAccountsFragment::class.java.name)

            return true
        }
        // Only the portal of the app's own API server gets the session token, over https.
        if (uri.scheme == "https" && uri.authority.equals(oa().configuration.apiServer.value, ignoreCase = true)
            && uri.path?.contains("/alpportal") == true) {
            // A token is added only when the URL lacks a non-blank one. The reloaded URL carries
            // the token, so it fails this check and loads normally instead of looping. With no
            // active session, the original URL loads unchanged.
            val queryParameter = uri.getQueryParameter("token")
            if (queryParameter.isNullOrBlank()) {
                val sdk = oa()
                val rsloToken = sdk.community().user().getActiveSession()?.token
                if (rsloToken != null) {
                    val uriWithToken = uri.buildUpon()
                        .appendQueryParameter("token", rsloToken)
                        .build()
                    setUrl(uriWithToken.toString())
                    return true
                }
            }
        }

        return false
    }

    override fun onPageReady() {
        super.onPageReady()

        // Clearing history each time a page is ready keeps back navigation from stepping to
        // earlier pages in this view.
        currentWebView?.clearHistory()
    }

    override fun createChild(url: String?): WebViewFragment {
        // Every argument of this fragment is copied and only url is overwritten, so the child
        // keeps the same settings.
        val bundle = Bundle().apply {
            arguments?.let { putAll(it) }
            putString("url", url)
        }
        return WebPageFragment().apply {
            arguments = bundle
        }
    }

    override fun onWebViewReady(webView: WebView) {
        super.onWebViewReady(webView)

        // Pages on the two Facebook hosts get the plain Safari agent string, and every other page
        // gets the SDK's agent.
        val userAgent =
            if (currentUrl?.let { Uri.parse(it).host } == "www.facebook.com"
                || currentUrl?.let { Uri.parse(it).host } == "m.facebook.com") {
                "Safari"
            } else {
                OAX.userAgent(requireContext())
            }
        webView.settings.userAgentString = userAgent
        webView.settings.domStorageEnabled = true
        webView.settings.useWideViewPort = true
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Allowing automatic windows and multiple windows makes WebView call onCreateWindow for
        // popups instead of loading them in place.
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.setSupportMultipleWindows(true)
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        val context = requireContext()
        val popupWebView = WebView(context)
        // The field holds the latest popup so the close button can destroy it; each new popup
        // replaces the reference.
        webView = popupWebView
        popupWebView.apply {
            webViewClient = PassThroughWebViewClient()
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                setAcceptThirdPartyCookies(webView, true)
                setAcceptThirdPartyCookies(currentWebView, true)
            }
            settings.apply {
                javaScriptEnabled = true
                layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
                domStorageEnabled = true
                useWideViewPort = true
                cacheMode = WebSettings.LOAD_NO_CACHE
                javaScriptCanOpenWindowsAutomatically = true
                setSupportMultipleWindows(true)
                userAgentString = "Safari"
            }
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false

            webChromeClient = object : WebChromeClient() {

                // When the page closes its popup window, the dialog is dismissed, and its dismiss
                // listener destroys the popup WebView.
                override fun onCloseWindow(window: WebView) {
                    dialog?.dismiss()
                    dialog?.hide()
                }
            }
        }

        // The popup sits in a wrap-content bottom sheet. Cancelling it, touching outside it or
        // pressing close all end in dismissal, which destroys the popup WebView.
        dialog = MaterialDialog(requireContext(), BottomSheet(LayoutMode.WRAP_CONTENT)).apply {
            setTitle("")
            setContentView(popupWebView)
            cancelable(true)
            cancelOnTouchOutside(true)
            onDismiss { popupWebView.destroy() }
            negativeButton(res = R.string.close) {
                webView?.destroy()
                it.dismiss()
            }
            show()
            // Clearing these flags after show lets the dialog window take focus and the soft
            // keyboard, so fields in the popup accept typing.
            window?.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            )
        }

        (resultMsg?.obj as? WebView.WebViewTransport)?.apply {
            // This webView is the transport's own property. Setting it and sending the message
            // binds the new window to the popup. A message without a transport makes the method
            // return false.
            webView = popupWebView
            resultMsg?.sendToTarget()
        } ?: return false

        return true
    }

    /**
     * Returning false for every URL keeps each navigation inside the popup WebView itself.
     */
    class PassThroughWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return false
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(url: String?) = WebPageFragment().apply {
            arguments = Bundle().apply {
                putString("url", url)
            }
        }
    }
}
