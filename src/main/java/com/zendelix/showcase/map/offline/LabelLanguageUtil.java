/*
 * Rewrites the label text fields of a JSON map style so they use one language. applyLanguage first
 * picks a language from the style's metadata.languages list and the device and default values. It
 * then swaps each "name_de}" reference in every layer's layout text-field for the picked
 * language's name field. The style node is changed in place.
 */
package com.zendelix.showcase.map.offline;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Static utility class for localizing the label text fields of a style.
 */
public class LabelLanguageUtil {

    public static void applyLanguage(ObjectNode style, String deviceLanguage, String defaultLanguage) {
        String selectedLanguage = pickLanguage(style, deviceLanguage, defaultLanguage);
        replaceTextField(style, selectedLanguage);
    }

    /**
     * Returns the device language if the style lists it (case-insensitively), else the default if
     * it is listed, else the first listed entry. An absent or empty list returns the default
     * without any check. Example: list ["fr","it"], device "de" and default "en" give "fr".
     */
    private static String pickLanguage(ObjectNode style, String deviceLanguage, String defaultLanguage) {
        JsonNode languagesNode = style.path("metadata").path("languages");
        if (!languagesNode.isArray() || languagesNode.size() <= 0) return defaultLanguage;

        boolean containsDefaultLanguage = false;
        for (JsonNode languageNode : languagesNode) {
            String language = languageNode.asText("");
            if (!containsDefaultLanguage) {
                containsDefaultLanguage = language.equalsIgnoreCase(defaultLanguage);
            }
            if (language.equalsIgnoreCase(deviceLanguage)) {
                // The device value is returned with the caller's spelling, not the list's, so a
                // listed "EN" with device "en" yields "en".
                return deviceLanguage;
            }
        }

        // Fall back to the first listed language if the default one is not available
        if (!containsDefaultLanguage) {
            return languagesNode.get(0).asText(defaultLanguage);
        }

        return defaultLanguage;
    }

    private static void replaceTextField(ObjectNode style, String selectedLanguage) {
        JsonNode layersNode = style.path("layers");
        if (!layersNode.isArray()) return;

        for (JsonNode layerNode : layersNode) {
            JsonNode layoutNode = layerNode.path("layout");
            if (!layoutNode.isObject()) continue;

            ObjectNode layoutObject = (ObjectNode) layoutNode;
            String textField = layoutObject.path("text-field").asText("");
            String mapboxNameDe = "name_de}";
            if (!textField.contains(mapboxNameDe)) continue;

            // Example: text-field "{name_de}" with language "fr" becomes "{name_fr}". Every
            // occurrence is replaced, and layers without a layout object or without this token
            // stay unchanged.
            String replacement = "name_".concat(selectedLanguage).concat("}");
            textField = textField.replace(mapboxNameDe, replacement);
            layoutObject.put("text-field", textField);
        }
    }

}
