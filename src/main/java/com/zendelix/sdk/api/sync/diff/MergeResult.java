/*
 * Holds the outcome of a diff or merge step: the patch list, the resulting JSON object and the
 * timestamp chosen for it. JsonDiffTool returns one from each merge and each recursive diff.
 */
package com.zendelix.sdk.api.sync.diff;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

public class MergeResult {

    private final List<SyncPatch> mPatches;
    private final ObjectNode mJson;
    private final String mTimestamp;

    public MergeResult(List<SyncPatch> patches, ObjectNode json, String timestamp) {
        mPatches = patches;
        mJson = json;
        mTimestamp = timestamp;
    }

    public List<SyncPatch> getPatches() {
        return mPatches;
    }

    public ObjectNode getJson() {
        return mJson;
    }

    public String getTimestamp() {
        return mTimestamp;
    }
}
