/*
 * Immutable value holding one blob's parent id, key, metadata, data URI and timestamp; the bytes
 * handed to the blob store as a stream are reached through the data URI, not carried in this
 * object.
 */
package com.zendelix.sdk.api.sync.store.blobs;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Sync blob that references binary data by a data uri
 */
public class SyncBlob {

    private final String mParentId;
    private final String mKey;
    /**
     * Stored and returned by reference, so changes made to the node through getMetadata are seen
     * by every holder of this instance.
     */
    private final ObjectNode mMetadata;
    private final String mDataUri;
    private final String mTimestamp;

    public SyncBlob(String parentId,
                    String key,
                    ObjectNode metadata,
                    String dataUri,
                    String timestamp) {
        mParentId = parentId;
        mKey = key;
        mMetadata = metadata;
        mDataUri = dataUri;
        mTimestamp = timestamp;
    }

    public String getParentId() {
        return mParentId;
    }

    public String getKey() {
        return mKey;
    }

    public ObjectNode getMetadata() {
        return mMetadata;
    }

    public String getDataUri() {
        return mDataUri;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

}
