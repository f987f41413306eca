/*
 * Shows the list of login choices and forwards each tap to the injected SingleSignOnListener, so
 * this fragment performs no authentication itself. Facebook, Google and Apple taps all go through
 * one callback that carries the chosen SingleSignOnProvider, while email, register and viewranger
 * merge each have their own callback. onCreateView also hides the register button when the dms
 * flag is set, and shows the viewranger merge button based on a resource flag and the fragment
 * arguments, using the same argument keys as LoginEmailFragment.
 */
package com.zendelix.showcase.community.auth

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.view.isVisible
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.BaseFragment.FragmentDependency

/**
 * This class shows options to log in with:
 *  - Email
 *  - Facebook
 *  - Google
 *  - Apple
 */
class LoginSingleSignOnFragment : BaseFragment() {

    /**
     * The host decides what each request means. For example, the email request usually leads to a
     * separate email form, and onSingleSignOnRequested receives only the provider, with no token.
     */
    interface SingleSignOnListener {
        fun onEmailLoginRequested(fragment: LoginSingleSignOnFragment)
        fun onSingleSignOnRequested(fragment: LoginSingleSignOnFragment, provider: SingleSignOnProvider)
        fun onRegisterRequested(fragment: LoginSingleSignOnFragment)
        fun onViewRangerMergeRequested(fragment: LoginSingleSignOnFragment, viewrangerAuthIntent: Intent)
    }

    @FragmentDependency
    private var listener: SingleSignOnListener? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = LayoutHolder
                .inflate(R.layout.fragment_login_single_sign_on, inflater, container)

        view.findView<Button>(R.id.button_login_with_email)?.setOnClickListener(::onEmailLoginClicked)
        view.findView<Button>(R.id.button_login_with_facebook)?.setOnClickListener(::onFacebookClicked)
        view.findView<Button>(R.id.button_login_with_google)?.setOnClickListener(::onGoogleClicked)
        view.findView<Button>(R.id.button_login_with_apple)?.setOnClickListener(::onAppleClicked)

        val registerButton = view.findView<Button>(R.id.button_register)
        registerButton.setOnClickListener(::onRegisterClicked)

        // Only the register button depends on this flag here; there is no forgot-password button
        // on this screen.
        if (resources.getBoolean(R.bool.dms__enabled)) {
            registerButton.isVisible = false
        }

        val viewRangerActivateButton = view.findView<Button>(R.id.button_vr_activate)
        // A merge intent from the arguments is used when present; otherwise a token request intent
        // is built, and the click lambda below captures the result.
        val viewrangerAuthIntent = arguments?.getParcelable<Parcelable>(ARGUMENT_VIEWRANGER_LOGIN_MERGE_INTENT) as? Intent
                ?: IntentFactory.createViewRangerTokenRequestIntent(requireContext())
        val viewrangerMergeToken = arguments?.getString(ARGUMENT_VIEWRANGER_MERGE_TOKEN)
        // Unlike the email screen, this check ignores the single-sign-on flag: the button shows
        // whenever merging is enabled, an intent exists and no merge token was passed.
        viewRangerActivateButton?.isVisible = resources.getBoolean(R.bool.viewranger_merge__enabled)
                && viewrangerAuthIntent != null
                && viewrangerMergeToken == null
        viewRangerActivateButton?.setOnClickListener { onViewRangerActivateClicked(viewrangerAuthIntent, it) }

        return view.view
    }

    private fun onEmailLoginClicked(view: View) {
        listener?.onEmailLoginRequested(this)
    }

    /**
     * The three provider handlers differ only in the enum value they pass.
     */
    private fun onFacebookClicked(view: View) {
        listener?.onSingleSignOnRequested(this, SingleSignOnProvider.FACEBOOK)
    }

    private fun onGoogleClicked(view: View) {
        listener?.onSingleSignOnRequested(this, SingleSignOnProvider.GOOGLE)
    }

    private fun onAppleClicked(view: View) {
        listener?.onSingleSignOnRequested(this, SingleSignOnProvider.APPLE)
    }

    private fun onRegisterClicked(view: View) {
        listener?.onRegisterRequested(this)
    }

    /**
     * The null check covers an intent that could not be obtained; the analytics event is tracked
     * only when the merge request actually goes to the listener.
     */
    private fun onViewRangerActivateClicked(loginWithMergeIntent: Intent?, view: View) {
        if (loginWithMergeIntent != null) {
            AnalyticsFacade.trackNamedEvent("activate_with_profile_clicked")
            listener?.onViewRangerMergeRequested(this, loginWithMergeIntent)
        }
    }

    companion object {

        /**
         * These key strings match the ones in LoginEmailFragment, so both fragments read
         * identically shaped argument bundles.
         */
        private const val ARGUMENT_VIEWRANGER_LOGIN_MERGE_INTENT = "login_merge_viewranger_account_intent"
        private const val ARGUMENT_VIEWRANGER_MERGE_TOKEN = "viewranger_merge_token"

        fun newInstance(
            viewrangerAuthIntent: Intent?,
            viewrangerMergeToken: String?
        ) = LoginSingleSignOnFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARGUMENT_VIEWRANGER_LOGIN_MERGE_INTENT, viewrangerAuthIntent)
                putString(ARGUMENT_VIEWRANGER_MERGE_TOKEN, viewrangerMergeToken)
            }
        }
    }
}
