package com.zendelix.sdk.api.sync.store.queue;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A resource store interface for persisting changed server objects and their
 * local modifications.
 */
public interface SyncEngineQueueStore {

    /**
     * The JSON names "before" and "after" are how tags are written into stored queue entries, so
     * renaming them breaks reading existing data.
     */
    enum Tag {

        @JsonProperty(value = "before")
        BEFORE("before"),

        @JsonProperty(value = "after")
        AFTER("after");


        /**
         * Mirrors the JSON name, for stores that key entries by a plain string.
         */
        public final String mValue;

        Tag(String value) {
            this.mValue = value;
        }

    }

    /**
     * Store all entries in the queue
     *
     * @param queue the entries to persist
     * @return true if the operation was successful, false otherwise
     */
    boolean addObjectsToQueue(List<FifoQueueObject> queue);

    /**
     * Delete the entire queue
     *
     * @return true if the operation was successful, false otherwise
     */
    boolean clearQueue();

    /**
     * Remove the queue entry with the given tag and key.
     *
     * @param key the key of the queue object
     * @param tag the tag of the queue object
     * @return true if the operation was successful, false otherwise
     */
    boolean removeObjectsFromQueue(String key, Tag tag);

    /**
     * Return the entire queue for the tag
     *
     * @param tag the tag for the queue objects
     */
    List<FifoQueueObject> getObjectsFromQueue(Tag tag);

}
