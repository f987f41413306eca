package com.zendelix.sdk.objects.community.authentication;

/**
 * Result of a logout request, created from the {@link AuthenticateResponse}.
 */
public enum LogoutResult {
    SUCCESS,
    FAIL;

    /**
     * Maps the answer of the logout endpoint: a response with an "ok" code, or with no code at
     * all, is a success; any other code is a failure.
     */
    public static LogoutResult create(AuthenticateResponse response) {
        if (response == null) {
            return FAIL;
        }
        String code = response.getCode();
        return code == null || code.startsWith("ok") ? SUCCESS : FAIL;
    }
}
