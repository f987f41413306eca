package com.zendelix.sdk.api.sync.store.blobs;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;

/**
 * Maps blob data to a parent id from the object store
 */
public interface SyncEngineBlobStore {

    /**
     * A blob is addressed by parent id and key together.
     */
    SyncBlob getBlob(String parentId, String key);

    /**
     * Takes the data as a stream; the store keeps it and exposes it later as a data uri on
     * SyncBlob.
     */
    boolean addBlob(String parentId,
                    String key,
                    ObjectNode metadata,
                    InputStream dataStream,
                    String timestamp);

    boolean deleteBlob(String parentId, String key);

}
