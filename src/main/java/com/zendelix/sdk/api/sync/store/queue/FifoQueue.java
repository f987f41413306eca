package com.zendelix.sdk.api.sync.store.queue;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The whole queue as it is stored: its entries in the order they were added.
 */
public class FifoQueue {

    private final List<FifoQueueObject> mObjects;

    @JsonCreator
    public FifoQueue(@JsonProperty(value = "objects") List<FifoQueueObject> objects) {
        mObjects = objects != null ? objects : new ArrayList<>();
    }

    public List<FifoQueueObject> getObjects() {
        return mObjects;
    }
}
