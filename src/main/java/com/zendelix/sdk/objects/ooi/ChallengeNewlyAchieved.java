/*
 * Immutable record of three strings (id, type and visitedLocation) read from JSON through the
 * Builder. isValid requires all three, and the NON_NULL getters leave any unset one out when the
 * object is written back to JSON.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@SuppressWarnings({"unused", "WeakerAccess"})
@JsonDeserialize(builder = ChallengeNewlyAchieved.Builder.class)
public class ChallengeNewlyAchieved implements Validatable {

    private final String mId;

    private final String mType;

    private final String mVisitedLocation;


    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getId() {
        return mId;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getType() {
        return mType;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getVisitedLocation() {
        return mVisitedLocation;
    }


    // Each of the three keys must be present and non-null. For example, a JSON object with only
    // "id" and "type" builds fine but fails here, since build() itself checks nothing.
    @Override
    public boolean isValid() {
        return mId != null
                && mType != null
                && mVisitedLocation != null;
    }


    private ChallengeNewlyAchieved(Builder builder) {
        this.mId = builder.mId;
        this.mType = builder.mType;
        this.mVisitedLocation = builder.mVisitedLocation;
    }


    // Returns a Builder holding this instance's three values, so one field can be replaced and a
    // new instance built.
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }


    public static final class Builder {

        private String mId;

        private String mType;

        private String mVisitedLocation;


        /**
         * All three fields start as null, so calling build() straight away gives an object whose
         * isValid is false.
         */
        public Builder() {
        }

        public Builder(ChallengeNewlyAchieved challengeNewlyAchieved) {
            this.mId = challengeNewlyAchieved.mId;
            this.mType = challengeNewlyAchieved.mType;
            this.mVisitedLocation = challengeNewlyAchieved.mVisitedLocation;
        }


        @JsonProperty("id")
        public Builder id(String id) {
            this.mId = id;
            return this;
        }

        @JsonProperty("type")
        public Builder type(String type) {
            this.mType = type;
            return this;
        }

        @JsonProperty("visitedLocation")
        public Builder visitedLocation(String visitedLocation) {
            this.mVisitedLocation = visitedLocation;
            return this;
        }


        public ChallengeNewlyAchieved build() {
            return new ChallengeNewlyAchieved(this);
        }

    }

}
