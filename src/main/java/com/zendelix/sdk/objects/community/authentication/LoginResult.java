package com.zendelix.sdk.objects.community.authentication;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Created as a result of the {@link Session} from the {@link AuthenticateResponse}, with some convenience methods.
 * <p>
 * The plain {@link Type} is possibly not suitable for the UI and may not exhaustively represent all possible error conditions.
 */
public class LoginResult {

    /**
     * A status identifier.
     */
    public enum Type {
        SUCCESS,
        FAIL,
        INVALID_TOKEN,
        WRONG_PASSWORD,
        WRONG_USERNAME,
        NOT_ACTIVATED,
        NETWORK_ERROR,
        ACCOUNT_NOT_CREATED
    }

    private final Type mType;
    private final String mMessage;
    private final Session mSession;

    private LoginResult(Type type, String message) {
        mType = type;
        mMessage = message;
        mSession = null;
    }

    private LoginResult(Type type, Session session) {
        mType = type;
        mMessage = null;
        mSession = session;
    }

    /**
     * Returns the result type.
     */
    public Type getType() {
        return mType;
    }

    /**
     * Returns the new {@link Session} if the type is {@code Type.SUCCESS}.
     */
    public Session getSession() {
        return mSession;
    }

    /**
     * Returns a message (possibly from the {@link AuthenticateResponse}) that can be displayed to the user, if any.
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Returns {@code true} if the {@link #getType()} returns {@code Type.SUCCESS}.
     */
    @JsonIgnore
    public boolean isSuccess() {
        return getType() == Type.SUCCESS;
    }

    /**
     * Convenience method to immediately create a {@link LoginResult} from a {@link AuthenticateResponse} and a username.
     * <p>
     * Depending on the response code map to a suitable type.
     *
     * @param response the response from the login endpoint
     * @param username the username that was used during login
     * @return a new {@link LoginResult}
     */
    public static LoginResult create(AuthenticateResponse response, String username) {
        // A null response means no answer was parsed, so it is reported as a network error with no
        // message.
        if (response == null) {
            // The cast picks the message constructor, because a bare null would match both private
            // constructors.
            return new LoginResult(Type.NETWORK_ERROR, (String) null);
        }
        else if (response.getData() != null) {
            // Data takes priority over the code, so a response carrying both is always a success.
            return new LoginResult(Type.SUCCESS, new Session(username, response.getData()));
        }
        else if (response.getCode() != null) {
            // Not-Ok-Responses with codes
            switch (response.getCode()) {
                // Each known deny code maps to one type; codes 207 and 217 both mean the account
                // is not activated.
                case "deny_220":
                    return new LoginResult(Type.INVALID_TOKEN, response.getI18nMsg());

                case "deny_207":
                case "deny_217":
                    return new LoginResult(Type.NOT_ACTIVATED, response.getI18nMsg());

                case "deny_213":
                    return new LoginResult(Type.WRONG_USERNAME, response.getI18nMsg());

                case "deny_201":
                    return new LoginResult(Type.WRONG_PASSWORD, response.getI18nMsg());

                case "deny_222":
                    return new LoginResult(Type.ACCOUNT_NOT_CREATED, response.getI18nMsg());

                // Unknown codes fall back to FAIL but still pass the server's localized message
                // through.
                default:
                    return new LoginResult(Type.FAIL, response.getI18nMsg());
            }
        }

        // Reached when there is neither data nor a code; the message may be null.
        return new LoginResult(Type.FAIL, response.getI18nMsg());
    }

    /**
     * Convenience method to create a {@code Type.SUCCESS} result.
     *
     * @param session the new session
     * @return a new {@link LoginResult} with {@code Type.SUCCESS}
     */
    public static LoginResult success(Session session) {
        return new LoginResult(Type.SUCCESS, session);
    }

    /**
     * Convenience method to create a {@code Type.FAIL} result.
     *
     * @return a new {@link LoginResult} with {@code Type.FAIL}
     */
    public static LoginResult fail() {
        // Resolves to fail(String) because a null literal only matches the String overload here.
        return fail(null);
    }

    /**
     * Convenience method to create a {@code Type.FAIL} result.
     *
     * @param message a message that can be shown to the user
     * @return a new {@link LoginResult} with {@code Type.FAIL}
     */
    public static LoginResult fail(String message) {
        return new LoginResult(Type.FAIL, message);
    }
}
