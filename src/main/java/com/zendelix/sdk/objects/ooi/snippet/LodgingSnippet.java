package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.StarCategory;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

/**
 * An OOI snippet object of the type LODGING.
 *
 */
@JsonDeserialize(builder = LodgingSnippet.Builder.class)
public class LodgingSnippet extends Ooi {

    /**
     * Never null after construction: a missing open state falls back to OpenState.UNKNOWN.
     */
    private final OpenState mOpenState;

    /**
     * Primitive, so a lodging without a bed count reads as 0, not as absent.
     */
    private final int mBedCount;

    private final StarCategory mStarCategory;

    private final PriceInfo mPriceInfo;

    private final List<Tag> mProperties;

    private final List<Tag> mSeals;

    /**
     * Boxed here but always filled from the builder's primitive double, so it is never null and
     * unboxing in the getter cannot fail; an unset distance reads as 0.0.
     */
    private final Double mNotificationDistance;

    private final Set<Label> mLabels;

    /**
     * The openState of the lodging object.
     *
     * @return the OpenState
     */
    public OpenState getOpenState() {
        return mOpenState;
    }

    /**
     * The bed count of the lodging object.
     *
     * @return bed count
     */
    public int getBedCount() {
        return mBedCount;
    }

    /**
     * The starCategory of the lodging object.
     *
     * @return the star category
     */
    public StarCategory getStarCategory() {
        return mStarCategory;
    }

    /**
     * Checks if the lodging contains the given label.
     *
     * @param label the label
     * @return true if the given label is part of the lodging
     */
    public boolean hasLabel(Label label) {
        return mLabels != null && mLabels.contains(label);
    }

    /**
     * The price information about the object.
     *
     * @return the price information
     */
    public PriceInfo getPriceInfo() {
        return mPriceInfo;
    }

    /**
     * List of {@link Tag tags} containing additional object properties.
     *
     * @return a list of tags
     */
    public List<Tag> getProperties() {
        return mProperties;
    }

    /**
     * List of {@link Tag tags} containing additional object property seals.
     *
     * @return a list of tags
     */
    public List<Tag> getSeals() {
        return mSeals;
    }

    /**
     * Set of {@link Label labels} containing special meta information about the lodging object.
     *
     * @return a set of labels
     */
    public Set<Label> getLabels() {
        return mLabels;
    }

    /**
     * Returns the notification distance set for this object.
     *
     * @return the notification distance
     */
    public double getNotificationDistance() {
        return mNotificationDistance;
    }

    /**
     * Routes to the action's LodgingSnippet overload.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    // ----------------------------------------------------------------------

    protected LodgingSnippet(LodgingBaseBuilder<?, ? extends LodgingSnippet> builder) {
        super(builder);

        // The fallback means getOpenState() needs no null check by callers.
        mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
        mBedCount = builder.mBedCount;
        mStarCategory = builder.mStarCategory;
        mPriceInfo = builder.mPriceInfo;
        // Properties and seals go through CollectionUtils.safe, while labels use safeCopy below,
        // so the two helpers may treat null or sharing differently.
        mProperties = CollectionUtils.safe(builder.mProperties);
        mSeals = CollectionUtils.safe(builder.mSeals);
        mNotificationDistance = builder.mNotificationDistance;
        // Labels are copied so builder changes after build() do not reach the snippet.
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    public static LodgingBaseBuilder<?, ? extends LodgingSnippet> builder() {
        return new Builder();
    }

    @Override
    public LodgingBaseBuilder<?, ? extends LodgingSnippet> newBuilder() {
        return new Builder(this);
    }

    // Nested builder base class

    public static abstract class LodgingBaseBuilder<T extends LodgingBaseBuilder<T, V>, V extends LodgingSnippet>
            extends Ooi.OoiBaseBuilder<T, V> {

        private OpenState mOpenState;
        private int mBedCount;
        private StarCategory mStarCategory;
        private PriceInfo mPriceInfo;
        private List<Tag> mProperties;
        private List<Tag> mSeals;
        private double mNotificationDistance;
        private Set<Label> mLabels;

        protected LodgingBaseBuilder() {
            // Presets the type to LODGING; an explicit type(...) call later overrides it.
            type(OoiType.LODGING);
        }

        protected LodgingBaseBuilder(LodgingSnippet source) {
            super(source);

            // Because of the constructor fallback this is UNKNOWN rather than null for any built
            // snippet, so a rebuild keeps UNKNOWN.
            this.mOpenState = source.mOpenState;
            this.mBedCount = source.mBedCount;
            this.mStarCategory = source.mStarCategory;
            this.mPriceInfo = source.mPriceInfo;
            // Copied so edits on the new builder leave the source snippet's lists untouched.
            this.mProperties = CollectionUtils.safeCopy(source.mProperties);
            this.mSeals = CollectionUtils.safeCopy(source.mSeals);
            this.mNotificationDistance = source.mNotificationDistance;
            this.mLabels = CollectionUtils.safeCopy(source.mLabels);
        }

        @JsonProperty("openState")
        public T openState(OpenState openState) {
            this.mOpenState = openState;
            return self();
        }

        @JsonProperty("bedCount")
        public T bedCount(int bedCount) {
            // Negative values are not rejected here.
            this.mBedCount = bedCount;
            return self();
        }

        @JsonProperty("starCategory")
        public T starCategory(StarCategory starCategory) {
            this.mStarCategory = starCategory;
            return self();
        }

        @JsonProperty("priceInfo")
        public T priceInfo(PriceInfo priceInfo) {
            this.mPriceInfo = priceInfo;
            return self();
        }

        @JsonProperty("properties")
        public T properties(List<Tag> properties) {
            this.mProperties = properties;
            return self();
        }

        @JsonProperty("seals")
        public T seals(List<Tag> seals) {
            this.mSeals = seals;
            return self();
        }

        @JsonProperty("notificationDistance")
        public T notificationDistance(double notificationDistance) {
            // Stored as a primitive; the snippet boxes it on build.
            this.mNotificationDistance = notificationDistance;
            return self();
        }

        @JsonProperty("labels")
        public T labels(Set<Label> labels) {
            this.mLabels = labels;
            return self();
        }
    }

    // Nested builder class

    public static final class Builder extends LodgingBaseBuilder<Builder, LodgingSnippet> {
        public Builder() {}

        public Builder(LodgingSnippet source) {
            super(source);
        }

        @Override
        public LodgingSnippet build() {
            return new LodgingSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

}
