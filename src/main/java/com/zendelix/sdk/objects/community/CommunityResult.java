package com.zendelix.sdk.objects.community;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.api.ApiResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a community request that needs a logged in user: either the data of the request or
 * an error telling why there is none.
 * <p>
 * Read from JSON, the data is the "answer" of the API's envelope ({"header":…, "answer":…}); an
 * error envelope has no answer and so gives no data.
 *
 * @param <T> the type of the data
 */
public class CommunityResult<T> implements ApiResponse<T> {

	/**
	 * Why a community request gave no data.
	 */
	public enum Error {
		NOT_LOGGED_IN
	}

	private final T mData;

	private final Error mError;

	public CommunityResult(T data, Error error) {
		mData = data;
		mError = error;
	}

	@JsonCreator
	CommunityResult(@JsonProperty("answer") T data) {
		this(data, null);
	}

	/**
	 * @return the data of the request; null if there is an error or the request failed
	 */
	public T getData() {
		return mData;
	}

	/**
	 * @return the error; null if the request could be made
	 */
	public Error getError() {
		return mError;
	}

	/**
	 * The data as a list with one element, or an empty list without data.
	 */
	@Override
	public List<T> get() {
		List<T> result = new ArrayList<>();
		if (mData != null) {
			result.add(mData);
		}
		return result;
	}

}
