/*
 * Implements the community account module: logging in with a username and password or a single
 * sign-on token, logging out, restoring a stored session, and building portal URLs. Each operation
 * returns a BaseRequest made by composing smaller requests with chain, chainOptional and
 * transform: a local check of the stored session comes first, then network calls, then a block
 * that writes or clears stored state. Session fields live in the shared value store under the
 * companion keys. The password lives separately in the encrypted data store. Both are written by
 * finishLogin/storeSession, read back by restoreSession/loadUsernameAndPassword, and wiped
 * together by finishLogout.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.transform
import com.zendelix.sdk.transformOptional
import com.zendelix.sdk.modules.community.CommunityUserModule
import com.zendelix.sdk.objects.community.authentication.AuthenticateResponse
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.sdk.objects.community.authentication.ResendActivationResult
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.sdk.utils.UriBuilder
import okhttp3.Request
import java.math.BigInteger
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

/**
 * Session state is not held in fields: every call reads it fresh from the value store and the
 * encrypted store, so two instances over the same stores see the same session.
 */
internal class CommunityUserApi(
    oa: OABase,
    configuration: Configuration
) : BaseApi(oa, configuration), CommunityUserModule {

    /**
     * Returns the stored session for whichever user name is saved, and only if that session
     * reports itself as active; otherwise null.
     */
    override fun getActiveSession(): Session? {
        return getActiveSession(null)
    }

    /**
     * Can be non-null without any session, because both prepareLogin overloads write this key
     * before any login happens.
     */
    override val userName: String?
        get() = getValue(KEY_USER_NAME)

    /**
     * The getter builds a new DONT_CACHE options object on every access. Every authentication,
     * logout and resend request below passes it, so none of those responses are served from cache.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .policy(CachingOptions.Policy.DONT_CACHE)
            .build()

    override fun canAutoLogin(): BaseRequest<Boolean> {
        // Resolves to true as soon as an active stored session exists. Otherwise the answer
        // depends only on whether loadUsernameAndPassword yields credentials; no login is
        // attempted.
        return chain(sessionLogin()) { result ->
            if (result.isSuccess) {
                RequestFactory.createResultRequest(true)
            } else {
                transformOptional(loadUsernameAndPassword()) { it != null }
            }
        }
    }

    override fun autoLogin(): BaseRequest<LoginResult> {
        return autoLogin(false)
    }

    /**
     * With an active stored session, returns it as is, or revalidates its token with the server
     * when validateToken is true. Without one, it falls back to a full login using the stored
     * credentials. If credentials are missing, blank or older than 180 days, it resolves to a
     * failed LoginResult.
     */
    override fun autoLogin(validateToken: Boolean): BaseRequest<LoginResult> {
        return chain(sessionLogin()) { result ->
            val session = result.session
            if (result.isSuccess && session != null) {
                if (validateToken) {
                    validateActiveSession(session)
                } else {
                    RequestFactory.createResultRequest(result)
                }
            } else {
                chainOptional(loadUsernameAndPassword()) { pair ->
                    if (pair != null) {
                        login(pair.first, pair.second)
                    } else {
                        RequestFactory.createResultRequest(LoginResult.fail())
                    }
                }
            }
        }
    }

    /**
     * Only the user name and password are stored. A later autoLogin or canAutoLogin picks them up
     * through loadUsernameAndPassword.
     */
    override fun prepareLogin(username: String, password: String) {
        setValue(KEY_USER_NAME, username)
        storePassword(password)
    }

    override fun prepareLogin(username: String) {
        setValue(KEY_USER_NAME, username)
    }

    /**
     * Adopts a session obtained elsewhere as if it came from a successful login.
     */
    override fun prepareLogin(session: Session, autoLogin: Boolean): BaseRequest<LoginResult> {
        if (session == null) {
            return RequestFactory.createResultRequest(LoginResult.fail())
        }
        val result = LoginResult.success(session)
        // Passing a null password stores the session fields and clears the cache, but leaves any
        // previously stored password in place.
        val request = finishLogin(result, session.username, null)
        if (!autoLogin) {
            return request
        }
        // autoLogin(true) then finds the session just stored and checks its token with the server,
        // so an adopted session with a rejected token can still end in failure.
        return chainOptional(request) { loginResult ->
            if (loginResult != null && loginResult.isSuccess) {
                autoLogin(true)
            } else {
                RequestFactory.createResultRequest(LoginResult.fail())
            }
        }
    }

    /**
     * A stored active session for the same user name is reused without any network call. A
     * different user's session is logged out before the web login runs, so the stores never mix
     * two users' values. The web login request is built before the session check and handed back
     * as the next step in both branches.
     */
    override fun login(username: String, password: String): BaseRequest<LoginResult> {
        // Step 0: Check for an active session that matches the given username
        return chain(sessionLogin(username)) { result ->
            if (result.isSuccess) {
                // Step 1: A valid session exists with the given username, so just return that one without any logout
                RequestFactory.createResultRequest(result)
            } else {
                // Step 2: Try to log in with the given username and password
                val webLoginRequest = chain(webLogin(username, password)) { loginResult ->
                    finishLogin(loginResult, username, password)
                }
                // Step 3: Check if there is a session at all
                chain(sessionLogin()) { otherSessionResult ->
                    if (otherSessionResult.isSuccess) {
                        // Step 4: A session exists, so log out first before calling login()
                        chain(logout()) { webLoginRequest }
                    } else {
                        // Step 5: Attempt to login anyway
                        webLoginRequest
                    }
                }
            }
        }
    }

    /**
     * The server logout is only sent when an active session exists. A null server result counts as
     * success. finishLogout runs in both branches, so local state is wiped whatever the server
     * answers.
     */
    override fun logout(): BaseRequest<LogoutResult> {
        return chain(sessionLogin()) { result ->
            if (result.isSuccess) {
                chainOptional(webLogout()) { logoutResult ->
                    finishLogout(logoutResult ?: LogoutResult.SUCCESS)
                }
            } else {
                // No active session, so just return success
                finishLogout(LogoutResult.SUCCESS)
            }
        }
    }

    override fun singleSignOnLogin(singleSignOnProvider: SingleSignOnProvider, idToken: String): BaseRequest<LoginResult> {
        return singleSignOnLogin(singleSignOnProvider, idToken, autoCreateAccount = true)
    }

    /**
     * Unlike login, this always logs out any existing session first, even one for the same user,
     * because the user name is only known from the server response.
     */
    override fun singleSignOnLogin(singleSignOnProvider: SingleSignOnProvider, idToken: String, autoCreateAccount: Boolean): BaseRequest<LoginResult> {
        // The user name stored with the session is taken from the returned session. finishLogin
        // gets no password, so single sign-on never stores one.
        val loginRequest = chain(singleSignOnWebLogin(singleSignOnProvider, idToken, autoCreateAccount)) { result ->
            finishLogin(result, result.session?.username, null)
        }
        // Step 1: Check if there is a session at all
        return chain(sessionLogin()) { otherSessionResult ->
            if (otherSessionResult.isSuccess) {
                // Step 2: A session exists, so log out first
                chain(logout()) { loginRequest }
            } else {
                // Step 3: Attempt to login anyway
                loginRequest
            }
        }
    }

    // Internal

    private fun validateActiveSession(session: Session): BaseRequest<LoginResult> {
        // Used by autoLogin(true) to confirm a stored session's token with the server before
        // handing it back.
        val username = session.username
        val token = session.token
        // A network error is passed through unchanged, so an unreachable server does not end an
        // otherwise valid stored session.
        return chain(validateToken(username, token)) { result ->
            if (result.isSuccess || result.type == LoginResult.Type.NETWORK_ERROR) {
                RequestFactory.createResultRequest(result)
            } else {
                // The suffix only feeds the log message. For example, a token whose stored expiry
                // lies in the future but is still rejected logs the result type name followed by
                // "_token_not_expired". A parsed value of 0 is read as the expiry being absent.
                val millis = TimestampUtils.millisFromIso8601Timestamp(session.tokenExpiresAt)
                val expireType = when {
                    millis == 0L -> "_missing_tokenExpiresAt"
                    System.currentTimeMillis() < millis -> "_token_not_expired"
                    else -> "_token_expired"
                }
                configuration.logger.e("oasdk_token_validation_failed", result.type.name + expireType)

                // A fresh login with stored credentials is only tried when they belong to the same
                // user as the rejected session. Otherwise the failed validation result is returned
                // as is.
                chainOptional(loadUsernameAndPassword()) { pair ->
                    if (pair != null && session.username != null && session.username == pair.first && pair.second != null) {
                        chainOptional(logout()) {
                            login(pair.first, pair.second)
                        }
                    } else {
                        RequestFactory.createResultRequest(result)
                    }
                }
            }
        }
    }

    /**
     * Sends the token to the validation endpoint and maps the response through
     * handleSessionUpdate, so a successful check also refreshes the stored session fields.
     */
    private fun validateToken(username: String, token: String): BaseRequest<LoginResult> {
        val baseRequest = RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createValidateTokenRequest(token),
                object : TypeReference<Response<AuthenticateResponse, AuthenticateResponse>>() {},
                defaultCachingOptions
            )
        )
        return handleSessionUpdate(username, baseRequest)
    }

    /**
     * Not private, so other callers can feed any AuthenticateResponse request through the same
     * mapping. A successful result overwrites the stored session; a failed one leaves stored state
     * untouched.
     */
    fun handleSessionUpdate(
        username: String?,
        authenticateResponseRequest: BaseRequest<AuthenticateResponse>
    ): BaseRequest<LoginResult> {
        return chainOptional(authenticateResponseRequest) { response ->
            createBlockRequest {
                val result = LoginResult.create(response, username)
                if (result.isSuccess) {
                    // A null password leaves the encrypted password store as it was.
                    storeSession(result.session, null)
                }
                result
            }
        }
    }

    /**
     * A null username accepts the stored session of any user; a non-null one must match the stored
     * user name exactly.
     */
    private fun getActiveSession(username: String?): Session? {
        val session = restoreSession(username)
        return if (session?.isActive == true) session else null
    }

    /**
     * The returned request reports the given result after it has removed every stored value and
     * the password, so a later restoreSession finds nothing.
     */
    private fun finishLogout(logoutResult: LogoutResult): BaseRequest<LogoutResult> {
        return createBlockRequest {
            // Clear all stored session values
            clearValues()
            // Without this, loadUsernameAndPassword could still hand the old credentials to
            // autoLogin after a logout.
            clearPassword()
            logoutResult
        }
    }

    /**
     * Turns a raw login result into the final one and updates stored state as a side effect. On
     * success the session and any password are stored and the cache is cleared. On a network error
     * a stored session for the user is returned as a success if its last login is within 180 days.
     * For an account that is not yet activated, the credentials are kept.
     */
    internal fun finishLogin(loginResult: LoginResult, username: String?, password: String?): BaseRequest<LoginResult> {
        return createBlockRequest {
            var tempResult = loginResult
            if (tempResult.isSuccess) {
                // Stored before the cache is cleared, so cached data from another user cannot
                // outlive the switch.
                storeSession(tempResult.session, password)
                // Make sure we get a clean cache after logging in
                oa.clearCache()
            } else if (tempResult.type == LoginResult.Type.NETWORK_ERROR) {
                // Restore and return this expired session as if we were logged in without any interruption
                val expiredSession = restoreSession(username)
                // A session with no stored last login fails this check, because a null timestamp
                // counts as time zero and so lies far outside the 180-day window.
                if (expiredSession != null && isValidLoginInterval(expiredSession.lastLogin)) {
                    tempResult = LoginResult.success(expiredSession)
                }
            } else if (tempResult.type == LoginResult.Type.NOT_ACTIVATED && username != null && password != null) {
                // Keep the credentials of the not yet activated account
                prepareLogin(username, password)
            }
            tempResult
        }
    }

    /**
     * Resolves to null when the name or password is missing or blank, or when the last login is
     * older than 180 days.
     */
    internal fun loadUsernameAndPassword(): BaseRequest<Pair<String, String>?> {
        return createBlockRequest {
            val username = getValue(KEY_USER_NAME)
            val password = loadPassword()
            val lastLogin = getValue(KEY_LAST_LOGIN)
            // An unusable password (null, for instance when no encrypted store is available)
            // disables credential-based login entirely.
            if (username.isNullOrBlank() || password.isNullOrBlank()) {
                null
            } else {
                // A missing last login counts as valid here, unlike in isValidLoginInterval. This
                // lets credentials stored by prepareLogin before any login be used.
                if (lastLogin == null || isValidLoginInterval(lastLogin)) {
                    Pair(username, password)
                } else {
                    null
                }
            }
        }
    }

    // Internal network requests

    private fun sessionLogin(username: String? = null): BaseRequest<LoginResult> {
        // Local only: wraps the stored active session in a success result, or returns a plain
        // failure, without any network call.
        return createBlockRequest {
            val activeSession = getActiveSession(username)
            if (activeSession != null) LoginResult.success(activeSession) else LoginResult.fail()
        }
    }

    /**
     * The user name passed in, not one from the response, goes into LoginResult.create.
     * transformOptional also lets a null response reach the mapping.
     */
    private fun webLogin(username: String, password: String): BaseRequest<LoginResult> {
        return transformOptional(
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createLoginRequest(username, password),
                    object : TypeReference<Response<AuthenticateResponse, AuthenticateResponse>>() {},
                    defaultCachingOptions
                )
            )
        ) { response -> LoginResult.create(response, username) }
    }

    /**
     * Uses transform rather than transformOptional, unlike the login mappers.
     */
    private fun webLogout(): BaseRequest<LogoutResult> {
        return transform(
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createLogoutRequest(),
                    object : TypeReference<Response<AuthenticateResponse, AuthenticateResponse>>() {},
                    defaultCachingOptions
                )
            )
        ) { response -> LogoutResult.create(response) }
    }

    private fun singleSignOnWebLogin(
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String,
        autoCreateAccount: Boolean
    ): BaseRequest<LoginResult> {
        return transformOptional(
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createSingleSignOnLoginRequest(singleSignOnProvider, idToken, autoCreateAccount),
                    object : TypeReference<Response<AuthenticateResponse, AuthenticateResponse>>() {},
                    defaultCachingOptions
                )
            )
        ) { response ->
            val user = response?.data?.user
            // When the response carries no user, "-" is passed to LoginResult.create as the user
            // name.
            LoginResult.create(response, user ?: "-")
        }
    }

    /**
     * The body carries the credentials plus the process-wide secret from generateCommunitySecret,
     * posted to community/login.
     */
    private fun createLoginRequest(username: String, password: String): Request {
        val objectNode = ObjectMappers.getSharedMapper().createObjectNode()
        objectNode.put("username", username)
            .put("password", password)
            .put("secret", generateCommunitySecret())
        val uriBuilder = getLoginUriBuilder()
        return createHttpPost(uriBuilder, objectNode)
    }

    /**
     * Requests to the single sign on login endpoint.
     *
     * @param singleSignOnProvider
     * @param idToken    In case of Apple and Google this is the id token,
     *                   in case of Facebook it is sent as 'accessToken'.
     * @param autoCreateAccount if the user should be auto-created in case of the social login isn't known yet.
     */
    private fun createSingleSignOnLoginRequest(
        singleSignOnProvider: SingleSignOnProvider,
        idToken: String,
        autoCreateAccount: Boolean
    ): Request {
        val objectNode = ObjectMappers.getSharedMapper().createObjectNode()
        // Apple and Google send the token as idToken and Facebook as accessToken. Any other
        // provider gets a body with only the secret, but the request is still sent.
        when (singleSignOnProvider) {
            SingleSignOnProvider.APPLE, SingleSignOnProvider.GOOGLE -> objectNode.put("idToken", idToken)
            SingleSignOnProvider.FACEBOOK -> objectNode.put("accessToken", idToken)
            else -> {
                /* NOP */
            }
        }
        objectNode.put("secret", generateCommunitySecret())
        // Produces a path of the form community/<provider raw value>/login, with autoCreateAccount
        // as a query flag of true or false.
        val uriBuilder = getBaseUriBuilder()
            .appendPath("community")
            .appendPath(singleSignOnProvider.mRawValue).appendPath("login")
            .appendQueryParameter("autoCreateAccount", autoCreateAccount.toString())

        return createHttpPost(uriBuilder, objectNode)
    }

    private fun createLogoutRequest(): Request {
        val objectNode = ObjectMappers.getSharedMapper().createObjectNode()
        // Without an active session, or with a session whose token is null, the body is an empty
        // JSON object.
        getActiveSession()?.also { activeSession ->
            activeSession.token?.also { token ->
                objectNode.put("token", token)
            }
        }
        val uriBuilder = getLogoutUriBuilder()
        return createHttpPost(uriBuilder, objectNode)
    }

    private fun createValidateTokenRequest(token: String): Request {
        // Unlike the other requests, the token travels in headers built by
        // RequestFactory.createHeaders and the request is a GET.
        val uriBuilder = getBaseUriBuilder(false)
            .appendPath("token").appendPath("validation")
        return createHttpGet(
            uriBuilder, RequestFactory.createHeaders(token)
        )
    }

    // Helpers

    private fun isValidLoginInterval(lastLogin: String?): Boolean {
        // A null timestamp becomes 0. Then current time minus 0 is far more than 180 days, so the
        // check fails.
        val lastLoginMillis = if (lastLogin != null) {
            TimestampUtils.millisFromIso8601Timestamp(lastLogin)
        } else {
            0L
        }
        // Example: a last login 179 days ago passes, one 181 days ago does not.
        return System.currentTimeMillis() - lastLoginMillis < TimeUnit.DAYS.toMillis(180)
    }

    /**
     * Rebuilds a Session only from stored values; nothing comes from the network.
     */
    private fun restoreSession(username: String?): Session? {
        val currentUserName = getValue(KEY_USER_NAME)
        // A null username matches whatever user is stored. A non-null one must equal the stored
        // name exactly, or null is returned.
        if (currentUserName != null && (username == null || username == currentUserName)) {
            val userId = getValue(KEY_USER_ID)
            val accountId = getValue(KEY_ACCOUNT_ID)
            val logonOrgId = getValue(KEY_LOGON_ORG_ID)
            val lastLogin = getValue(KEY_LAST_LOGIN)
            val token = getValue(KEY_TOKEN)
            val tokenExpiresAt = getValue(KEY_TOKEN_EXPIRES_AT)
            // lastLogin and tokenExpiresAt may be absent; the four checked values must be
            // non-blank.
            if (!userId.isNullOrBlank() && !accountId.isNullOrBlank() && !logonOrgId.isNullOrBlank() && !token.isNullOrBlank()) {
                return Session(
                    currentUserName,
                    userId,
                    accountId,
                    logonOrgId,
                    lastLogin,
                    token,
                    tokenExpiresAt
                )
            }
        }
        return null
    }

    /**
     * Stores the given session to the store.
     *
     * @param session    The session to store.
     * @param password   [optional] The password to store.
     */
    private fun storeSession(session: Session?, password: String?) {
        // A null session changes nothing, so failed results that carry no session never erase
        // stored values.
        session ?: return
        // All seven session fields are written in one setValues call, so a newer login replaces
        // every field of the previous one, including with nulls.
        val valuesMap = hashMapOf(
            KEY_USER_NAME to session.username,
            KEY_USER_ID to session.userId,
            KEY_ACCOUNT_ID to session.accountId,
            KEY_LOGON_ORG_ID to session.logonOrgId,
            KEY_LAST_LOGIN to session.lastLogin,
            KEY_TOKEN_EXPIRES_AT to session.tokenExpiresAt,
            KEY_TOKEN to session.token,
        )
        setValues(valuesMap)
        // A null password leaves the stored one alone; storePassword(null) would clear it.
        if (password != null) {
            storePassword(password)
        }
    }

    private fun getLoginUriBuilder(): UriBuilder {
        return getBaseUriBuilder().appendPath("community").appendPath("login")
    }

    private fun getLogoutUriBuilder(): UriBuilder {
        return getBaseUriBuilder().appendPath("community").appendPath("logout")
    }

    /* Resend activation email */

    override fun resendActivationEmail(username: String): BaseRequest<ResendActivationResult> {
        // The raw response is mapped through ResendActivationResult.create. No stored state is
        // read or changed.
        return transform(
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    createResendActivationEmailRequest(username),
                    object : TypeReference<Response<AuthenticateResponse, AuthenticateResponse>>() {},
                    defaultCachingOptions
                )
            )
        ) { response -> ResendActivationResult.create(response) }
    }

    /**
     * Only the user name is posted; unlike the login bodies, no secret is added.
     */
    private fun createResendActivationEmailRequest(userName: String): Request {
        val objectNode = ObjectMappers.getSharedMapper().createObjectNode()
        objectNode.put("username", userName)
        val builder = getBaseUriBuilder()
            .appendPath("community")
            .appendPath("resendactivationemail")
        return createHttpPost(builder, objectNode)
    }

    // Password storage

    private fun storePassword(password: String?) {
        // A null password clears the stored one, so after a call both values are consistent.
        if (password == null) {
            clearPassword()
            return
        }
        // Store the password in the encrypted store
        val encryptedDataStore = getEncryptedDataStore()
        // If no encrypted store is available, nothing is stored and loadPassword later returns
        // null.
        encryptedDataStore?.setValue(javaClass.name, KEY_PASSWORD, password)
    }

    /**
     * The class name serves as the namespace, so the entry is found only while the class keeps its
     * name.
     */
    private fun loadPassword(): String? {
        val encryptedDataStore = getEncryptedDataStore()
        return encryptedDataStore?.getValue(javaClass.name, KEY_PASSWORD)
    }

    /**
     * Writes null under the same namespace and key rather than deleting the entry.
     */
    private fun clearPassword() {
        val encryptedDataStore = getEncryptedDataStore()
        encryptedDataStore?.setValue(javaClass.name, KEY_PASSWORD, null)
    }

    // Portal urls

    override fun getRegistrationUrl(
        showNavigation: Boolean,
        enableSingleSignOn: Boolean,
        nativeSingleSingOnProviders: Set<SingleSignOnProvider>?
    ): String {
        // signOnNative lists the given providers in the set's iteration order. signOnSort always
        // lists all three known providers in a fixed order, whatever subset was passed.
        val builder = getBasePortalUriBuilder()
            .appendPath("community")
            .appendPath("register.html")
            .appendQueryParameter("navigation", showNavigation.toString())
            .appendQueryParameter("enableSso", enableSingleSignOn.toString())
        // The native SSO parameters are appended only when native providers are given.
        if (!nativeSingleSingOnProviders.isNullOrEmpty()) {
            // Order in which the providers are listed
            val ssoProviderSort = listOf(
                SingleSignOnProvider.GOOGLE,
                SingleSignOnProvider.FACEBOOK,
                SingleSignOnProvider.APPLE
            )
            // An empty or null provider set leaves out both parameters, leaving only navigation
            // and enableSso.
            builder.appendQueryParameter("signOnNative", nativeSingleSingOnProviders.joinToString(",") { it.mRawValue })
                .appendQueryParameter("signOnSort", ssoProviderSort.joinToString(",") { it.mRawValue })
        }
        return builder.build().toString()
    }

    /**
     * Always turns single sign-on on and names the provider the page should submit to directly.
     */
    override fun getDirectSingleSignOnUrl(showNavigation: Boolean, singleSignOnProvider: SingleSignOnProvider): String {
        return getBasePortalUriBuilder()
            .appendPath("community")
            .appendPath("register.html")
            .appendQueryParameter("navigation", showNavigation.toString())
            .appendQueryParameter("enableSso", true.toString())
            .appendQueryParameter("signOnSubmit", singleSignOnProvider.mRawValue)
            .build().toString()
    }

    /**
     * The language parameter is derived from the configured locale through
     * BaseApi.getLanguageFromLocale.
     */
    override fun getNativeSingleSignOnUrl(showNavigation: Boolean, singleSignOnProvider: SingleSignOnProvider, idToken: String): String {
        return getBasePortalUriBuilder()
            .appendPath("community.sso.tokenLogin.ctrl")
            .appendQueryParameter("navigation", showNavigation.toString())
            .appendQueryParameter("ssoProvider", singleSignOnProvider.mRawValue)
            .appendQueryParameter("idToken", idToken)
            .appendQueryParameter("lang", BaseApi.getLanguageFromLocale(configuration.locale))
            .build().toString()
    }

    /**
     * The given user token is placed as plain text in the query.
     */
    override fun getOnBoardingUrl(showNavigation: Boolean, userToken: String): String {
        return getBasePortalUriBuilder()
            .appendPath("mypage")
            .appendPath("onboarding.html")
            .appendQueryParameter("navigation", showNavigation.toString())
            .appendQueryParameter("token", userToken)
            .build().toString()
    }

    /**
     * Only the navigation flag varies; no user data goes into this URL.
     */
    override fun getLostPasswordUrl(showNavigation: Boolean): String {
        return getBasePortalUriBuilder()
            .appendPath("community")
            .appendPath("lostpassword.html")
            .appendQueryParameter("navigation", showNavigation.toString())
            .build().toString()
    }

    /**
     * isWebview is always true in this URL.
     */
    override fun getResetPasswordUrl(showNavigation: Boolean, token: String): String {
        return getBasePortalUriBuilder()
            .appendPath("community.forgottenPasswordAction.ctrl")
            .appendQueryParameter("navigation", showNavigation.toString())
            .appendQueryParameter("token", token)
            .appendQueryParameter("isWebview", true.toString())
            .build().toString()
    }

    /**
     * Keys for the plain value store and the encrypted password store. Renaming one leaves values
     * saved under the old name unreadable to restoreSession and loadPassword.
     */
    companion object {
        // Value store keys
        private const val KEY_USER_NAME = "user_name"
        /**
         * Every key here is written by storeSession and read back by restoreSession.
         */
        private const val KEY_USER_ID = "user_id"
        private const val KEY_ACCOUNT_ID = "account_id"
        private const val KEY_LOGON_ORG_ID = "logon_org_id"
        private const val KEY_LAST_LOGIN = "last_login"
        private const val KEY_TOKEN_EXPIRES_AT = "token_expires_at"
        private const val KEY_TOKEN = "user_token"

        /**
         * Used only with the encrypted store, under the class-name namespace.
         */
        private const val KEY_PASSWORD = "user_password"

        /**
         * Held in the companion, so the one generated value is shared by every instance for the
         * life of the process.
         */
        private var secret: String? = null
        private fun generateCommunitySecret(): String? {
            // The random number has up to 130 bits, which can give up to 26 base-32 digits. A
            // small random value gives fewer digits, which is why the padding precedes taking the
            // first 8 characters.
            if (secret == null) {
                // Padded so that at least 8 characters are available
                secret = (BigInteger(130, SecureRandom()).toString(32) + "mybuffer").substring(0, 8)
            }
            return secret
        }
    }
}
