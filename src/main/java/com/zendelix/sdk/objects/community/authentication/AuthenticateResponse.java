/*
 * Holds an authentication reply, which Jackson fills through the annotated constructor from the
 * JSON keys code, msg, i18nMsg and data. All four fields are final, so the object does not change
 * after it is read. The nested data carries the user details, and get wraps the object itself to
 * meet the ApiResponse list contract.
 */
package com.zendelix.sdk.objects.community.authentication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.api.ApiResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Response to authentication requests.
 */
@SuppressWarnings("WeakerAccess")
public class AuthenticateResponse implements ApiResponse<AuthenticateResponse> {

    private final String mCode;

    private final String mMsg;

    // Can (should) be shown on user notifications
    private final String mI18nMsg;

    /**
     * Null when the reply has no data key, as for any absent key here.
     */
    private final UserData mData;

    @JsonCreator
    public AuthenticateResponse(
        @JsonProperty("code") String code,
        @JsonProperty("msg") String msg,
        @JsonProperty("i18nMsg") String i18nMsg,
        @JsonProperty("data") UserData data) {
        mCode = code;
        mMsg = msg;
        mI18nMsg = i18nMsg;
        mData = data;
    }

    public String getCode() {
        return mCode;
    }

    public String getMsg() {
        return mMsg;
    }

    public String getI18nMsg() {
        return mI18nMsg;
    }

    public UserData getData() {
        return mData;
    }

    /**
     * Returns the response object itself as a list with one element.
     */
    @Override
    public List<AuthenticateResponse> get() {
        // Each call builds a new list, so changing one result does not affect later calls.
        List<AuthenticateResponse> result = new ArrayList<>();
        result.add(this);
        return result;
    }

}
