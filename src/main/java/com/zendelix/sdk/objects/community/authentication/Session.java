package com.zendelix.sdk.objects.community.authentication;

import com.zendelix.sdk.utils.TimestampUtils;

import java.util.concurrent.TimeUnit;

/**
 * Represents the login session (logged in or logged out).
 * Session keeps the account information and auth token.
 */
public class Session {

    private final String mUsername;
    private final String mToken;
    private final String mTokenExpiresAt;
    private final String mUserId;
    private final String mAccountId;
    private final String mLogonOrgId;
    private final String mLastLogin;

    /**
     * Create a session instance
     *
     * @param username the username with which this session is related to
     * @param userData the session data from a authentication object (usually from authenticate response)
     */
    public Session(String username, UserData userData) {

        // The UserData must not be null; every field below is read from it.
        mUsername = username;

        mToken = userData.getToken();
        mUserId = userData.getUser();
        mAccountId = userData.getAccount();
        mLogonOrgId = userData.getLogonOrg();

        // "now" - no need to pass to the constructor
        mLastLogin = TimestampUtils.iso8601Timestamp();

        // optional - not all API calls deliver this value
        mTokenExpiresAt = userData.getTokenExpiresAt();
    }

    /**
     * Create a session instance manually
     *
     * @param username    the username with which this session is related to
     * @param userId      the user id, which matches UserData.getUser()
     * @param accountId   the account id, which matches UserData.getAccount()
     * @param logonOrgId  the logon org id, which matches UserData.getLogonOrg()
     * @param lastLogin   the "last login" timestamp in ISO 8601 format
     * @param token       the authorization token for the user
     * @param tokenExpiry the token expiry timestamp in ISO 8601 format
     */
    public Session(String username, String userId, String accountId, String logonOrgId, String lastLogin, String token, String tokenExpiry) {
        mUsername = username;
        mUserId = userId;
        mAccountId = accountId;
        mLogonOrgId = logonOrgId;
        mLastLogin = lastLogin;
        mToken = token;
        mTokenExpiresAt = tokenExpiry;
    }

    /**
     * Returns an authorization token for the currently logged in user.
     */
    public String getToken() {
        return mToken;
    }

    /**
     * Returns a timestamp until when the authorization {@link #getToken()} is valid.
     */
    public String getTokenExpiresAt() {
        return mTokenExpiresAt;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public String getLogonOrgId() {
        return mLogonOrgId;
    }

    public String getLastLogin() {
        return mLastLogin;
    }

    /**
     * Returns whether or not the token for this session is valid.
     */
    public boolean isActive() {

        // Stays 0 when there is no last login, so now minus 0 far exceeds 14 days and the session
        // counts as inactive.
        long lastLoginMillis = 0L;

        long now = System.currentTimeMillis();

        long tokenExpiresAtMillis = 0L;

        // Check whether the token is still valid
        if (mTokenExpiresAt != null) {
            // tokenExpiresAt might not always be set
            tokenExpiresAtMillis = TimestampUtils.millisFromIso8601Timestamp(mTokenExpiresAt);
            // A value of 0 is treated as an unparseable expiry, so the code falls through to the
            // last-login check instead of trusting it.
            if (tokenExpiresAtMillis != 0L && now < tokenExpiresAtMillis) {
                return true;
            }
        }

        // Otherwise check if within two weeks from user login
        if (mLastLogin != null) {
            lastLoginMillis = TimestampUtils.millisFromIso8601Timestamp(mLastLogin);
        }

        // Without a usable future expiry the session is active for 14 days after login,
        // 1,209,600,000 ms. A last login in the future also passes, because the difference is
        // negative.
        return (now - lastLoginMillis) < TimeUnit.DAYS.toMillis(14);
    }
}
