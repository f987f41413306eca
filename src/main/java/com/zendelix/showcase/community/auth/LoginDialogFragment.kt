/*
 * Shows the community login as a bottom sheet: the e-mail form always goes into the child fragment
 * manager, and when the single sign-on resource flag is set, a provider screen is added in front
 * of it. Logins started from the arguments, the e-mail form or a provider token add a headless
 * LoginFragment under TAG_LOGIN_FRAGMENT and make the sheet busy and non-cancelable. onLoginResult
 * removes that fragment, restores the content and, in a posted message, opens the target menu
 * item, the activation screen, an error dialog or the viewranger merge flow. Activity results are
 * handled in one of two ways: a viewranger login result goes through handleActivityResult to an
 * AccountWebFragment, and any other result is parsed as a sign-in result and opened on a native
 * SSO screen. Other screens are opened through the host's navigation delegate, and each such step
 * is skipped when getNavigationDelegate returns null.
 */
package com.zendelix.showcase.community.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.NetworkUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.dialog.BottomSheetFragment
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.modules.AccountWebFragment
import com.zendelix.showcase.modules.AuthModules
import com.zendelix.showcase.modules.PasswordResetFragment
import com.zendelix.showcase.modules.PendingActivationModuleFragment

/**
 * A [BottomSheetFragment] to login a user to his OA/OAX account either via an e-mail
 * address and password or via a single-sign on provider (Facebook, etc.).
 */
class LoginDialogFragment : BottomSheetFragment(), LoginFragment.LoginListener, LoginEmailFragment.EmailLoginListener, LoginSingleSignOnFragment.SingleSignOnListener {
    @BaseFragment.HostScope
    private var listener: LoginFragment.LoginListener? = null

    /**
     * Set in onCreateView and read by setLoading; while loading it shows BUSY, and the content
     * container is hidden in its place.
     */
    private var loadingStateView: LoadingStateView? = null
    /**
     * Turned INVISIBLE rather than GONE while loading, so the container keeps its layout size and
     * the sheet does not collapse.
     */
    private var contentContainer: ViewGroup? = null
    /**
     * Starts from the KEY_VIEWRANGER_MERGE_TOKEN argument and is overwritten in
     * handleActivityResult. When it is non-null at a successful login, the merge flow replaces the
     * normal dismiss and target-menu navigation.
     */
    private var viewrangerMergeToken: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_login_bottom_sheet_dialog, inflater, container)
        AnalyticsFacade.trackScreen(null, this)
        loadingStateView = holder.findView(R.id.loading_state)
        contentContainer = holder.findView(R.id.content_container)

        // The header image is only ever hidden here, in landscape. Because the view is inflated
        // fresh on each onCreateView, it comes back in portrait.
        holder.findView<ImageView>(R.id.login_community_header).let { header ->
            if (LayoutBuilder.isLandscape(requireContext())) {
                header.visibility = View.GONE
            }
        }

        holder.findView<View>(R.id.button_close)?.let {
            // Hidden unless the caller passed showCloseButton = true. With no arguments at all,
            // the comparison with true fails and the button stays GONE.
            it.visibility = if (arguments?.getBoolean(KEY_SHOW_CLOSE_BUTTON, false) == true) View.VISIBLE else View.GONE
            it.setOnClickListener { dismiss() }
        }

        viewrangerMergeToken = arguments?.getString(KEY_VIEWRANGER_MERGE_TOKEN)

        // Children are added only on first creation. After a restore, the child fragment manager
        // already holds them under their tags, and adding them again would stack duplicates.
        if (childFragmentManager.findFragmentByTag(TAG_EMAIL_FRAGMENT) == null) {
            val viewrangerIntent = arguments?.getParcelable<Intent>(LOGIN_MERGE_VIEWRANGER_INTENT)
            val emailLoginFragment = LoginEmailFragment.newInstance(viewrangerIntent, viewrangerMergeToken)
            childFragmentManager.run {
                // The e-mail form is added first in the same transaction, so TAG_EMAIL_FRAGMENT
                // exists whenever TAG_SINGLE_SIGN_ON_FRAGMENT does; onEmailLoginRequested needs
                // both.
                beginTransaction()
                    .add(R.id.fragment_container, emailLoginFragment, TAG_EMAIL_FRAGMENT)
                    .apply {
                        // With single sign-on enabled, the provider screen is shown first and the
                        // e-mail form is added hidden; onEmailLoginRequested later swaps them.
                        if (this@LoginDialogFragment.resources.getBoolean(R.bool.community__single_sign_on__enabled)) {
                            hide(emailLoginFragment)
                                .add(
                                    R.id.fragment_container,
                                    LoginSingleSignOnFragment.newInstance(viewrangerIntent, viewrangerMergeToken),
                                    TAG_SINGLE_SIGN_ON_FRAGMENT
                                )
                        }
                    }
                    .apply { if (isFragmentSafe()) commit() }
            }
        }

        // Restores the busy state after recreation: a LoginFragment still registered under
        // TAG_LOGIN_FRAGMENT means a login was in flight when the view was torn down.
        setLoading(childFragmentManager.findFragmentByTag(TAG_LOGIN_FRAGMENT) != null)

        return holder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The automatic login from the arguments runs only on first creation. After a rotation the
        // savedInstanceState is non-null, and the LoginFragment from the first run is still
        // present.
        if (savedInstanceState == null) {
            val userName = arguments?.getString(LOGIN_USER_NAME)
            val password = arguments?.getString(LOGIN_PASSWORD)
            // Credentials take precedence. If the caller supplied both a user name/password pair
            // and a provider token, only the credential login starts. A blank or missing field
            // falls through to the single sign-on check.
            if (userName?.isBlank() == false && password?.isBlank() == false) {
                loginWithCredentials(userName to password)
            } else {
                val provider = arguments?.getSerializable(LOGIN_SINGLE_SIGN_ON_PROVIDER) as? SingleSignOnProvider
                val accessToken = arguments?.getString(LOGIN_SINGLE_SIGN_ON_TOKEN)
                if (provider != null && accessToken?.isNotBlank() == true) {
                    loginWithSingleSignOn(provider to accessToken)
                }
            }
        }
    }

    /**
     * Called with true before a LoginFragment is added and with false when its result arrives.
     * Making the sheet non-cancelable stops a tap outside or a back press from dismissing it
     * mid-login.
     */
    private fun setLoading(loading: Boolean) {
        isCancelable = !loading
        if (loading) {
            loadingStateView?.setState(LoadingStateView.LoadingState.BUSY)
            contentContainer?.visibility = View.INVISIBLE
        } else {
            loadingStateView?.setState(LoadingStateView.LoadingState.IDLE)
            contentContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * Does nothing when the fragment is not in a safe state, when credentials is null, or when
     * either field is blank; in those cases the loading state is left unchanged.
     */
    private fun loginWithCredentials(credentials: Pair<String, String>?) {
        if (!isFragmentSafe()) {
            return
        }
        credentials?.let { (userName, password) ->
            if (userName.isNotBlank() && password.isNotBlank()) {
                setLoading(true)
                val waitForProfileSync = arguments?.getBoolean(KEY_WAIT_FOR_PROFILE_SYNC, false) ?: false
                // The LoginFragment is added without a container, so it has no view. Its result
                // comes back through onLoginResult, the LoginListener callback, which removes it
                // again.
                childFragmentManager.beginTransaction()
                    .add(LoginFragment.newInstanceWithCredentials(userName, password, waitForProfileSync), TAG_LOGIN_FRAGMENT)
                    .commit()
            }
        }
    }

    /**
     * Mirrors loginWithCredentials for a provider and access token. Only the token is checked for
     * blankness, because the provider is non-null by type.
     */
    private fun loginWithSingleSignOn(singleSignOnProviderAndAccessToken: Pair<SingleSignOnProvider, String>?) {
        if (!isFragmentSafe()) {
            return
        }
        singleSignOnProviderAndAccessToken?.let { (provider, accessToken) ->
            if (accessToken.isNotBlank()) {
                setLoading(true)
                val waitForProfileSync = arguments?.getBoolean(KEY_WAIT_FOR_PROFILE_SYNC, false) ?: false
                childFragmentManager.beginTransaction()
                    .add(LoginFragment.newInstanceWithSingleSignOn(provider, accessToken, waitForProfileSync), TAG_LOGIN_FRAGMENT)
                    .commit()
            }
        }
    }

    /**
     * Unlike loginWithSingleSignOn, this path does not log in here: it dismisses the sheet and
     * hands the provider and token to a native SSO screen as idToken. A blank token does nothing.
     */
    private fun openSingleSignOnLogin(singleSignOnProviderAndAccessToken: Pair<SingleSignOnProvider, String>?) {
        singleSignOnProviderAndAccessToken?.let { (provider, accessToken) ->
            if (accessToken.isNotBlank()) {
                dismiss()
                getNavigationDelegate()?.startActivityWithElements(
                    AuthModules.newNativeSsoFragment(OAX(requireContext()), nativeSignOnProvider = provider, idToken = accessToken),
                    null
                )
            }
        }
    }

    override fun onLoginResult(fragment: LoginFragment, loginResult: LoginResult?) {
        if (!isFragmentSafe()) {
            return
        }

        // Read before the transaction and the post, while the arguments are certainly reachable.
        val targetMenuItem = arguments?.getString(TARGET_MENU_ITEM)

        childFragmentManager.beginTransaction()
            .remove(fragment)
            .commit()

        // The sheet is restored to idle and cancelable for every outcome, before any navigation
        // decision is made.
        setLoading(false)

        // The navigation runs in a later main-thread message, after this callback returns. If the
        // delegate is null by then, the whole block, including the listener call, is skipped.
        Handler().post {
            val navigationDelegate = getNavigationDelegate() ?: return@post
            navigationDelegate.run {
                loginResult?.let { result ->
                    if (result.isSuccess) {
                        AnalyticsFacade.trackLogin()

                        // A merge token takes over a successful login: handleActivityResult runs
                        // with RESULT_OK and this token. return@post then skips dismiss, the
                        // target menu item and the listener.
                        viewrangerMergeToken?.let { token ->
                            handleActivityResult(token = token, navigationDelegate = this)
                            return@post
                        }

                        dismiss()
                        targetMenuItem?.let { menuId ->
                            if (!isTagOnTop(menuId)) {
                                startActivityForTag(menuId)
                            }
                        }
                    } else if (result.type == LoginResult.Type.NOT_ACTIVATED) {
                        dismiss()
                        // The name comes from the LoginFragment's own arguments under
                        // LOGIN_USER_NAME. If it is absent, return@run leaves only the run block,
                        // so the listener below is still called.
                        val name = fragment.arguments?.getString(LOGIN_USER_NAME) ?: return@run
                        startActivityWithElements(PendingActivationModuleFragment.newInstance(name), null)
                    } else if (result.type == LoginResult.Type.NETWORK_ERROR) {
                        // A network error is shown as no connection when the device is offline and
                        // as a server connection failure otherwise. The sheet stays open so the
                        // user can try again.
                        val message = if (!NetworkUtils.isNetworkAvailable(context)) {
                            this@LoginDialogFragment.getString(R.string.no_internet_connect)
                        } else {
                            this@LoginDialogFragment.getString(R.string.no_server_connect)
                        }
                        showDialog(AlertDialogFragment.newBuilder()
                            .message(message)
                            .positiveButton(getString(R.string.ok)).build(), null)
                    } else {
                        val message = result.message ?: this@LoginDialogFragment.getString(R.string.unknown_error)
                        showDialog(AlertDialogFragment.newBuilder()
                            .message(message)
                            .positiveButton(getString(R.string.ok)).build(), null)
                    }
                } ?: run {
                    // A null loginResult is treated like an offline failure and gets the
                    // no-internet message.
                    showDialog(AlertDialogFragment.newBuilder()
                        .message(this@LoginDialogFragment.getString(R.string.no_internet_connect))
                        .positiveButton(getString(R.string.ok)).build(), null)
                }
            }

            // Every result, success or failure, is passed to the host listener after the local
            // handling, unless the delegate was null or a merge token took over, where the post
            // returned early.
            listener?.onLoginResult(fragment, loginResult)
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // REQUEST_VIEWRANGER_LOGIN is the code used by both onViewRangerMergeRequested methods.
        // Any other request code is offered to LoginResultExtractor, and a non-null result opens
        // the native SSO screen.
        if (requestCode == REQUEST_VIEWRANGER_LOGIN) {
            getNavigationDelegate()?.let { handleActivityResult(resultCode, data, navigationDelegate = it) }
        } else {
            LoginResultExtractor.parseSignInResult(requireContext(), requestCode, resultCode, data)?.run {
                openSingleSignOnLogin(this)
            }
        }
    }

    /**
     * The defaults serve the call from onLoginResult: resultCode is RESULT_OK and data is null, so
     * the passed token is used. When called from onActivityResult, the KEY_TOKEN extra wins over
     * token.
     */
    private fun handleActivityResult(resultCode: Int = Activity.RESULT_OK, data: Intent? = null, token: String? = null, navigationDelegate: BaseFragment.HostCallbacks) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                viewrangerMergeToken = data?.getStringExtra(KEY_TOKEN) ?: token
                viewrangerMergeToken?.let {
                    // The merge URL request passes the single sign-on resource flag and a set
                    // holding GOOGLE. The callback runs only when the request delivers a URL.
                    OAX(requireContext()).communityX().getViewrangerMergeUrl(
                        false,
                        viewrangerMergeToken,
                        resources.getBoolean(R.bool.community__single_sign_on__enabled),
                        setOf(SingleSignOnProvider.GOOGLE)
                    )
                        .async { mergeUrl ->
                            val accountWebFragment = AccountWebFragment.newInstance(
                                viewrangerMergeToken, getString(R.string.viewranger_merge_profile), mergeUrl
                            )
                            // A visible host is popped first, so the AccountWebFragment replaces
                            // it instead of stacking on top.
                            if (navigationDelegate.isHostVisible) {
                                navigationDelegate.popBackStack()
                            }
                            navigationDelegate.startActivityWithElements(accountWebFragment, null)
                        }
                }
            }
            // REQUEST_CODE_CLOSE and RESULT_CONNECT_ERROR are matched here as result codes. Each
            // gets its own toast, and any other non-OK code shows the generic error toast.
            REQUEST_CODE_CLOSE -> {
                Toast.makeText(requireContext(), getString(R.string.viewranger_loggedin_sure), Toast.LENGTH_SHORT).show()
            }
            RESULT_CONNECT_ERROR -> {
                Toast.makeText(requireContext(), getString(R.string.transfer_viewranger_connect_error), Toast.LENGTH_SHORT).show()
            }
            else -> {
                Toast.makeText(requireContext(), getString(R.string.error_unknown), Toast.LENGTH_SHORT).show()
            }
        }
    }

    // region ---- LoginEmailFragment.EmailLoginListener

    override fun onLoginRequested(fragment: LoginEmailFragment, username: String?, password: String?) {
        // A null field ends the request here. Blank values are passed on, and loginWithCredentials
        // rejects them.
        if (username != null && password != null) {
            loginWithCredentials(username to password)
        }
    }

    /**
     * Unlike the single sign-on listener's variant further down, this one opens registration
     * without checking the network first.
     */
    override fun onRegisterRequested(fragment: LoginEmailFragment) {
        dismiss()
        getNavigationDelegate()?.startActivityWithElements(AuthModules.newRegistrationFragment(OAX(requireContext())), null)
    }

    override fun onForgotPasswordRequested(fragment: LoginEmailFragment) {
        dismiss()
        getNavigationDelegate()?.startActivityWithElements(PasswordResetFragment.newInstance(OAX(requireContext())), null)
    }

    /**
     * The result comes back in onActivityResult under REQUEST_VIEWRANGER_LOGIN.
     */
    override fun onViewRangerMergeRequested(fragment: LoginEmailFragment, intent: Intent) {
        @Suppress("DEPRECATION")
        startActivityForResult(intent, REQUEST_VIEWRANGER_LOGIN)
    }

    // endregion

    // region ---- LoginSingleSignOnFragment.SingleSignOnListener

    override fun onEmailLoginRequested(fragment: LoginSingleSignOnFragment) {
        if (!isFragmentSafe()) {
            return
        }
        // If either child is missing, for example when the provider screen was never added, the
        // request is ignored.
        val emailLoginFragment = childFragmentManager.findFragmentByTag(TAG_EMAIL_FRAGMENT) ?: return
        val singleSignOnLoginFragment = childFragmentManager.findFragmentByTag(TAG_SINGLE_SIGN_ON_FRAGMENT) ?: return

        // Adding the swap to the back stack makes a back press show the provider screen again
        // instead of closing the sheet.
        childFragmentManager.beginTransaction()
            .show(emailLoginFragment)
            .hide(singleSignOnLoginFragment)
            .addToBackStack(null)
            .commit()
    }

    override fun onSingleSignOnRequested(fragment: LoginSingleSignOnFragment, provider: SingleSignOnProvider) {
        // Every provider action needs a connection; when offline, only the no-internet dialog is
        // shown and the sheet stays open.
        if (NetworkUtils.isNetworkAvailable(requireContext())) {
            when (provider) {
                SingleSignOnProvider.GOOGLE -> {
                    // getSignInToken may return a result at once; otherwise the result comes later
                    // through onActivityResult.
                    LoginResultExtractor.getSignInToken(this)?.let { openSingleSignOnLogin(it) }
                }
                // Facebook and Apple close the sheet and continue on a direct SSO screen, labelled
                // with the matching string. Any other provider value falls into the empty else
                // branch and does nothing.
                SingleSignOnProvider.FACEBOOK -> {
                    dismiss()
                    getNavigationDelegate()?.startActivityWithElements(
                        AuthModules.newDirectSsoFragment(OAX(requireContext()), getString(R.string.community_login_facebookConnect), provider),
                        null
                    )
                }
                SingleSignOnProvider.APPLE -> {
                    dismiss()
                    getNavigationDelegate()?.startActivityWithElements(
                        AuthModules.newDirectSsoFragment(OAX(requireContext()), getString(R.string.community_login_signInWithApple), provider),
                        null
                    )
                }
                else -> {
                }
            }
        } else {
            showDialog(AlertDialogFragment.newBuilder()
                .message(getString(R.string.no_internet_connect))
                .positiveButton(getString(R.string.ok)).build(), null)
        }
    }

    /**
     * Registration from the provider screen is gated on connectivity, unlike the e-mail form's
     * registration request.
     */
    override fun onRegisterRequested(fragment: LoginSingleSignOnFragment) {
        if (NetworkUtils.isNetworkAvailable(requireContext())) {
            dismiss()
            getNavigationDelegate()?.startActivityWithElements(AuthModules.newRegistrationFragment(OAX(requireContext())), null)
        } else {
            showDialog(AlertDialogFragment.newBuilder()
                .message(getString(R.string.no_internet_connect))
                .positiveButton(getString(R.string.ok)).build(), null)
        }
    }

    /**
     * Same flow as the e-mail variant, except that the login activity starts only when a network
     * is available.
     */
    override fun onViewRangerMergeRequested(fragment: LoginSingleSignOnFragment, intent: Intent) {
        if (NetworkUtils.isNetworkAvailable(requireContext())) {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, REQUEST_VIEWRANGER_LOGIN)
        } else {
            showDialog(AlertDialogFragment.newBuilder()
                .message(getString(R.string.no_internet_connect))
                .positiveButton(getString(R.string.ok)).build(), null)
        }
    }

    // endregion

    companion object Builder {
        /**
         * Argument keys written by newInstance and read in onCreateView, onActivityCreated,
         * loginWithCredentials and loginWithSingleSignOn. The credential and token keys are
         * written only when their pair is present, so a missing pair reads back as null.
         */
        private const val LOGIN_USER_NAME = "login_user_name"
        private const val LOGIN_PASSWORD = "login_password"
        private const val LOGIN_SINGLE_SIGN_ON_PROVIDER = "login_single_sign_on_provider"
        private const val LOGIN_SINGLE_SIGN_ON_TOKEN = "login_single_sign_on_token"
        private const val LOGIN_MERGE_VIEWRANGER_INTENT = "login_merge_viewranger_account_intent"
        private const val KEY_WAIT_FOR_PROFILE_SYNC = "wait_for_profile_sync"
        private const val KEY_SHOW_CLOSE_BUTTON = "show_close_button"
        private const val KEY_VIEWRANGER_MERGE_TOKEN = "viewranger_merge_token"
        /**
         * The extra read from the viewranger login result in handleActivityResult.
         */
        private const val KEY_TOKEN = "token"
        private const val TARGET_MENU_ITEM = "target_menu_item"
        /**
         * The child fragment tags are how onCreateView, onEmailLoginRequested and setLoading find
         * the existing children after recreation.
         */
        private const val TAG_EMAIL_FRAGMENT = "login_email_fragment"
        private const val TAG_SINGLE_SIGN_ON_FRAGMENT = "login_single_sign_on_fragment"
        private const val TAG_LOGIN_FRAGMENT = "login_fragment"
        /**
         * The request code is compared in onActivityResult. The two constants after it are
         * compared against resultCode in handleActivityResult.
         */
        private const val REQUEST_VIEWRANGER_LOGIN = 491
        private const val RESULT_CONNECT_ERROR = 3531
        private const val REQUEST_CODE_CLOSE = 3533

        /**
         * Creates a new instance of [LoginDialogFragment].
         *
         * @param credentials         (optional) A user name - password [Pair].
         * @param singleSignOnParams  (optional) A [SingleSignOnProvider] - token/secret [Pair].
         * @param waitForProfileSync  (optional) Set this to `true` to wait for the user's
         * profile sync after a successful login. Default is `false`.
         * @param showCloseButton     (optional) Set this to `true` to show a button that closes
         * the dialog. Default is `false`.
         * @param targetMenuItem      (optional) A menu tag that is selected after a successful
         * login unless it is already on top.
         * @param mergeIntent         (optional) The viewranger login intent
         * @param viewrangerMergeToken (optional) An identifier token to retrieve the viewranger
         * info from
         */
        @JvmStatic
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmOverloads
        fun newInstance(
            credentials: Pair<String, String>? = null,
            singleSignOnParams: Pair<SingleSignOnProvider, String>? = null,
            waitForProfileSync: Boolean = false,
            showCloseButton: Boolean = false,
            targetMenuItem: String? = null,
            mergeIntent: Intent? = null,
            viewrangerMergeToken: String? = null
        ): LoginDialogFragment = LoginDialogFragment().apply {
            // The Boolean flags are always stored. targetMenuItem, mergeIntent and
            // viewrangerMergeToken are stored even when null, so their reads return null just as
            // if the key were absent.
            Bundle().apply {
                // The user name and password are stored side by side. onActivityCreated starts a
                // credential login only if both are non-blank, so a pair with an empty password
                // falls through to the single sign-on check.
                credentials?.let { (username, password) ->
                    putString(LOGIN_USER_NAME, username)
                    putString(LOGIN_PASSWORD, password)
                }
                singleSignOnParams?.let { (provider, accessToken) ->
                    putSerializable(LOGIN_SINGLE_SIGN_ON_PROVIDER, provider)
                    putString(LOGIN_SINGLE_SIGN_ON_TOKEN, accessToken)
                }
                putBoolean(KEY_WAIT_FOR_PROFILE_SYNC, waitForProfileSync)
                putBoolean(KEY_SHOW_CLOSE_BUTTON, showCloseButton)
                putString(TARGET_MENU_ITEM, targetMenuItem)
                putParcelable(LOGIN_MERGE_VIEWRANGER_INTENT, mergeIntent)
                putString(KEY_VIEWRANGER_MERGE_TOKEN, viewrangerMergeToken)
            }.let { arguments = it }
        }
    }
}
