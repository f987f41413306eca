package com.zendelix.sdk.modules.community

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.sdk.objects.community.authentication.ResendActivationResult
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider

/**
 * Part of the [CommunityModule] namespace for user related actions.
 */
interface CommunityUserModule : BaseModule {

    /**
     * Saves the [username] for the following login via [login].
     */
    fun prepareLogin(username: String)

    /**
     * Logs in a user with [username] and [password].
     */
    fun login(username: String, password: String): BaseRequest<LoginResult>

    /**
     * Logs in a user.
     *
     * @param session Session to be used for authentication. Required properties are:
     *                - username
     *                - userToken
     *                - expires
     * @param validateToken Set to `true` if you want to make sure that the provided `userToken` is valid
     *
     * @see Session
     */
    fun prepareLogin(
        session: Session,
        validateToken: Boolean
    ): BaseRequest<LoginResult>

    /**
     * Retrieves a new UserToken and saves the logged in user's username and userToken.
     *
     * @param username User mail address
     * @param password User password
     */
    fun prepareLogin(username: String, password: String)

    /**
     * Attempts a single sign on login with idToken for provider.
     */
    fun singleSignOnLogin(
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String
    ): BaseRequest<LoginResult>

    /**
     * Attempts a single sign on login with idToken for provider and optional auto create account option.
     */
    fun singleSignOnLogin(
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String,
        autoCreateAccount: Boolean
    ): BaseRequest<LoginResult>

    /**
     * Login of user with stored credentials.
     * Does not validate the token.
     */
    fun autoLogin(): BaseRequest<LoginResult>

    /**
     * Login of user with stored credentials.
     *
     * @param validateToken Set to `true` if you want to make sure that the stored `userToken` is valid.
     */
    fun autoLogin(validateToken: Boolean): BaseRequest<LoginResult>

    /**
     * Returns true if required values for auto login are valid, see also [autoLogin]
     */
    fun canAutoLogin(): BaseRequest<Boolean>

    /**
     * Returns the [Session] object of the current user session.
     */
    fun getActiveSession(): Session?

    /**
     * Deletes session data of current user.
     */
    fun logout(): BaseRequest<LogoutResult>

    /**
     * Get the username of the current active session if available.
     */
    val userName: String?

    /**
     * Web URL to reset user's password.
     *
     * @param showNavigation Display or hide page navigation.
     * @param token The password token.
     */
    fun getResetPasswordUrl(
        showNavigation: Boolean,
        token: String
    ): String

    /**
     * Web URL to reset user's password if the user is lost his password.
     *
     * @param showNavigation Display or hide page navigation.
     */
    fun getLostPasswordUrl(showNavigation: Boolean): String

    /**
     * Web URL to on onboard the user.
     *
     * @param showNavigation Display or hide page navigation.
     * @param userToken The user token.
     */
    fun getOnBoardingUrl(
        showNavigation: Boolean,
        userToken: String
    ): String

    /**
     * Web URL for a user to register.
     *
     * @param showNavigation Display or hide page navigation.
     * @param enableSingleSignOn Enables or disables single sign on.
     * @param nativeSingleSingOnProviders List of enabled providers that will be forwarded as idTokens.
     */
    fun getRegistrationUrl(
        showNavigation: Boolean,
        enableSingleSignOn: Boolean,
        nativeSingleSingOnProviders: Set<SingleSignOnProvider>?
    ): String

    /**
     * Web URL for a direct single sign on action.
     *
     * @param showNavigation Display or hide page navigation.
     * @param singleSignOnProvider Provider for single sign on.
     */
    fun getDirectSingleSignOnUrl(
        showNavigation: Boolean,
        singleSignOnProvider: SingleSignOnProvider
    ): String

    /**
     * Web URL for a direct single sign on action with native SDK.
     *
     * @param showNavigation Display or hide page navigation.
     * @param singleSignOnProvider Provider for single sign on.
     * @param idToken The idToken provided by the third party client.
     */
    fun getNativeSingleSignOnUrl(
        showNavigation: Boolean,
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String
    ): String

    /**
     * Resend the activation email to the user.
     *
     * @param username The username of the user.
     */
    fun resendActivationEmail(username: String): BaseRequest<ResendActivationResult>

    /**
     * Holds only constants shared by implementations; the interface itself declares no state. The
     * tag below is a fixed string, so anything filtering logs for failed token validation on login
     * must match it exactly, and renaming it silently breaks such filters.
     */
    companion object {

        /**
         * Log tag for events logged when token validation failed on user login.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        const val LOG_TAG_TOKEN_VALIDATION_FAILED = "oasdk_token_validation_failed"
    }
}
