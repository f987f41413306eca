/*
 * Declares the storage contract for image and document media, each identified by a local id and a
 * backend id and tied to a parent object's local id. Media are added from a data stream with JSON
 * and a timestamp, later updated with a new state, and looked up by local id, backend id, type,
 * parent or unsynced status.
 */
package com.zendelix.sdk.api.sync.store.images;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.util.List;

/**
 * Handles image and document data
 */
public interface SyncEngineMediaStore {

    boolean addMedia(SyncMedia.Type type,
                     String backendId,
                     String localId,
                     String objectLocalId,
                     ObjectNode json,
                     InputStream dataStream,
                     String timestamp);

    boolean updateMedia(String localId, String backendId, ObjectNode json, SyncMedia.State state, String timestamp);

    boolean deleteMedia(String localId, String backendId);

    boolean deleteMediaByParentId(String parentId, boolean syncedOnly);

    SyncMedia getMedia(String localId);

    List<String> getMediaLocalIds(SyncMedia.Type syncMediaType, String parentId);

    List<String> getMediaBackendIds(SyncMedia.Type syncMediaType);

    List<SyncMedia> getMediaByBackendId(String backendId);

    List<String> getParentIdsOfUnsyncedMedia();

    List<String> getUnsyncedMediaIds(SyncMedia.Type syncMediaType);

}
