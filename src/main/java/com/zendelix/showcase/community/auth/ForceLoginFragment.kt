/*
 * Shows the login dialog as a child fragment and steers the host's modules once login ends.
 * onCreateView adds a LoginDialogFragment to its own container. A successful login result hides
 * the keyboard, then either opens the community module or closes this one. Closing the dialog also
 * closes this module, and the back press ends the activity, so there is no path back to an empty
 * container.
 */
package com.zendelix.showcase.community.auth

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.extensions.isFragmentSafe

/**
 * Shows a login dialog in its fragment container.
 * Pressing back finishes the hosting activity.
 */
class ForceLoginFragment :
    BaseFragment(),
    LoginFragment.LoginListener,
    BaseDialogFragment.DismissListener {

    /**
     * Returning true marks the back press as handled, even when the fragment is detached and
     * activity is null so nothing finishes.
     */
    override fun onBackPressed(): Boolean {
        activity?.finish()
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view: View =
            LayoutHolder.inflate(R.layout.fragment_force_login_module, inflater, container).view
        // The lookup stops a second dialog from being added when the view is recreated, since the
        // child fragment manager restores the one already in the container.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null
            && isFragmentSafe(this)
        ) {

            val dialog: LoginDialogFragment = LoginDialogFragment.newInstance()
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, dialog).commit()
        }
        return view
    }

    override fun onDismissed(dialog: BaseDialogFragment) {
        // Any dismissal of the dialog closes this whole module.
        hostCallbacks.closeModule()
    }

    override fun onLoginResult(
        fragment: LoginFragment,
        result: LoginResult?,
    ) {
        // A null or failed result does nothing here.
        if (result != null && result.isSuccess) {
            (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                view?.windowToken,
                0
            )
            // Open the community module after login unless it is already open
            if (resources.getBoolean(R.bool.community__enabled) && !hostCallbacks.isModuleOpen("community")) {
                // The else branch covers both cases: the feature flag is off, or the community
                // module is already open.
                hostCallbacks.openModule("community")
            } else {
                hostCallbacks.closeModule()
            }
        }
    }

    companion object {
        @JvmStatic
        fun create(): ForceLoginFragment {
            return ForceLoginFragment()
        }
    }
}
