/*
 * Generic JSON envelope pairing a status header, an optional error and a typed answer; get()
 * passes through the answer's items only on success, otherwise returning null rather than an empty
 * list.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Response<V extends ApiResponse<T>, T> implements ApiResponse<T> {

	private final ResponseHeader mHeader;

	private final ResponseError mError;

	private final V mAnswer;

	@JsonCreator
	public Response(
		@JsonProperty("header") ResponseHeader header,
		@JsonProperty("error") ResponseError error,
		@JsonProperty("answer") V answer
	) {
		mHeader = header;
		mError = error;
		mAnswer = answer;
	}

	public boolean isSuccess() {
		// Success needs a non-null answer and header plus status "ok" in any letter case, so
		// status "OK" with a null answer still fails.
		return mAnswer != null && mHeader != null && "ok".equalsIgnoreCase(mHeader.getStatus());
	}

	@Override
	public String toString() {
		return "Response{" +
			"header=" + mHeader +
			", error=" + mError +
			", answer=" + mAnswer +
			'}';
	}

	@Override
	public List<T> get() {
		return isSuccess() ? mAnswer.get() : null;
	}
}
