/*
 * Immutable pair of an id and its timestamp, returned in a list by the object store's
 * getLocalSyncIds.
 */
package com.zendelix.sdk.api.sync.store.objects;

public class ResultIdObject {

    private final String mId;
    private final String mTimestamp;

    public ResultIdObject(String id, String timestamp) {
        mId = id;
        mTimestamp = timestamp;
    }

    public String getId() {
        return mId;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

}
