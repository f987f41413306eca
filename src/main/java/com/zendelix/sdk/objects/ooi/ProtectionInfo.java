/*
 * Enumerates belay station and intermediate belay equipment kinds, each tied to its API string.
 * Jackson serializes and deserializes each constant by its @JsonProperty name.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Protection equipment information
 */
public enum ProtectionInfo {

    @JsonProperty("belayStationRedirectionRoping")
    BELAY_STATION_REDIRECTION_ROPING("belayStationRedirectionRoping"),

    @JsonProperty("belayStationDrillingBolt")
    BELAY_STATION_DRILLING_BOLT("belayStationDrillingBolt"),

    @JsonProperty("belayStationNormalBolt")
    BELAY_STATION_NORMAL_BOLT("belayStationNormalBolt"),

    @JsonProperty("belayStationMobileSafetyAgent")
    BELAY_STATION_MOBILE_SAFETY_AGENT("belayStationMobileSafetyAgent"),

    @JsonProperty("intermediateBelayDrillingBolt")
    INTERMEDIATE_BELAY_DRILLING_BOLT("intermediateBelayDrillingBolt"),

    @JsonProperty("intermediateBelaySporadicBolt")
    INTERMEDIATE_BELAY_SPORADIC_BOLT("intermediateBelaySporadicBolt"),

    @JsonProperty("intermediateBelayNormalBolt")
    INTERMEDIATE_BELAY_NORMAL_BOLT("intermediateBelayNormalBolt"),

    @JsonProperty("intermediateBelayMobileSafetyAgent")
    INTERMEDIATE_BELAY_MOBILE_SAFETY_AGENT("intermediateBelayMobileSafetyAgent");

    /**
     * The API representation of this enum.
     */
    public final String mRawValue;

    ProtectionInfo(String rawValue) {
        this.mRawValue = rawValue;
    }

}
