/*
 * Immutable view of one stored object as its local id, timestamp and JSON, returned by the object
 * store's lookups by local or backend ids, full or snippet.
 */
package com.zendelix.sdk.api.sync.store.objects;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncDatabaseObject {

    private final String mLocalId;
    private final String mTimestamp;
    private final ObjectNode mJson;

    public SyncDatabaseObject(String localId, String timestamp, ObjectNode json) {
        mLocalId = localId;
        mTimestamp = timestamp;
        mJson = json;
    }

    public String getLocalId() {
        return mLocalId;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public ObjectNode getJson() {
        return mJson;
    }

}
