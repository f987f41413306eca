/*
 * Hosts a WebView-based module screen: the URL comes from saved state or from the arguments of
 * newInstance and is loaded once setupWebView has put the clients in place. Link taps go first to
 * handleUrl for mailto and app-scheme links; other links open in a child fragment built by
 * createChild, but only after the page has finished loading and the user has touched it.
 * PageWebViewClient holds that finished/touched state, and TouchInterceptView, laid over the
 * layout, reports touches to it. Requests for cached portal pages are answered from the project
 * repository instead of the network, and the toolbar title is filled from the page title.
 */
package com.zendelix.showcase.modules

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DownloadTask
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.DebugLog
import com.zendelix.showcase.framework.ModuleFragment
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.StandardCharsets

/**
 * Subclasses customise behaviour through the open hooks and read the view state through the
 * protected getters below, since the backing fields are private.
 */
open class WebViewFragment : ModuleFragment() {

    protected val currentToolbar: Toolbar? get() = toolbar
    protected val currentWebView: WebView? get() = webView
    protected val currentUrl: String? get() = url

    private var toolbar: Toolbar? = null
    private var progressBar: ProgressBar? = null
    private var webView: WebView? = null
    private var url: String? = null

    /**
     * Returns true when the link was consumed here, so the WebView must not load it; false lets
     * handleLink decide between opening a child fragment and loading it in place.
     */
    protected open fun handleUrl(url: String?): Boolean {
        val uri = Uri.parse(url) ?: return false

        if (uri.scheme == "mailto") {
            try {
                startActivity(Intent(Intent.ACTION_SENDTO, uri))
            } catch (ignored: ActivityNotFoundException) {
                // No app on the device handles mailto links
            }
            // True even when no mail app exists, so a mailto link is never loaded inside the
            // WebView.
            return true
        }

        // Only links using one of the app's own schemes are handled here
        val genericScheme = getString(R.string.app_uri_scheme_generic)
        val urlScheme = getString(R.string.app__url_scheme)
        // Both scheme comparisons ignore case, so a link whose scheme differs from either resource
        // string only in letter case still counts as an app link.
        if (!genericScheme.equals(uri.scheme, ignoreCase = true) && !urlScheme.equals(uri.scheme, ignoreCase = true)) {
            return false
        }

        // For the my-page host, navigation is reset first; the community-tagged activity is
        // preferred, and MyPageModule is started only when no activity answers to that tag.
        if (getString(R.string.app_uri_host_mypage).equals(uri.host, ignoreCase = true)) {
            val callbacks = hostCallbacks
            callbacks.resetNavigation()
            if (!callbacks.startActivityForTag("community")) {
                callbacks.startActivityWithElements(MyPageModule.newInstance(), null)
            }
            return true
        }

        return false
    }

    /**
     * The default child is a plain WebViewFragment, so a subclass that wants its own type for
     * followed links must override this.
     */
    protected open fun createChild(url: String?): WebViewFragment {
        return newInstance(url)
    }

    protected open fun onPageReady() {
        // Override in subclass
    }

    protected open fun onWebViewReady(webView: WebView) {
        // Override in subclass
    }

    protected open fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // Returning false tells the WebView that no new window was created for the request.
        return false
    }

    protected open fun onWindowClosed(window: WebView?) {
        // Override in subclass
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state wins over arguments, so a URL changed through setUrl survives recreation
        // instead of reverting to the original one.
        url = savedInstanceState?.getString(ARG_URL, null) ?: arguments?.getString(ARG_URL, null)

        val developerSettings = OAApplication.getDeveloperSettings(context)
        val enable = developerSettings != null && developerSettings.isWebViewDebugging
        // This switch is process-wide for all WebViews, so it follows the latest fragment created
        // rather than this instance alone.
        WebView.setWebContentsDebuggingEnabled(enable)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_webview_module, inflater, container)
        setupWebView(layout, savedInstanceState)
        return layout.view.also { markInsetsApplied(it) }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected fun setupWebView(layout: LayoutHolder, savedInstanceState: Bundle?) {
        toolbar = layout.findView(R.id.toolbar)
        bindToolbar(toolbar)

        progressBar = layout.findView(R.id.progress)
        webView = layout.findView(R.id.web_view)
        webView?.settings?.javaScriptEnabled = true
        // LOAD_CACHE_ELSE_NETWORK uses cached resources even when expired and goes to the network
        // only when nothing is cached.
        webView?.settings?.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

        webView?.webChromeClient = object : WebChromeClient() {

            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
                return this@WebViewFragment.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
            }

            override fun onCloseWindow(window: WebView?) {
                super.onCloseWindow(window)
                this@WebViewFragment.onWindowClosed(window)
            }

            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)

                // Parsing succeeds for a title such as an http address, so it is skipped; a plain
                // title like "Opening hours" has no protocol, throws, and is used.
                try {
                    // Do not set the title to a url
                    URL(title)
                } catch (ignored: MalformedURLException) {
                    updateTitle(title)
                }
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar?.progress = newProgress
                // The bar hides at both ends of a load; for example 0 and 100 give remainder 0 and
                // hide it, while 45 shows it.
                progressBar?.visibility = if (newProgress % 100 == 0) View.GONE else View.VISIBLE
            }
        }

        // Restores the title before loading, and updateTitle never replaces a non-blank title, so
        // the later onReceivedTitle cannot overwrite it.
        if (savedInstanceState != null) {
            val title = savedInstanceState.getString(STATE_TITLE)
            updateTitle(title)
        }

        // Insert this layer so that touches on the page content tell the
        // client that the user has interacted with a loaded page
        val pageWebViewClient = PageWebViewClient()
        // Adding the view with -1, -1 (match parent) as the last child places it above the
        // WebView; a plain View does not consume touches, so they still reach the page beneath.
        webView?.webViewClient = pageWebViewClient
        (layout.view as? ViewGroup)
            ?.addView(TouchInterceptView(pageWebViewClient, requireContext()), -1, -1)

        // Called before loadUrl so subclass configuration applies to the first load.
        webView?.let { onWebViewReady(it) }

        // Runs last so the first page load already goes through both clients.
        loadUrl()
    }

    protected fun setUrl(url: String?) {
        this.url = url
        loadUrl()
    }

    protected fun loadUrl(url: String?) = setUrl(url)

    protected fun loadUrl() {
        url?.let { url ->
            DebugLog.logDebug(WebViewFragment::class.java.getName(), "Loading url: $url")
            // Does nothing after onDestroyView, since the WebView reference is cleared there.
            currentWebView?.loadUrl(url)
        }
    }

    private fun updateTitle(title: String?) {
        // Only the first usable title is kept: once the toolbar shows non-blank text, later titles
        // from page navigation are ignored.
        if (toolbar?.title.isNullOrBlank() && DownloadTask.hasText(title)) {
            toolbar?.setTitle(title)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(STATE_TITLE, toolbar?.title?.toString())
        // Saved under ARG_URL so onCreate can read either source with the same key.
        outState.putString(ARG_URL, url)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The WebView is destroyed and dropped with the view; a later onCreateView builds a fresh
        // one and reloads the stored URL.
        webView?.destroy()
        webView = null
    }

    override fun onStop() {
        // isRemoving excludes stops caused only by the app going to the background, so the profile
        // sync runs just when the fragment is really closing.
        if (isRemoving) {
            // Can only be used if the fragment was created with the static helper method
            val triggerSyncOnClose = arguments?.getBoolean(ARG_TRIGGER_SYNC_ON_CLOSE, false) ?: false
            if (triggerSyncOnClose) {
                activity?.let {
                    RepositoryManager.instance(it.application).requestSync(Repository.Type.USER_PROFILE)
                }
            }
        }

        super.onStop()
    }

    /**
     * pageFinished is set by the first finished load and never reset; ready becomes true only
     * through a touch after that, so links triggered by redirects or scripts before any touch load
     * in place.
     */
    private inner class PageWebViewClient : WebViewClient() {
        private var pageFinished = false
        private var ready = false

        override fun onLoadResource(view: WebView?, url: String?) {
            super.onLoadResource(view, url)
        }

        override fun onReceivedHttpAuthRequest(
            view: WebView,
            handler: HttpAuthHandler,
            host: String,
            realm: String
        ) {
            // Non-production API servers are protected by basic auth
            if (oax.configuration.apiServer.isApproval || oax.configuration.apiServer.isDevelopment) {
                // These credentials are sent only when the configured API server is an approval or
                // development server. Otherwise the request is cancelled.
                handler.proceed("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER")
            } else {
                // Any other server gets no credentials and the authenticated request is abandoned.
                handler.cancel()
            }
        }

        override fun shouldOverrideUrlLoading(webView: WebView, url: String?): Boolean = handleLink(url)

        override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean =
            handleLink(request.url?.toString())

        /**
         * The WebView calls this off the main thread; every early return falls back to the
         * default, meaning a normal network load.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val uri = request.url
                ?: return super.shouldInterceptRequest(view, request)

            if (!uri.isHierarchical) {
                return super.shouldInterceptRequest(view, request)
            }

            // ...&apiCacheKey=....
            val hasCacheKey = uri.getQueryParameter("apiCacheKey") != null
            if (!hasCacheKey) {
                return super.shouldInterceptRequest(view, request)
            }

            val lastPathSegment = uri.lastPathSegment
                ?: return super.shouldInterceptRequest(view, request)

            // Matches on the last path segment only; for example a request whose path ends in the
            // same segment as a portal page URL counts as that page regardless of host.
            val portalPage = ProjectModuleX.PortalPage.values().firstOrNull { page ->
                val pageUri = oax.projectX().portalPageUrl(page) ?: return@firstOrNull false
                Uri.parse(pageUri).lastPathSegment == lastPathSegment
            }

            // The PRO page is always fetched from the network even when it matches.
            if (portalPage == null || portalPage == ProjectModuleX.PortalPage.PRO) {
                return super.shouldInterceptRequest(view, request)
            }

            val inputStream = oax.projectX().portalPage(portalPage).sync()
            // A null stream from sync() yields null, which also lets the WebView load the page
            // normally.
            return inputStream?.let {
                WebResourceResponse("text/html", StandardCharsets.UTF_8.name(), inputStream)
            }
        }

        /**
         * handleUrl always gets the first chance; only links it leaves alone may open a child
         * fragment, and only once the page is finished and touched.
         */
        private fun handleLink(url: String?): Boolean = handleUrl(url) || if (pageFinished && ready) {
            hostCallbacks?.startActivityWithElements(createChild(url), null)
            true
        } else {
            false
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            pageFinished = true
            onPageReady()
        }

        fun onUserTouch() {
            // A touch before the first page finishes leaves ready false, so the user must touch
            // again afterwards before links open children.
            ready = pageFinished
        }
    }

    private class TouchInterceptView(
        private val pageWebViewClient: PageWebViewClient,
        context: Context
    ) : View(context) {
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            pageWebViewClient.onUserTouch()
            return super.dispatchTouchEvent(event)
        }
    }

    companion object {
        private const val ARG_MODULE_TITLE = "module_title"
        private const val ARG_TRIGGER_SYNC_ON_CLOSE = "trigger_sync_on_close"
        private const val ARG_URL = "url"
        private const val STATE_TITLE = "state_title"

        @JvmStatic
        fun newInstance(
            url: String?,
            moduleTitle: String? = null,
            triggerSyncOnClose: Boolean = false
        ): WebViewFragment {
            val arguments = Bundle().apply {
                putString(ARG_URL, url)
                putString(ARG_MODULE_TITLE, moduleTitle)
                putBoolean(ARG_TRIGGER_SYNC_ON_CLOSE, triggerSyncOnClose)
            }

            // Only this factory sets ARG_TRIGGER_SYNC_ON_CLOSE, which onStop reads; instances
            // created otherwise never request the profile sync.
            return WebViewFragment().apply {
                this.arguments = arguments
            }
        }

        /**
         * Shortcut for newInstance with no title and no sync on close.
         */
        @JvmStatic
        fun create(url: String?): WebViewFragment = newInstance(url)
    }
}
