/*
 * Holds one change record: a PatchOp, a path as a list of strings, a JSON value and a timestamp
 * string, stored as passed with no checks.
 */
package com.zendelix.sdk.api.sync.diff;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public class SyncPatch {

	public enum PatchOp {
		SET, DELETE, ADD, REMOVE
	}

	private final PatchOp mPatchOp;
	/**
	 * Kept by reference, so edits to the caller's list show through getPath.
	 */
	private final List<String> mPath;
	private JsonNode mValue;
	private final String mTimestamp;

	public SyncPatch(PatchOp patchOp, List<String> path, JsonNode value, String timestamp) {
		mPatchOp = patchOp;
		mPath = path;
		mValue = value;
		mTimestamp = timestamp;
	}

	public PatchOp getPatchOp() {
		return mPatchOp;
	}

	public List<String> getPath() {
		return mPath;
	}

	public JsonNode getValue() {
		return mValue;
	}

	public String getTimestamp() {
		return mTimestamp;
	}
}
