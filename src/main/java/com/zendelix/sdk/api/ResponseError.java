/*
 * Immutable error block of an API response, built by Jackson from the code, msg and msgDetails
 * fields and rendered by toString for logging.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ResponseError {

	// The error code
	private final int mCode;

	private final String mMessage;

	private final String mMessageDetails;

	/**
	 * The code parameter is a primitive int, so JSON without a code yields 0 instead of null.
	 */
	@JsonCreator
	public ResponseError(@JsonProperty("code") int mCode, @JsonProperty("msg") String mMessage,
		@JsonProperty("msgDetails") String messageDetails) {
		this.mCode = mCode;
		this.mMessage = mMessage;
		this.mMessageDetails = messageDetails;
	}

	public int getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getMessageDetails() {
		return mMessageDetails;
	}

	@Override
	public String toString() {
		return "ResponseError{" +
			"mCode=" + mCode +
			", mMessage='" + mMessage + '\'' +
			", mMessageDetails='" + mMessageDetails + '\'' +
			'}';
	}

}
