/*
 * Pairs an id with a Jackson ObjectNode; the node is kept by reference, so edits through getJson
 * reach this object.
 */
package com.zendelix.sdk.api.sync.engine;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class MediaResultObject {

	private final String mId;

	private final ObjectNode mJson;

	public MediaResultObject(String id, ObjectNode json) {
		mId = id;
		mJson = json;
	}

	public String getId() {
		return mId;
	}

	public ObjectNode getJson() {
		return mJson;
	}
}
