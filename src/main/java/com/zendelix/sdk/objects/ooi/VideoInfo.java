/*
 * Holds a video reference as a youtubeId, an external URL and a duration string, all set by
 * Jackson through the Builder. isValid accepts the object when either source is present, so a
 * duration on its own never makes it valid. The getter for the external URL carries the same JSON
 * name the builder reads, so the key is spelled the same when written and when read.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Information about a video.
 */
@JsonDeserialize(builder = VideoInfo.Builder.class)
public class VideoInfo implements Validatable {

    private final String mYoutubeId;
    /**
     * Kept as the raw string from JSON; no unit or format is parsed here.
     */
    private final String mDuration;
    private final String mExternalVideoUrl;

    public String getYoutubeId() {
        return mYoutubeId;
    }

    public String getDuration() {
        return mDuration;
    }

    /**
     * Without this annotation Jackson would derive the name externalVideoUrl from the getter,
     * which differs from the externalVideoURL key the builder reads.
     */
    @JsonProperty("externalVideoURL")
    public String getExternalVideoUrl() {
        return mExternalVideoUrl;
    }

    @Override
    public boolean isValid() {
        // Example: a null youtubeId with an external URL set is valid; both null with only a
        // duration set is not.
        return mYoutubeId != null || mExternalVideoUrl != null;
    }

    private VideoInfo(Builder builder) {
        mYoutubeId = builder.mYoutubeId;
        mDuration = builder.mDuration;
        mExternalVideoUrl = builder.mExternalVideoUrl;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(VideoInfo.this);
    }

    public static final class Builder {

        private String mYoutubeId;
        private String mDuration;
        private String mExternalVideoUrl;

        public Builder() {
        }

        public Builder(VideoInfo value) {
            mYoutubeId = value.mYoutubeId;
            mDuration = value.mDuration;
            mExternalVideoUrl = value.mExternalVideoUrl;
        }

        /**
         * @see VideoInfo#getYoutubeId()
         */
        @JsonProperty("youtubeId")
        public Builder youtubeId(String youtubeId) {
            mYoutubeId = youtubeId;
            return this;
        }

        /**
         * @see VideoInfo#getDuration()
         */
        @JsonProperty("duration")
        public Builder duration(String duration) {
            mDuration = duration;
            return this;
        }

        /**
         * @see VideoInfo#getExternalVideoUrl()
         */
        @JsonProperty("externalVideoURL")
        public Builder externalVideoUrl(String externalVideoUrl) {
            mExternalVideoUrl = externalVideoUrl;
            return this;
        }

        public VideoInfo build() {
            return new VideoInfo(Builder.this);
        }

    }

}
