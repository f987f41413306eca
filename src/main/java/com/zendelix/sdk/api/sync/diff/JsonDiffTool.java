package com.zendelix.sdk.api.sync.diff;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Tool for calculating patches for two different versions of the same JSON.
 * <p>
 * The only promise is that the differences are applied. Conflicting 'set' or 'delete' patches
 * on the same path are decided by timestamp: the newer one wins, the other one is ignored.
 * <p>
 * Diffs in nested paths may be split up into several patches, depending on how deep the
 * diff inside of the nested JSON object is.
 */
public class JsonDiffTool {

    /**
     * Determines the patches for both versions and resolves simple conflicts like 'set'
     * or 'set key, set key'.
     * <p>
     * Patches for 'add' and 'remove' are treated equally. It is not guaranteed that those
     * operations will succeed when an outdated local version is put undergone this operation.
     *
     * @param local           the local version
     * @param base            last known valid version
     * @param server          server version
     * @param lastWriteWinsKeys keys that always take the value of the last modification
     * @return merged JSON and patches in case of success
     */
    public static MergeResult threeWayMerge(JsonWithTimestamp local, JsonWithTimestamp base, JsonWithTimestamp server,
                                            Set<String> lastWriteWinsKeys) {

        // Special case where nothing exists yet
        if (local == null && base == null && server == null) {
            // Nothing to merge: an empty object stamped with the current time.
            return new MergeResult(Collections.emptyList(), new ObjectMapper().createObjectNode(),
                                   TimestampUtils.iso8601Timestamp(System.currentTimeMillis()));
        }

        // Special case where nothing exists on the server
        if (local != null && base == null && server == null) {
            // Only local data exists; it is returned as is, without patches.
            return new MergeResult(Collections.emptyList(), local.getJson(), local.getTimestamp());
        }

        // Special case where nothing exists locally
        if (local == null && server != null) {
            // Only server data exists; it is taken over as is, without patches.
            return new MergeResult(Collections.emptyList(), server.getJson(), server.getTimestamp());
        }

        // Special case where only the base exists
        if (local == null && server == null) {
            // Only base data exists; it is returned as is, without patches.
            return new MergeResult(Collections.emptyList(), base.getJson(), base.getTimestamp());
        }

        // Invalid state of sync table
        if (local != null && base != null && server == null) {
            // A base without a server copy should not happen; local data is kept so no user
            // changes are lost.
            Log.e(JsonDiffTool.class.getName(), "Invalid sync state: have local and base, but not server");
            return new MergeResult(Collections.emptyList(), local.getJson(), local.getTimestamp());
        }

        // Special case to merge two first additions
        // Additions override unknown values but keep old ones
        if (local != null && server != null && base == null) {
            // Without a common base, deletions cannot be told apart from never-added keys, so only
            // additions are merged.
            return diff(local, server, DiffMode.ONLY_ADDITIONS, lastWriteWinsKeys);
        }

        // Both exist completely. We are doing a real three way merge.

        // Compute two patch lists between base and local/server
        MergeResult localResult = diff(base, local, DiffMode.FULL, lastWriteWinsKeys);
        // Both diffs start from the same base, so their patch paths refer to the same structure
        // and can be matched by path.
        MergeResult serverResult = diff(base, server, DiffMode.FULL, lastWriteWinsKeys);

        // If both lists are empty then we don't have to do anything
        if (localResult.getPatches().isEmpty() && serverResult.getPatches().isEmpty()) {
            // Neither side changed anything, so the base stays valid together with its timestamp.
            return new MergeResult(Collections.emptyList(), base.getJson(), base.getTimestamp());
        }

        // The two diffs need a timestamp to compare them by time
        String commonTimestamp = localResult.getTimestamp()
                                            .compareTo(serverResult.getTimestamp()) < 0
                ? serverResult.getTimestamp()
                : localResult.getTimestamp();

        // Resolve all conflicts between the two generated patch lists by using timestamps
        return resolveConflicts(new JsonWithTimestamp(base.getJson(), commonTimestamp), localResult.getPatches(),
                                serverResult.getPatches());
    }

    /**
     * Algorithm goals:
     * <p>
     * This algorithm tries to detect changes in objects, arrays and primitive types between
     * left and right JSON. If a difference is detected then a path to that difference is created.
     * The path allows for a patch to be applied at an arbitrary JSON object with similar structure.
     * <p>
     * Changes in arrays can be detected even if the ordering is wrong, elements are added/removed or
     * if there are inner changes. However, these changes need to be split into 'add' and 'remove'
     * operations, because there can be no detection about what should happen why the order of
     * array contents changes.
     * <p>
     * The goal is to not overwrite changes at all. If the diff mode is restricted to additions, then
     * it will only generate missing values and object paths.
     *
     * @param left a full JSON object with a timestamp
     * @param right a full JSON object with a timestamp
     * @param mode the diff mode to be applied
     * @return a resolved merge and a list of patches
     */
    private static MergeResult diff(JsonWithTimestamp left, JsonWithTimestamp right, DiffMode mode,
                                    Set<String> lastWriteWinsKeys) {
        // Starts with an empty path, meaning the root object.
        return diff(left, right, mode, new ArrayList<String>(), lastWriteWinsKeys);
    }

    /**
     * See {@link #diff(JsonWithTimestamp, JsonWithTimestamp, DiffMode, Set)}.
     * <p>
     * This method allows nested calls to this method to remember the path inside of
     * the main JSON object.
     *
     * @param left a full JSON object with a timestamp
     * @param right a full JSON object with a timestamp
     * @param mode the diff mode to be applied
     * @param previousPathParts the path parts leading to this location
     * @return a resolved merge and a list of patches
     */
    private static MergeResult diff(JsonWithTimestamp left, JsonWithTimestamp right, DiffMode mode,
                                    List<String> previousPathParts, Set<String> lastWriteWinsKeys) {
        // Creates a fresh result object; the inputs are not modified, but unchanged values are
        // shared, not copied.
        ObjectMapper objectMapper = new ObjectMapper();

        ObjectNode leftJson = left.getJson();
        String leftTimestamp = left.getTimestamp();
        ObjectNode rightJson = right.getJson();
        String rightTimestamp = right.getTimestamp();

        // Copied into sets because rightKeys is shrunk below to leave only keys missing on the
        // left.
        final Set<String> leftKeys = fromIterator(leftJson.fieldNames());
        final Set<String> rightKeys = fromIterator(rightJson.fieldNames());

        List<SyncPatch> patches = new ArrayList<>();
        ObjectNode resolved = objectMapper.createObjectNode();

        // We use the timestamp later again for resolving conflicts. The timestamp stored in
        // the database column is thus the later one of both child timestamps.
        String commonTimestamp = leftTimestamp
                .compareTo(rightTimestamp) < 0 ? rightTimestamp : leftTimestamp;

        // Iterate all keys that exist on the left side
        for (String leftKey : leftKeys) {
            // After the loop, rightKeys holds only keys that the left side lacks.
            rightKeys.remove(leftKey);

            JsonNode leftValue = leftJson.path(leftKey);
            JsonNode rightValue = rightJson.path(leftKey);

            // path() returns a MissingNode rather than null for absent keys.
            if (rightValue.isMissingNode()) {
                switch (mode) {
                    case FULL:
                        // Missing from right = deleted in right
                        patches.add(new SyncPatch(SyncPatch.PatchOp.DELETE, listPlus(previousPathParts, leftKey),
                                                  null, rightTimestamp));
                        break;
                    case ONLY_ADDITIONS:
                        // Only add new values if any
                        SyncPatch detectedNew = new SyncPatch(SyncPatch.PatchOp.SET, listPlus(previousPathParts,
                                                                                              leftKey), leftValue, leftTimestamp);
                        patches.add(detectedNew);
                        // In ONLY_ADDITIONS the resolved object keeps the left value; in FULL it
                        // is omitted, matching the DELETE patch.
                        resolved.set(leftKey, leftValue);
                        break;
                }
            } else if (leftValue.equals(rightValue)) {
                // No difference
                resolved.set(leftKey, leftValue);
            } else if (lastWriteWinsKeys.contains(leftKey)) {
                // if last write wins key => compare the timestamp
                if (rightTimestamp.compareTo(leftTimestamp) < 0) {
                    // left key is newer
                    SyncPatch detectedNew = new SyncPatch(SyncPatch.PatchOp.SET, listPlus(previousPathParts,
                                                                                          leftKey), leftValue, leftTimestamp);
                    patches.add(detectedNew);
                    resolved.set(leftKey, leftValue);
                } else {
                    // right key is newer
                    SyncPatch detectedNew = new SyncPatch(SyncPatch.PatchOp.SET, listPlus(previousPathParts,
                                                                                          leftKey), rightValue, rightTimestamp);
                    patches.add(detectedNew);
                    resolved.set(leftKey, rightValue);
                }
            } else if (leftValue.isArray() && rightValue.isArray()) {
                // Arrays need to be split into 'remove' and 'add' operations

                Set<JsonNode> leftArrayContent = new HashSet<>();
                // Duplicates collapse in a set, so an array's repeat counts are not compared;
                // [1,1] and [1] count as equal contents.
                for (JsonNode item : leftValue) {
                    leftArrayContent.add(item);
                }

                Set<JsonNode> rightArrayContent = new HashSet<>();
                for (JsonNode item : rightValue) {
                    rightArrayContent.add(item);
                }

                Set<JsonNode> onlyLeft = new HashSet<>(leftArrayContent);
                onlyLeft.removeAll(rightArrayContent);

                Set<JsonNode> onlyRight = new HashSet<>(rightArrayContent);
                onlyRight.removeAll(leftArrayContent);

                switch (mode) {
                    case FULL:
                        // Timestamps are compared as strings, so they must share one format for
                        // string order to match time order. Equal timestamps favor the right side.
                        if (rightTimestamp.compareTo(leftTimestamp) < 0) {
                            // If the left is newer than we prefer local changes
                            if (!onlyLeft.isEmpty()) {
                                // Additions
                                for (JsonNode l : onlyLeft) {
                                    patches.add(new SyncPatch(SyncPatch.PatchOp.ADD,
                                                              listPlus(previousPathParts, leftKey), l, leftTimestamp));
                                }
                            }

                            if (!onlyRight.isEmpty()) {
                                // Deletions
                                for (JsonNode r : onlyRight) {
                                    patches.add(new SyncPatch(SyncPatch.PatchOp.REMOVE,
                                                              listPlus(previousPathParts, leftKey), r, leftTimestamp));
                                }
                            }

                            // Resolved = local array
                            resolved.set(leftKey, leftValue);
                        } else {
                            // Otherwise we prefer remotes

                            if (!onlyRight.isEmpty()) {
                                // Additions
                                for (JsonNode r : onlyRight) {
                                    patches.add(new SyncPatch(SyncPatch.PatchOp.ADD, listPlus(previousPathParts,
                                                                                              leftKey), r, rightTimestamp));
                                }
                            }

                            if (!onlyLeft.isEmpty()) {
                                // Deletions
                                for (JsonNode l : onlyLeft) {
                                    patches.add(new SyncPatch(SyncPatch.PatchOp.REMOVE, listPlus(previousPathParts,
                                                                                                 leftKey), l, rightTimestamp));
                                }
                            }

                            // Resolved = remote array
                            resolved.set(leftKey, rightValue);
                        }
                        break;
                    case ONLY_ADDITIONS:
                        // typically we only want to add new keys that
                        // hasn't existed on the client before
                        Set<JsonNode> no_intersection = CollectionUtils.union(onlyLeft, onlyRight);
                        for (JsonNode item : no_intersection) {
                            patches.add(new SyncPatch(SyncPatch.PatchOp.ADD, listPlus(previousPathParts,
                                                                                      leftKey), item, leftTimestamp));
                        }

                        // Element order of the merged array follows HashSet iteration, not either
                        // input.
                        Set<JsonNode> mergeItems = CollectionUtils.union(leftArrayContent, rightArrayContent);
                        resolved.set(leftKey, objectMapper.createArrayNode().addAll(mergeItems));
                        break;
                }
            } else if (leftValue.isObject() && rightValue.isObject()) {
                // Both key values are objects => deep diff
                MergeResult nested = diff(new JsonWithTimestamp((ObjectNode) leftValue, leftTimestamp),
                                          new JsonWithTimestamp((ObjectNode) rightValue, rightTimestamp),
                                          mode, listPlus(previousPathParts, leftKey), lastWriteWinsKeys);
                // Nested patches carry full paths from the root, so they can be applied to another
                // copy of the document.
                resolved.set(leftKey, nested.getJson());
                patches.addAll(nested.getPatches());
            } else {
                // Check timestamps

                if (rightTimestamp.compareTo(leftTimestamp) < 0) {
                    // If the left is newer than we prefer local changes
                    SyncPatch detectedNew = new SyncPatch(SyncPatch.PatchOp.SET, listPlus(previousPathParts,
                                                                                          leftKey), leftValue, leftTimestamp);
                    patches.add(detectedNew);
                    resolved.set(leftKey, leftValue);
                } else {
                    // Otherwise we prefer remotes
                    SyncPatch detectedNew = new SyncPatch(SyncPatch.PatchOp.SET, listPlus(previousPathParts,
                                                                                          leftKey), rightValue, rightTimestamp);
                    patches.add(detectedNew);
                    resolved.set(leftKey, rightValue);
                }
            }
        }

        // Keys that are not in the left
        for (String rightKey : rightKeys) {
            JsonNode rightValue = rightJson.path(rightKey);
            SyncPatch detectedNew = new SyncPatch(SyncPatch.PatchOp.SET, listPlus(previousPathParts, rightKey),
                                                  rightValue, rightTimestamp); // right keys let us use the right timestamp
            patches.add(detectedNew);
            resolved.set(rightKey, rightValue);
        }

        // The result timestamp is the later of both inputs.
        return new MergeResult(patches, resolved, commonTimestamp);
    }

    enum DiffMode {
        /**
         * Compute patches for all changes, including deletions.
         */
        FULL,
        /**
         * Only compute additive changes; keys missing on the right side are kept, not deleted.
         */
        ONLY_ADDITIONS
    }

    /**
     * Applies patches to the base JSON object.
     * <p>
     * All 'set' and 'delete' patches are resolved by timestamp. Newest wins. If multiple patches
     * with ADD or REMOVE operations at the same path conflict, then all patches are included
     * and the JSON will not conflict. SET and DELETE are resolved. ADD and REMOVE are not.
     *
     * @param base         the baseline we operate on
     * @param leftPatches  list of local changes
     * @param rightPatches list of remote changes
     * @return resolved JSON and final patch list
     */
    public static MergeResult resolveConflicts(JsonWithTimestamp base, List<SyncPatch> leftPatches,
                                               List<SyncPatch> rightPatches) {
        ObjectNode baseJson = base.getJson();
        String baseTimestamp = base.getTimestamp();

        // Patches go onto a copy, so the caller's base is left unchanged.
        ObjectNode resolvedJson = baseJson.deepCopy();
        List<SyncPatch> combined = new ArrayList<>();
        combined.addAll(leftPatches);
        combined.addAll(rightPatches);

        List<SyncPatch> resolvedPatches = new ArrayList<>();

        // Sorted oldest first; a stable sort keeps left patches before right ones with equal
        // timestamps.
        Collections.sort(combined, new Comparator<SyncPatch>() {
            @Override
            public int compare(SyncPatch o1, SyncPatch o2) {
                return o1.getTimestamp().compareTo(o2.getTimestamp());
            }
        });

        while (!combined.isEmpty()) {
            // Taking the oldest first means any conflicting partner found later is equal or newer.
            SyncPatch next = combined.remove(0);

            boolean patchResolved = false;
            do {
                SyncPatch partner = findPatchWithSamePath(combined, next);

                if (partner != null) {
                    // Both patches have the same operation and same value
                    if (partner.getPatchOp() == next.getPatchOp() && ((partner.getValue() == null && next.getValue() == null) || (partner.getValue() != null && partner.getValue().equals(next.getValue())))) {
                        // we can remove the partner
                        combined.remove(partner);
                    }
                    // One of them has an ADD or REMOVE operation
                    else if ((next.getPatchOp() == SyncPatch.PatchOp.ADD || next.getPatchOp() == SyncPatch.PatchOp.REMOVE) || (partner.getPatchOp() == SyncPatch.PatchOp.ADD || partner.getPatchOp() == SyncPatch.PatchOp.REMOVE)) {
                        // Not identical: keep this patch, the partner stays in the list
                        resolvedPatches.add(next);
                        // ADD/REMOVE entries are all kept; the partner is handled on a later
                        // iteration.
                        patchResolved = true;
                    } else {
                        // Patches conflict. Pick the patch with the newer timestamp.
                        // We drop the partner.
                        combined.remove(partner);
                        // The newer partner replaces next and is checked again against remaining
                        // patches on the same path.
                        next = partner;
                    }
                } else {
                    resolvedPatches.add(next);
                    patchResolved = true;
                }
            } while (!patchResolved);
        }

        // Applied in resolution order, which follows timestamp order except where a newer partner
        // replaced an older patch.
        for (SyncPatch resolved : resolvedPatches) {
            switch (resolved.getPatchOp()) {
                case SET:
                   JsonUtils.setValue(resolvedJson, resolved.getValue(), resolved.getPath());
                    break;

                case DELETE:
                    JsonUtils.deleteValue(resolvedJson, resolved.getPath());
                    break;

                case ADD:
                    JsonUtils.addValue(resolvedJson, resolved.getValue(), resolved.getPath());
                    break;

                case REMOVE:
                    JsonUtils.removeValue(resolvedJson, resolved.getValue(), resolved.getPath());
                    break;
            }
        }

        // The result keeps the base timestamp, which threeWayMerge sets to the later of both diff
        // timestamps.
        return new MergeResult(resolvedPatches, resolvedJson, baseTimestamp);
    }

    /**
     * Returns the first match only; paths are compared element by element.
     */
    private static SyncPatch findPatchWithSamePath(List<SyncPatch> haystack, SyncPatch needle) {
        List<String> needlePath = needle.getPath();
        for (SyncPatch each : haystack) {
            if (needlePath.equals(each.getPath())) {
                return each;
            }
        }

        return null;
    }

    /**
     * Copies so each patch owns its path and sibling keys do not share one list.
     */
    private static <T> List<T> listPlus(List<T> list, T item) {
        List<T> newList = new ArrayList<>(list);
        newList.add(item);
        return newList;
    }

    private static <T> Set<T> fromIterator(Iterator<T> iterator) {
        Set<T> set = new HashSet<>();
        while (iterator.hasNext()) {
            set.add(iterator.next());
        }
        return set;
    }
}
