/*
 * Pairs the id of a deleted object with a parent id; both strings are stored unchecked and may be
 * null.
 */
package com.zendelix.sdk.api.sync.engine;

public class DeleteResultObject {

	private final String mId;
	private final String mParentId;

	public DeleteResultObject(String id, String parentId) {
		mId = id;
		mParentId = parentId;
	}

	public String getId() {
		return mId;
	}

	public String getParentId() {
		return mParentId;
	}

}
