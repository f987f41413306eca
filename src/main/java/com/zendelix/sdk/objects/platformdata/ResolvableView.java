/*
 * Lists the platform-data views that can be resolved. Each constant is mapped to its JSON string
 * by @JsonProperty and carries that same string in mRawValue.
 */
package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Platform data views
 */
public enum ResolvableView {
    @JsonProperty("techniqueDialog") TECHNIQUE_DIALOG("techniqueDialog"),
    @JsonProperty("belayBlockEdit") BELAY_BLOCK_EDIT("belayBlockEdit"),
    @JsonProperty("techniqueInfo") TECHNIQUE_INFO("techniqueInfo"),
    @JsonProperty("expositionBlock") EXPOSITION_BLOCK("expositionBlock"),
    @JsonProperty("belayBlock") BELAY_BLOCK("belayBlock"),
    @JsonProperty("expositionAndRiskPotentialEdit") EXPOSITION_AND_RISK_POTENTIAL_EDIT("expositionAndRiskPotentialEdit"),
    @JsonProperty("expositionAndRiskPotential") EXPOSITION_AND_RISK_POTENTIAL("expositionAndRiskPotential"),
    @JsonProperty("expositionBlockMobile") EXPOSITION_BLOCK_MOBILE("expositionBlockMobile"),
    @JsonProperty("riskPotentialBlock") RISK_POTENTIAL_BLOCK("riskPotentialBlock"),
    /**
     * The raw value writes crosscountry as one lowercase word, while the constant name splits it
     * as CROSS_COUNTRY.
     */
    @JsonProperty("crosscountrySkiingTechniqueEdit") CROSS_COUNTRY_SKIING_TECHNIQUE_EDIT("crosscountrySkiingTechniqueEdit"),
    @JsonProperty("crosscountrySkiingLastGrooming") CROSS_COUNTRY_SKIING_LAST_GROOMING("crosscountrySkiingLastGrooming");

    public final String mRawValue;

    ResolvableView(String name) {
        mRawValue = name;
    }
}
