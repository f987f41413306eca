/*
 * Wraps one parsed JSON object as an ApiResponse whose get() returns it as a single-element list.
 */
package com.zendelix.sdk.api.util;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ApiResponse;

import java.util.ArrayList;
import java.util.List;

class PlainJsonResponse implements ApiResponse<ObjectNode> {

    private final ObjectNode mNode;

    @JsonCreator
    public PlainJsonResponse(ObjectNode node) {
        mNode = node;
    }

    @Override
    @NonNull
    public List<ObjectNode> get() {
        // A new mutable list is built on each call, so a caller changing it does not affect later
        // calls.
        List<ObjectNode> result = new ArrayList<>();
        result.add(mNode);

        return result;
    }

}
