/*
 * Immutable set of optional values read from JSON via the Builder: distance, time, track count,
 * elevation gain, POI count, and a list of OoiSnippet entries. Every number uses a boxed type, so
 * a key missing from the JSON stays null rather than 0, and callers can tell which values were
 * set. When writing JSON, the NON_NULL getters drop unset numbers. The class does not implement
 * Validatable, so any combination of unset fields is accepted.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = ChallengeGoal.Builder.class)
public class ChallengeGoal {

    private final Double mDistance;

    private final Double mTime;

    private final Integer mTrackCount;

    private final Double mElevationGain;

    private final Integer mPoiCount;

    private final List<OoiSnippet> mCollectingPois;


    /**
     * Include.NON_NULL on a getter makes Jackson leave out the "distance" key when the value is
     * null instead of writing null; the same applies to the four numeric getters below.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getDistance() {
        return mDistance;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getTime() {
        return mTime;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getTrackCount() {
        return mTrackCount;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getElevationGain() {
        return mElevationGain;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer getPoiCount() {
        return mPoiCount;
    }

    /**
     * Returns the list as produced by safeCopy in the constructor; unlike the numeric getters, it
     * carries no NON_NULL annotation.
     */
    public List<OoiSnippet> getCollectingPois() {
        return mCollectingPois;
    }


    /**
     * Only the list goes through CollectionUtils.safeCopy; the boxed numbers are immutable and can
     * be shared as they are.
     */
    private ChallengeGoal(Builder builder) {
        this.mDistance = builder.mDistance;
        this.mTime = builder.mTime;
        this.mTrackCount = builder.mTrackCount;
        this.mElevationGain = builder.mElevationGain;
        this.mPoiCount = builder.mPoiCount;
        this.mCollectingPois = CollectionUtils.safeCopy(builder.mCollectingPois);
    }


    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }


    @SuppressWarnings({"unused", "WeakerAccess"})
    public static final class Builder {

        private Double mDistance;

        private Double mTime;

        private Integer mTrackCount;

        private Double mElevationGain;

        private Integer mPoiCount;

        private List<OoiSnippet> mCollectingPois;


        public Builder() {
        }

        public Builder(ChallengeGoal challengeGoal) {
            this.mDistance = challengeGoal.mDistance;
            this.mTime = challengeGoal.mTime;
            this.mTrackCount = challengeGoal.mTrackCount;
            this.mElevationGain = challengeGoal.mElevationGain;
            this.mPoiCount = challengeGoal.mPoiCount;
            this.mCollectingPois = CollectionUtils.safeCopy(challengeGoal.mCollectingPois);
        }


        @JsonProperty("distance")
        public Builder distance(Double distance) {
            this.mDistance = distance;
            return this;
        }

        @JsonProperty("time")
        public Builder time(Double time) {
            this.mTime = time;
            return this;
        }

        @JsonProperty("trackCount")
        public Builder trackCount(Integer trackCount) {
            this.mTrackCount = trackCount;
            return this;
        }

        @JsonProperty("elevationGain")
        public Builder elevationGain(Double elevationGain) {
            this.mElevationGain = elevationGain;
            return this;
        }

        @JsonProperty("poiCount")
        public Builder poiCount(Integer poiCount) {
            this.mPoiCount = poiCount;
            return this;
        }

        // Stores the given list reference as is, and safeCopy is applied only when build() runs
        // the constructor, so changes made to that list before build() show up in the result.
        @JsonProperty("collectingPois")
        public Builder collectingPois(List<OoiSnippet> collectingPois) {
            this.mCollectingPois = collectingPois;
            return this;
        }


        public ChallengeGoal build() {
            return new ChallengeGoal(this);
        }

    }

}
