/*
 * Pairs a Jackson ObjectNode with a timestamp string; JsonDiffTool orders such values by comparing
 * these strings with compareTo.
 */
package com.zendelix.sdk.api.sync.diff;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class JsonWithTimestamp {

    private final ObjectNode mJson;
    private final String mTimestamp;

    public JsonWithTimestamp(ObjectNode json, String timestamp) {
        mJson = json;
        mTimestamp = timestamp;
    }

    public ObjectNode getJson() {
        return mJson;
    }

    public String getTimestamp() {
        return mTimestamp;
    }
}
