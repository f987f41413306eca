/*
 * Holds one queued entry (a key, a before-or-after tag and a JSON payload) as an immutable value
 * that Jackson builds through the annotated constructor and writes back through the getters.
 */
package com.zendelix.sdk.api.sync.store.queue;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;

public class FifoQueueObject {

    private final String mKey;
    private final SyncEngineQueueStore.Tag mTag;
    private final ObjectNode mJson;

    @JsonCreator
    public FifoQueueObject(@JsonProperty(value = "key") String key,
                           @JsonProperty(value = "tag") SyncEngineQueueStore.Tag tag,
                           @JsonProperty(value = "json") ObjectNode json) {
        mKey = key;
        mTag = tag;
        mJson = json;
    }

    public String getKey() {
        return mKey;
    }

    public SyncEngineQueueStore.Tag getTag() {
        return mTag;
    }

    /**
     * NON_EMPTY leaves the json property out of serialized output when the payload is null or an
     * object with no fields.
     */
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public ObjectNode getJson() {
        return mJson;
    }

    @Override
    public String toString() {
        // Renders the entry as JSON with the shared mapper; if serialization fails, the stack
        // trace is printed and the default identity string with a marker suffix is returned.
        try {
            return ObjectMappers.getSharedMapper()
                                .writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return super.toString() + "- (toString() failed)";
    }
}
