/*
 * Hosts the email and password login screen and passes each user choice (login, register, forgot
 * password, viewranger merge) to the injected EmailLoginListener instead of acting on it here.
 * onCreateView binds the fields and buttons, pre-fills the email from the SDK user, and decides
 * which optional buttons are visible from resource flags and the fragment arguments. The password
 * show/hide state lives in passwordVisible; onCreate restores it and onSaveInstanceState stores
 * it, so onCreateView can apply it before the view is shown.
 */
package com.zendelix.showcase.community.auth

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcelable
import android.text.method.PasswordTransformationMethod
import android.text.method.TransformationMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.OAX
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.BaseFragment.FragmentDependency

class LoginEmailFragment : BaseFragment() {

    /**
     * Callbacks the host implements; the fragment collects the raw field text and leaves checking
     * and performing the login to the host.
     */
    interface EmailLoginListener {
        fun onRegisterRequested(loginFragment: LoginEmailFragment)
        fun onLoginRequested(loginFragment: LoginEmailFragment, email: String?, password: String?)
        fun onForgotPasswordRequested(loginFragment: LoginEmailFragment)
        fun onViewRangerMergeRequested(loginFragment: LoginEmailFragment, viewrangerAuthIntent: Intent)
    }

    @FragmentDependency
    private var listener: EmailLoginListener? = null

    private var emailField: EditText? = null

    private var passwordField: EditText? = null

    private var passwordToggle: ImageView? = null

    /**
     * True when the password is shown as plain text; updatePasswordVisibility turns this flag into
     * the field's transformation and the toggle icon.
     */
    private var passwordVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to false when there is no saved state, so the password starts hidden on a first
        // launch.
        passwordVisible = savedInstanceState?.getBoolean(STATE_PASSWORD_VISIBLE) ?: false
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = LayoutHolder
                .inflate(R.layout.fragment_login_email, inflater, container)

        emailField = view.findEditText(R.id.edit_text_email)
        // Runs after emailField is assigned, because fillUserName writes into that field through a
        // safe call and would silently do nothing otherwise.
        fillUserName()

        // The send action makes the keyboard's action key reach onEditorAction, so pressing it
        // submits the form like the login button does.
        passwordField = view.findEditText(R.id.edit_text_password)
                ?.also { it.imeOptions = EditorInfo.IME_ACTION_SEND }
                ?.also { it.setOnEditorActionListener(::onEditorAction) }

        passwordToggle = view.findView<ImageView>(R.id.button_show_password)
                ?.also { it.setOnClickListener(::onPasswordToggleClicked) }

        (view.findView<Button>(R.id.button_login)).setOnClickListener(::onLoginClicked)
        val registerButton = view.findView<Button>(R.id.button_register)
        registerButton.setOnClickListener(::onRegisterClicked)
        val forgotPasswordButton = view.findView<Button>(R.id.button_forgot_password)
        forgotPasswordButton.setOnClickListener(::onForgotPasswordClicked)

        val viewRangerActivateButton = view.findView<Button>(R.id.button_vr_activate)
        // A merge intent passed in the arguments wins; otherwise a token request intent is built,
        // and this lambda captures whichever one results.
        val viewrangerAuthIntent = arguments?.getParcelable<Parcelable>(ARGUMENT_VIEWRANGER_LOGIN_MERGE_INTENT) as? Intent
                ?: IntentFactory.createViewRangerTokenRequestIntent(requireContext())
        val viewrangerMergeToken = arguments?.getString(ARGUMENT_VIEWRANGER_MERGE_TOKEN)
        // All four conditions must hold. For example, if a merge token was passed in, the button
        // stays hidden even when merging is enabled and an intent exists.
        viewRangerActivateButton?.isVisible = resources.getBoolean(R.bool.viewranger_merge__enabled)
                && !resources.getBoolean(R.bool.community__single_sign_on__enabled)
                && viewrangerAuthIntent != null
                && viewrangerMergeToken == null
        viewRangerActivateButton?.setOnClickListener { onViewRangerActivateClicked(viewrangerAuthIntent, it) }

        // With this flag set, both register and forgot-password are hidden; their click listeners
        // are still attached.
        if (resources.getBoolean(R.bool.dms__enabled)) {
            registerButton.isVisible = false
            forgotPasswordButton.isVisible = false
        }

        // Applies the flag restored in onCreate to the freshly inflated field and toggle.
        updatePasswordVisibility()

        return view.view
    }

    private fun onEditorAction(v: TextView, action: Int, keyEvent: KeyEvent?): Boolean {
        // UNSPECIFIED is accepted as well as SEND, so an Enter key that reports no specific action
        // also submits.
        if (action == EditorInfo.IME_ACTION_UNSPECIFIED || action == EditorInfo.IME_ACTION_SEND) {
            // If the input method service is unavailable, the method returns false before asking
            // for a login, and the key press is not consumed.
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    ?: return false

            listener?.onLoginRequested(this, emailField?.text?.toString(), passwordField?.text?.toString())

            // The keyboard is hidden only after the login request has been passed on; returning
            // true consumes the action.
            this.view?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
            return true
        }

        return false
    }

    private fun onPasswordToggleClicked(view: View) {
        togglePasswordVisibility()
    }

    private fun onLoginClicked(view: View) {
        listener?.onLoginRequested(this, emailField?.text?.toString(), passwordField?.text?.toString())
    }

    private fun onRegisterClicked(view: View) {
        listener?.onRegisterRequested(this)
    }

    private fun onForgotPasswordClicked(view: View) {
        listener?.onForgotPasswordRequested(this)
    }

    private fun onViewRangerActivateClicked(loginWithMergeIntent: Intent?, view: View) {
        if (loginWithMergeIntent != null) {
            AnalyticsFacade.trackNamedEvent("activate_with_profile_clicked")
            listener?.onViewRangerMergeRequested(this, loginWithMergeIntent)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_PASSWORD_VISIBLE, passwordVisible)
        super.onSaveInstanceState(outState)
    }

    private fun togglePasswordVisibility() {
        passwordVisible = !passwordVisible
        updatePasswordVisibility()
    }

    /**
     * The field's text stays the same; only its display transformation changes.
     */
    private fun updatePasswordVisibility() {
        if (passwordVisible) {
            passwordToggle?.setImageResource(R.drawable.ic_visibility_off_24dp)
            passwordField?.transformationMethod = VisiblePasswordTransformation()
        } else {
            passwordToggle?.setImageResource(R.drawable.ic_visibility_24dp)
            passwordField?.transformationMethod = PasswordTransformationMethod()
        }

        // Puts the cursor back at the current selection start, which also collapses any selected
        // range to that point.
        passwordField?.let { it.setSelection(it.selectionStart) }
    }

    /**
     * If the SDK user has no user name, the email field keeps whatever text the layout gave it.
     */
    private fun fillUserName() {
        OAX(requireContext()).communityX().user().userName?.let {
            emailField?.setText(it)
        }
    }

    // Shows the password as plain text.
    class VisiblePasswordTransformation : TransformationMethod {

        /**
         * Returns the text unchanged, so every character is drawn as typed; it is the counterpart
         * of the PasswordTransformationMethod used in the hidden state.
         */
        override fun getTransformation(charSequence: CharSequence, view: View): CharSequence {
            return charSequence
        }

        /**
         * Focus changes need no handling because the displayed text never differs from the real
         * text.
         */
        override fun onFocusChanged(view: View, charSequence: CharSequence, b: Boolean, i: Int, rect: Rect?) {
        }
    }

    companion object {

        private const val STATE_PASSWORD_VISIBLE = "state_password_visible"

        private const val ARGUMENT_VIEWRANGER_LOGIN_MERGE_INTENT = "login_merge_viewranger_account_intent"
        private const val ARGUMENT_VIEWRANGER_MERGE_TOKEN = "viewranger_merge_token"

        /**
         * Either argument may be null. Both are stored in the arguments bundle, which onCreateView
         * reads to decide whether the merge button is shown.
         */
        @JvmStatic
        fun newInstance(viewrangerAuthIntent: Intent?, viewrangerMergeToken: String?) =
                LoginEmailFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(ARGUMENT_VIEWRANGER_LOGIN_MERGE_INTENT, viewrangerAuthIntent)
                        putString(ARGUMENT_VIEWRANGER_MERGE_TOKEN, viewrangerMergeToken)
                    }
                }
    }
}
