package com.zendelix.sdk.api.sync.diff;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JsonUtils {

    private JsonUtils() {}

    /**
     * Sets a value at the specified path, creating parent objects where they don't exist.
     *
     * @param jsonObject JSON in which the value should be set
     * @param value      value to set
     * @param path       path to set value at
     */
    public static void setValue(ObjectNode jsonObject, JsonNode value, List<String> path) {
        // An empty path does nothing.
        if (path.size() == 1) {
            jsonObject.set(path.get(0), value);
        } else if (path.size() > 1) {
            String currentField = path.get(0);
            JsonNode childNode = jsonObject.path(currentField);
            // A missing or non-object parent is replaced by an empty object, discarding any
            // primitive or array there.
            if (!childNode.isObject()) {
                jsonObject.remove(currentField);
                childNode = jsonObject.putObject(currentField);
            }
            setValue((ObjectNode) childNode, value, path.subList(1,
                                                                 path.size()));
        }
    }

    /**
     * Deletes a value at the specified path.
     *
     * @param jsonObject           JSON from which the value should be deleted
     * @param path                 path, where the value should be deleted
     */
    public static void deleteValue(ObjectNode jsonObject, List<String> path) {
        if (path.size() == 1) {
            jsonObject.remove(path.get(0));
        } else if (path.size() > 1) {
            String currentField = path.get(0);
            JsonNode childNode = jsonObject.path(currentField);
            // A missing or non-object parent means nothing to delete.
            if (!childNode.isObject()) {
                return;
            }
            deleteValue((ObjectNode) childNode, path.subList(1,
                                                             path.size()));
        }
    }

    /**
     * Appends the value to the array at the path, creating arrays and parent objects as needed; a
     * null value does nothing.
     */
    public static void addValue(ObjectNode jsonObject, JsonNode value, List<String> path) {

        if (value == null) {
            return;
        }

        if (path.size() == 1) {
            //reach value to be changed
            String currentField = path.get(0);
            JsonNode childNode = jsonObject.path(currentField);
            // A non-array value at the target is replaced by a new array holding only this value.
            if (!childNode.isArray()) {
                //doesn't exist in JSON yet
                jsonObject.remove(currentField);
                childNode = jsonObject.putArray(currentField);
            }
            ((ArrayNode) childNode).add(value);
        } else if (path.size() > 1) {
            String currentField = path.get(0);
            JsonNode childNode = jsonObject.path(currentField);
            if (!childNode.isObject()) {
                //doesn't exist in JSON yet
                jsonObject.remove(currentField);
                childNode = jsonObject.putObject(currentField);
            }
            addValue((ObjectNode) childNode, value,
                     path.subList(1, path.size()));
        }
    }

    /**
     * Removes the provided value from an array.
     *
     * @param jsonObject           JSON where the value should be removed from.
     * @param value                value to be removed.
     * @param path                 path to the value.
     */
    public static void removeValue(ObjectNode jsonObject, JsonNode value, List<String> path) {

        if (value == null) {
            return;
        }
        if (path.size() == 1) {
            //reach value to be removed
            String currentField = path.get(0);
            JsonNode childNode = jsonObject.path(currentField);
            if (!childNode.isArray()) {
                //doesn't exist in JSON yet => so it shouldn't be deleted either
                return;
            }
            ArrayNode childNodeArray = (ArrayNode) childNode;
            // Removes every equal element, not just the first.
            List<Integer> indices = findIndicesOfItems(childNodeArray, value);
            for(Integer i: indices) {
                childNodeArray.remove(i);
            }
        } else if (path.size() > 1) {
            String currentField = path.get(0);
            JsonNode childNode = jsonObject.path(currentField);
            if (!childNode.isObject()) {
                //doesn't exist in JSON yet => so it shouldn't be deleted either
                return;
            }
            removeValue((ObjectNode) childNode, value,
                        path.subList(1, path.size()));
        }
    }

    /**
     * Finds all indices of elements in a list that resemble the needle.
     *
     * @param haystack        list of elements
     * @param needle          item to find
     * @return list with all indices
     */
    private static List<Integer> findIndicesOfItems(ArrayNode haystack, JsonNode needle) {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < haystack.size(); i++) {
            JsonNode node = haystack.get(i);
            if (needle != null && needle.equals(node) || needle == null && node == null) {
                indices.add(i);
            }
        }
        // Reverse the order of the indices to make it easier to remove all named items
        Collections.reverse(indices);
        return indices;
    }
}
