/*
 * Wraps a value of type T with a SyncError so one return carries data, an error or both; neither
 * is required to be non-null.
 */
package com.zendelix.sdk.api.sync.engine;

public class SyncData<T> {

	private final T mData;
	private final SyncError mError;

	public SyncData(T data, SyncError error) {
		mData = data;
		mError = error;
	}

	public T getData() {
		return mData;
	}

	public SyncError getError() {
		return mError;
	}

	public static <T> SyncData<T> create(T data, SyncError error) {
		return new SyncData<>(data, error);
	}
}
