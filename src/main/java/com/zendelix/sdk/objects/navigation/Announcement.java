/*
 * Holds the announcement attached to a route step as an immutable value object whose fields are
 * set only through its nested Builder. Because the class-level annotation points Jackson at
 * Builder, JSON is read by calling the @JsonProperty setters and then build(). Callers can also
 * build instances by hand with builder(), or start from an existing announcement with
 * newBuilder(), change some fields and build again. No field is checked, so any object field may
 * be null, and the output channel set passes through CollectionUtils.safeCopy both on the way in
 * and on the way out.
 */
package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Represents audio and visual annotations for a given route step.
 */
@JsonDeserialize(builder = Announcement.Builder.class)
public class Announcement {

    private final Sign mSign;

    private final String mShape;

    private final Speech mSpeech;

    private final Roundabout mRoundabout;

    private final ApiLocation mPoint;

    /**
     * Primitive, so an announcement whose JSON has no priority, or whose builder never set one,
     * carries 0 rather than null.
     */
    private final int mPriority;

    /**
     * Filled only through CollectionUtils.safeCopy in the constructor, not by direct assignment
     * from the builder.
     */
    private final Set<OutputChannel> mOutputChannels;

    private final IdObject mRelatedObject;

    private final String mRestriction;

    private final Wayattribute mWayattribute;

    /**
     * Traffic signs
     */
    public Sign getSign() {
        return mSign;
    }

    /**
     * Shape of crossing
     */
    public String getShape() {
        return mShape;
    }

    /**
     * Speech object with information usable for voice generation
     */
    public Speech getSpeech() {
        return mSpeech;
    }

    /**
     * Roundabout object
     */
    public Roundabout getRoundabout() {
        return mRoundabout;
    }

    /**
     * Optional exact location of the announcement
     */
    public ApiLocation getPoint() {
        return mPoint;
    }

    /**
     * Priority of the announcement.
     */
    public int getPriority() {
        return mPriority;
    }

    /**
     * Interested output channels for the announcement
     */
    public Set<OutputChannel> getOutputChannels() {
        return mOutputChannels;
    }

    /**
     * Optional related object
     */
    public IdObject getRelatedObject() {
        return mRelatedObject;
    }

    /**
     * Restriction of the routed geometry
     */
    public String getRestriction() {
        return mRestriction;
    }

    /**
     * Wayattribute object
     */
    public Wayattribute getWayattribute() {
        return mWayattribute;
    }

    /**
     * The only way to create an instance; it reads each builder field once, so later setter calls
     * on the same builder do not change an announcement that is already built.
     */
    private Announcement(Builder builder) {
        this.mSign = builder.mSign;
        this.mShape = builder.mShape;
        this.mSpeech = builder.mSpeech;
        this.mRoundabout = builder.mRoundabout;
        this.mPoint = builder.mPoint;
        this.mPriority = builder.mPriority;
        // The set goes through CollectionUtils.safeCopy here, while every other field keeps the
        // builder's reference as it is.
        this.mOutputChannels = CollectionUtils.safeCopy(builder.mOutputChannels);
        this.mRelatedObject = builder.mRelatedObject;
        this.mRestriction = builder.mRestriction;
        this.mWayattribute = builder.mWayattribute;
    }

    /**
     * Create a new builder
     *
     * @see #newBuilder()
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Get a new builder initialized with this instance's properties
     *
     * @see #builder()
     * @see Builder
     */
    public Builder newBuilder() {
        // For example, a.newBuilder().priority(2).build() yields a new announcement that matches a
        // in every field except priority, and a itself stays unchanged because its fields are
        // final.
        return new Builder(this);
    }

    /**
     * A builder for {@link Announcement} instances
     */
    @SuppressWarnings("unused")
    public static final class Builder {

        private Sign mSign;

        private String mShape;

        private Speech mSpeech;

        private Roundabout mRoundabout;

        private ApiLocation mPoint;

        /**
         * Starts at 0, which is the value build() passes on when priority() is never called.
         */
        private int mPriority;

        private Set<OutputChannel> mOutputChannels;

        private IdObject mRelatedObject;

        private String mRestriction;

        private Wayattribute mWayattribute;

        /**
         * Leaves every object field null and priority at 0; Jackson uses this constructor before
         * calling the annotated setters for the keys present in the JSON.
         */
        public Builder() {
        }

        public Builder(Announcement instance) {
            this.mSign = instance.mSign;
            this.mShape = instance.mShape;
            this.mSpeech = instance.mSpeech;
            this.mRoundabout = instance.mRoundabout;
            this.mPoint = instance.mPoint;
            this.mPriority = instance.mPriority;
            // Passes the set through CollectionUtils.safeCopy again, so the builder's set is not
            // assigned directly from the instance field.
            this.mOutputChannels = CollectionUtils.safeCopy(instance.mOutputChannels);
            this.mRelatedObject = instance.mRelatedObject;
            this.mRestriction = instance.mRestriction;
            this.mWayattribute = instance.mWayattribute;
        }

        /**
         * Traffic signs
         */
        @JsonProperty("sign")
        public Builder sign(Sign sign) {
            this.mSign = sign;
            return this;
        }

        /**
         * Shape of crossing
         */
        @JsonProperty("shape")
        public Builder shape(String shape) {
            this.mShape = shape;
            return this;
        }

        /**
         * Speech object with information usable for voice generation
         */
        @JsonProperty("speech")
        public Builder speech(Speech speech) {
            this.mSpeech = speech;
            return this;
        }

        /**
         * Roundabout object
         */
        @JsonProperty("roundabout")
        public Builder roundabout(Roundabout roundabout) {
            this.mRoundabout = roundabout;
            return this;
        }

        /**
         * Optional exact location of the announcement
         */
        @JsonProperty("point")
        public Builder point(ApiLocation point) {
            this.mPoint = point;
            return this;
        }

        /**
         * Priority of the announcement.
         */
        @JsonProperty("priority")
        public Builder priority(int priority) {
            this.mPriority = priority;
            return this;
        }

        /**
         * Interested output channels for the announcement
         */
        @JsonProperty("outputChannels")
        public Builder outputChannels(Set<OutputChannel> outputChannels) {
            // Stores the set reference as given; the safeCopy step only happens when build() runs.
            this.mOutputChannels = outputChannels;
            return this;
        }

        /**
         * Optional related object
         */
        @JsonProperty("relatedObject")
        public Builder relatedObject(IdObject relatedObject) {
            this.mRelatedObject = relatedObject;
            return this;
        }

        /**
         * Restriction of the routed geometry
         */
        @JsonProperty("restriction")
        public Builder restriction(String restriction) {
            this.mRestriction = restriction;
            return this;
        }

        /**
         * Wayattribute object
         */
        @JsonProperty("wayattribute")
        public Builder wayattribute(Wayattribute wayattribute) {
            this.mWayattribute = wayattribute;
            return this;
        }

        /**
         * Performs no validation, and each call returns a new Announcement, so one builder can
         * produce several instances.
         */
        public Announcement build() {
            return new Announcement(this);
        }

    }

}
