/*
 * Immutable reply to a flight video creation request, holding an id, a status and optional job and
 * download links. Jackson deserializes it by filling the nested Builder through the annotated
 * setters and calling build(). newBuilder() copies an instance back into a builder so a changed
 * copy can be made.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = FlightVideoCreationResponse.Builder.class)
public class FlightVideoCreationResponse implements Validatable {

    private final String mId;
    private final String mStatus;
    /**
     * The job id, job URL and download URL may each be null; validity does not depend on them.
     */
    private final String mJobId;
    private final String mJobUrl;
    private final String mDownloadUrl;

    public String getId() {
        return mId;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getJobId() {
        return mJobId;
    }

    public String getJobUrl() {
        return mJobUrl;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    @Override
    public boolean isValid() {
        // Valid as soon as id and status are present. For example, JSON with only "id" and
        // "status" keys passes, with all three job and download values left null.
        return mId != null
                && mStatus != null;
    }

    private FlightVideoCreationResponse(Builder builder) {
        mId = builder.mId;
        mStatus = builder.mStatus;
        mJobId = builder.mJobId;
        mJobUrl = builder.mJobUrl;
        mDownloadUrl = builder.mDownloadUrl;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mId;
        private String mStatus;
        private String mJobId;
        private String mJobUrl;
        private String mDownloadUrl;

        public Builder() {
        }

        /**
         * Copies all five fields one to one. A new field has to be added here, in the private
         * constructor and in the setters, or newBuilder() and deserialization will drop it.
         */
        public Builder(FlightVideoCreationResponse flightVideoCreationResponse) {
            mId = flightVideoCreationResponse.mId;
            mStatus = flightVideoCreationResponse.mStatus;
            mJobId = flightVideoCreationResponse.mJobId;
            mJobUrl = flightVideoCreationResponse.mJobUrl;
            mDownloadUrl = flightVideoCreationResponse.mDownloadUrl;
        }

        @JsonProperty("id")
        public Builder id(String id) {
            mId = id;
            return this;
        }

        @JsonProperty("status")
        public Builder status(String status) {
            mStatus = status;
            return this;
        }

        @JsonProperty("jobId")
        public Builder jobId(String jobId) {
            mJobId = jobId;
            return this;
        }

        @JsonProperty("jobUrl")
        public Builder jobUrl(String jobUrl) {
            mJobUrl = jobUrl;
            return this;
        }

        @JsonProperty("downloadUrl")
        public Builder downloadUrl(String downloadUrl) {
            mDownloadUrl = downloadUrl;
            return this;
        }

        public FlightVideoCreationResponse build() {
            return new FlightVideoCreationResponse(this);
        }
    }
}
