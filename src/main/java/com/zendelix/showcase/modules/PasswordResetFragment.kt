/*
 * Builds a web-view screen for the community's lost-password page. The factory puts the URL and a
 * title into the fragment arguments, and every URL the page opens loads in the same view.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.OAX

class PasswordResetFragment : WebViewFragment() {

    /**
     * Returning true after loadUrl keeps each navigation in this fragment, so no other handler
     * receives it.
     */
    override fun handleUrl(url: String?): Boolean {
        loadUrl(url);
        return true
    }

    companion object {

        @JvmStatic
        @JvmOverloads
        fun newInstance(oa: OAX, title: String? = null): PasswordResetFragment {
            // If no title is given, the localized password-reset string is used.
            return PasswordResetFragment().apply {
                this.arguments = Bundle().apply {
                    this.putString(
                        "url",
                        oa.community().user().getLostPasswordUrl(false)
                    )
                    this.putString(
                        "module_title",
                        title ?: oa.context.getString(R.string.community_password_reset)
                    )
                }
            }
        }
    }
}
