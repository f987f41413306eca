package com.zendelix.sdk.objects.community;

/**
 * The result of a community request that needs a logged in user: either the data of the request or
 * an error telling why there is none.
 *
 * @param <T> the type of the data
 */
public class CommunityResult<T> {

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

}
