/*
 * Carries the identifiers and token from an authentication reply, which Jackson fills through the
 * annotated constructor from the JSON keys user, logonOrg, account, token and tokenExpiresAt. The
 * getters return these values unchanged, and isValid reports whether the four required ones are
 * present.
 */
package com.zendelix.sdk.objects.community.authentication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.Validatable;

/**
 * Response data from authentication requests.
 */
public class UserData implements Validatable {

    private final String mUser;

    private final String mLogonOrg;

    private final String mAccount;

    private final String mToken;

    /**
     * May be null, since isValid does not check it.
     */
    private final String mTokenExpiresAt;

    @JsonCreator
    public UserData(
        @JsonProperty("user") String user,
        @JsonProperty("logonOrg") String logonOrg,
        @JsonProperty("account") String account,
        @JsonProperty("token") String token,
        @JsonProperty("tokenExpiresAt") String tokenExpiresAt) {
        mUser = user;
        mLogonOrg = logonOrg;
        mAccount = account;
        mToken = token;
        mTokenExpiresAt = tokenExpiresAt;
    }

    public String getUser() {
        return mUser;
    }

    public String getAccount() {
        return mAccount;
    }

    public String getLogonOrg() {
        return mLogonOrg;
    }

    public String getToken() {
        return mToken;
    }

    public String getTokenExpiresAt() {
        return mTokenExpiresAt;
    }

    @Override
    public boolean isValid() {
        // Requires user, account, logonOrg and token to be non-null and non-empty; for example, an
        // empty token string makes this false even when the other three are set.
        return mUser != null && !mUser.isEmpty()
            && mAccount != null && !mAccount.isEmpty()
            && mLogonOrg != null && !mLogonOrg.isEmpty()
            && mToken != null && !mToken.isEmpty();
    }
}
