package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Preferred handling of untranslated content.
 */
public enum TranslationPreference {

    /**
     * Hides untranslated content.
     */
    @JsonProperty("hideUntranslated")
    HIDE_UNTRANSLATED("hideUntranslated"),

    /**
     * Shows untranslated content.
     */
    @JsonProperty("showUntranslated")
    SHOW_UNTRANSLATED("showUntranslated");

    public final String mRawValue;

    TranslationPreference(String rawValue) {
        mRawValue = rawValue;
    }

}
