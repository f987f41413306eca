/*
 * Jackson-bound header carrying only the status string, which Response.isSuccess compares against
 * "ok" ignoring case.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ResponseHeader {

	private final String mStatus;

	@JsonCreator
	public ResponseHeader(@JsonProperty("status") String mStatus) {
		this.mStatus = mStatus;
	}

	/**
	 * Null when the JSON omits the status field.
	 */
	public String getStatus() {
		return mStatus;
	}

	@Override
	public String toString() {
		return "ResponseHeader{" +
			"mStatus='" + mStatus + '\'' +
			'}';
	}


}
