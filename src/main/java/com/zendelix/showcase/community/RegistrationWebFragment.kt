/*
 * Base for web-based registration screens. It bypasses the WebView cache, locks orientation while
 * resumed, and forwards back navigation to the page's registration script. Toolbar navigation
 * always asks the page to go back, while a system back press does so only after
 * onRegistrationStarted and until the view is destroyed. A script result of null, "null" or
 * "false" means the page did not handle the step.
 */
package com.zendelix.showcase.community

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import com.zendelix.sdk.ResultListener
import com.zendelix.showcase.modules.WebViewFragment

/**
 * Provides common functions for registration fragment and a web content for
 * the registration.
 */
abstract class RegistrationWebFragment : WebViewFragment() {

    private var registrationStarted: Boolean = false

    override fun onWebViewReady(webView: WebView) {
        super.onWebViewReady(webView)
        // Cache use is turned off and existing entries, disk files included, are cleared, so page
        // loads go to the network instead of reusing stored content.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.clearCache(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        currentToolbar?.setNavigationOnClickListener { goBack() }
    }

    override fun onResume() {
        super.onResume()
        // Locks to the sensor variant of the current orientation, so the screen can flip but
        // cannot switch between portrait and landscape; a missing configuration falls into
        // portrait.
        when (resources?.configuration?.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }

            else -> {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Releases the lock so the activity is not held in this orientation after the fragment
        // pauses.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    private fun goBack() {
        currentWebView?.evaluateJavascript("oa.i.IRegistrationProcess.back()") {
            onBackResult(it)
        }
    }

    private fun onBackResult(value: String?) {
        // The callback receives the script result as JSON text, compared ignoring case; any other
        // value means the page handled back itself, and the fragment stays open.
        if (value == null || value.equals("null", true) || value.equals("false", true)) {
            close()
        }
    }

    protected fun skipRegistration(listener: ResultListener<Boolean>?) {
        currentWebView?.evaluateJavascript("oa.i.IRegistrationProcess.skip()") {
            onSkipResult(listener, it)
        }
    }

    private fun onSkipResult(listener: ResultListener<Boolean>?, value: String?) {
        // The same rule as for back: null, "null" or "false" report false, and anything else
        // reports true; a null listener drops the result.
        if (value == null || value.equals("null", true) || value.equals("false", true)) {
            listener?.onResult(false)
        } else {
            listener?.onResult(true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        registrationStarted = false
    }

    /**
     * Subclasses that override this must call super, or onBackPressed keeps returning false.
     */
    protected open fun onRegistrationStarted() {
        registrationStarted = true
    }

    override fun onBackPressed(): Boolean {
        if (registrationStarted) {
            goBack()
            return true
        }
        return false
    }


    companion object
}
