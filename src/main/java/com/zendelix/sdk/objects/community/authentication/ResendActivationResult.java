package com.zendelix.sdk.objects.community.authentication;

/**
 * Result of a resend activation request, created from the {@link AuthenticateResponse}, with some convenience methods.
 * <p>
 * The plain {@link Type} is possibly not suitable for the UI and may not exhaustively represent all possible error conditions.
 */
public class ResendActivationResult {

    public enum Type {
        SUCCESS,
        FAIL
    }

    private final Type mType;
    private final String mMessage;

    private ResendActivationResult(Type type, String message) {
        mType = type;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mType == Type.SUCCESS;
    }

    /**
     * Returns the result type.
     */
    public Type getType() {
        return mType;
    }

    /**
     * Returns a message (possibly from the {@link AuthenticateResponse}) that can be displayed to the user, if any.
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * The response must not be null, since its getters are called without a check.
     */
    public static ResendActivationResult create(AuthenticateResponse response) {
        // Only the exact code "ok_100" counts as success; a null code is checked first to avoid a
        // NullPointerException.
        if (response.getCode() != null &&
            response.getCode().equals("ok_100")) {
            return new ResendActivationResult(Type.SUCCESS, response.getI18nMsg());
        }
        else {
            return new ResendActivationResult(Type.FAIL, response.getI18nMsg());
        }
    }
}
