/*
 * Shows the password-reset web page for a token and reacts when the page navigates to the
 * changed-password app URL. It reads the new credentials from the page through
 * AuthModules.fetchUsername, prepares a login with them, requests a community sync and leaves the
 * screen. The factory stores the reset URL and title in the arguments, and createChild passes them
 * to nested pages with only the url replaced.
 */
package com.zendelix.showcase.modules

import android.net.Uri
import android.os.Bundle
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.framework.DebugLog

class PasswordResetFragment2 : WebViewFragment() {

    companion object {
        @JvmStatic
        fun newInstance(oa: OAX, token: String, title: String? = null): PasswordResetFragment2 {
            val args = Bundle()
            args.putString(
                "url", oa.community().user().getResetPasswordUrl(false, token)
            )
            val mAdapter = oa.context
            // Without a title, the change-password string is used.
            val mModuleTitle = title ?: mAdapter.getString(R.string.community_changePassword)
            args.putString("module_title", mModuleTitle)
            val fragment = PasswordResetFragment2()
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun newInstance(oa: OAX, token: String): PasswordResetFragment2 =
            newInstance(oa, token, null)
    }

    override fun handleUrl(value: String?): Boolean {
        return value?.let { Uri.parse(it) }?.run {
            val mScheme = getString(R.string.app_uri_scheme_generic)
            val mUrlScheme = getString(R.string.app__url_scheme)
            val mChangedPasswordHost = getString(R.string.app_uri_host_changed_password)
            if (mScheme.equals(this.scheme, ignoreCase = true) || mUrlScheme.equals(
                    this.scheme,
                    ignoreCase = true
                )
            ) {
                // Only the changed-password host on either app scheme is claimed here.
                if (mChangedPasswordHost.equals(this.host, ignoreCase = true)) {

                    AuthModules.fetchUsername(currentWebView) { username, password ->
                        if (username != null && password != null) {

                            // The login is prepared and the community sync requested only when the
                            // page returned both username and password, and both happen before the
                            // screen is popped.
                            oax.community().user().prepareLogin(username, password)

                            RepositoryManager.instance(context).requestCommunitySync()

                            hostCallbacks.popBackStack()

                            if (!hostCallbacks.isTagOnTop("community")) {
                                hostCallbacks.hasFragmentTag("community")
                            }
                        } else {
                            DebugLog.logError(
                                PasswordResetFragment2::class.java.name,
                                "Failed to extract LoginData"
                            )
                            // A failed read is logged and the screen is still popped.
                            hostCallbacks.popBackStack()
                        }
                    }

                    // True is returned at once, while the credential read finishes later in its
                    // callbacks.
                    return@run true
                }
            }
            return@run false
        } ?: false
    }

    override fun createChild(url: String?): WebViewFragment {
        // All current arguments, title included, are copied into the child, and only its url is
        // set anew.
        val args = Bundle()
        if (arguments != null) {
            args.putAll(arguments!!)
        }

        args.putString("url", url)
        val fragment = PasswordResetFragment2()
        fragment.arguments = args
        return fragment
    }
}
