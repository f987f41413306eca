/*
 * Gathers seven optional social-media profile strings, each read through the Builder from the JSON
 * key named after its network. Nothing here checks or parses them, and the class has no isValid,
 * so a profile with every field null can be built. newBuilder copies all seven values into a fresh
 * Builder so one entry can be changed and the rest kept.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Object holding social-media profiles.
 */
@JsonDeserialize(builder = WebProfile.Builder.class)
public class WebProfile {

    /**
     * Each field holds the value exactly as received, or null when its key was absent from the
     * JSON.
     */
    private final String mYoutube;
    private final String mGoogle;
    private final String mTwitter;
    private final String mLinkedIn;
    private final String mInstagram;
    private final String mFacebook;
    private final String mXing;

    public String getYoutube() {
        return mYoutube;
    }

    public String getGoogle() {
        return mGoogle;
    }

    public String getTwitter() {
        return mTwitter;
    }

    public String getLinkedIn() {
        return mLinkedIn;
    }

    public String getInstagram() {
        return mInstagram;
    }

    public String getFacebook() {
        return mFacebook;
    }

    public String getXing() {
        return mXing;
    }

    private WebProfile(Builder builder) {
        mYoutube = builder.mYoutube;
        mGoogle = builder.mGoogle;
        mTwitter = builder.mTwitter;
        mLinkedIn = builder.mLinkedIn;
        mInstagram = builder.mInstagram;
        mFacebook = builder.mFacebook;
        mXing = builder.mXing;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(WebProfile.this);
    }

    public static final class Builder {

        private String mYoutube;
        private String mGoogle;
        private String mTwitter;
        private String mLinkedIn;
        private String mInstagram;
        private String mFacebook;
        private String mXing;

        public Builder() {
        }

        /**
         * Copies all seven fields; a field added to the class also needs a line here and in the
         * private constructor, or newBuilder silently drops its value.
         */
        public Builder(WebProfile value) {
            mYoutube = value.mYoutube;
            mGoogle = value.mGoogle;
            mTwitter = value.mTwitter;
            mLinkedIn = value.mLinkedIn;
            mInstagram = value.mInstagram;
            mFacebook = value.mFacebook;
            mXing = value.mXing;
        }

        /**
         * @see WebProfile#getYoutube()
         */
        @JsonProperty("youtube")
        public Builder youtube(String youtube) {
            mYoutube = youtube;
            return this;
        }

        /**
         * @see WebProfile#getGoogle()
         */
        @JsonProperty("google")
        public Builder google(String google) {
            // Like every setter here, passing null clears a value that was copied in through
            // newBuilder.
            mGoogle = google;
            return this;
        }

        /**
         * @see WebProfile#getTwitter()
         */
        @JsonProperty("twitter")
        public Builder twitter(String twitter) {
            mTwitter = twitter;
            return this;
        }

        /**
         * @see WebProfile#getLinkedIn()
         */
        @JsonProperty("linkedIn")
        public Builder linkedIn(String linkedIn) {
            // The JSON key is linkedIn with a capital I, matching the getter name.
            mLinkedIn = linkedIn;
            return this;
        }

        /**
         * @see WebProfile#getInstagram()
         */
        @JsonProperty("instagram")
        public Builder instagram(String instagram) {
            mInstagram = instagram;
            return this;
        }

        /**
         * @see WebProfile#getFacebook()
         */
        @JsonProperty("facebook")
        public Builder facebook(String facebook) {
            mFacebook = facebook;
            return this;
        }

        /**
         * @see WebProfile#getXing()
         */
        @JsonProperty("xing")
        public Builder xing(String xing) {
            mXing = xing;
            return this;
        }

        public WebProfile build() {
            return new WebProfile(Builder.this);
        }

    }

}
