/*
 * Represents a facility with an inspection day, location number, open-task flag, notification
 * distance and labels. The builder gathers these from code or from Jackson through @JsonProperty
 * setters. build() hands the builder to the protected constructor, and newBuilder() reloads a
 * built facility for edited copies. Labels go through CollectionUtils.safeCopy in both directions,
 * while the other fields move across as they are.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Base class for facilities.
 */
@JsonDeserialize(builder = FacilitySnippet.Builder.class)
public class FacilitySnippet extends Ooi {

    private final String mDayOfInspection;
    private final String mLocationNumber;
    /**
     * Both are primitives, so a facility built without these values reports false and 0.0 rather
     * than null.
     */
    private final boolean mHasOpenTasks;
    private final double mNotificationDistance;
    private final Set<Label> mLabels;

    /**
     * The date where the facility was inspected.
     */
    @Nullable
    public String getDayOfInspection() {
        return mDayOfInspection;
    }

    /**
     * The location number of the facility.
     */
    @Nullable
    public String getLocationNumber() {
        return mLocationNumber;
    }

    @Nullable
    public Set<Label> getLabels() {
        return mLabels;
    }

    /**
     * Checks if the facility has open tasks.
     */
    @JsonProperty("hasOpenTasks")
    public boolean hasOpenTasks() {
        return mHasOpenTasks;
    }

    /**
     * @return The notification distance of the facility.
     */
    public double getNotificationDistance() {
        return mNotificationDistance;
    }

    public boolean hasLabel(Label label) {
        // A facility without labels returns false here instead of failing.
        return mLabels != null && mLabels.contains(label);
    }

    @Override
    public void apply(OoiSnippetAction ooiSnippetAction) {
        // Dispatches to the FacilitySnippet overload of the action's handle method.
        ooiSnippetAction.handle(this);
    }

    protected FacilitySnippet(@NonNull FacilityBaseBuilder<?,
        ? extends FacilitySnippet> builder) {
        super(builder);

        mDayOfInspection = builder.mDayOfInspection;
        mLocationNumber = builder.mLocationNumber;
        mHasOpenTasks = builder.mHasOpenTasks;
        mNotificationDistance = builder.mNotificationDistance;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    @NonNull
    public static FacilityBaseBuilder<?, ? extends FacilitySnippet> builder() {
        return new Builder();
    }

    @NonNull
    @Override
    public FacilityBaseBuilder<?, ? extends FacilitySnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends FacilityBaseBuilder<Builder, FacilitySnippet> {

        public Builder() {
            super();
        }

        public Builder(FacilitySnippet base) {
            super(base);
        }

        @NonNull
        @Override
        public FacilitySnippet build() {
            return new FacilitySnippet(this);
        }

        @NonNull
        @Override
        protected Builder self() {
            return this;
        }

    }

    /**
     * Self-typed builder. T is the concrete builder that setters return, and V is the facility
     * type that build() creates.
     */
    public abstract static class FacilityBaseBuilder<T extends FacilityBaseBuilder<T, V>, V extends FacilitySnippet>
        extends OoiBaseBuilder<T, V> {

        private String mDayOfInspection;
        private String mLocationNumber;
        private boolean mHasOpenTasks;
        private double mNotificationDistance;
        private Set<Label> mLabels;

        protected FacilityBaseBuilder() {
            // New builders are tagged as facilities. The copy constructor does not set the type
            // itself.
            type(OoiType.FACILITY);
        }

        protected FacilityBaseBuilder(FacilitySnippet base) {
            super(base);

            mDayOfInspection = base.mDayOfInspection;
            mLocationNumber = base.mLocationNumber;
            mHasOpenTasks = base.mHasOpenTasks;
            mNotificationDistance = base.mNotificationDistance;
            mLabels = CollectionUtils.safeCopy(base.mLabels);
        }

        @JsonProperty("dayOfInspection")
        public T dayOfInspection(@Nullable String dayOfInspection) {
            mDayOfInspection = dayOfInspection;
            return self();
        }

        @JsonProperty("locationNumber")
        public T locationNumber(@Nullable String locationNumber) {
            mLocationNumber = locationNumber;
            return self();
        }

        /**
         * Uses the same key as the getter's annotation. The getter needs that annotation because
         * Jackson auto-detects only accessors with a get or is prefix.
         */
        @JsonProperty("hasOpenTasks")
        public T hasOpenTasks(boolean hasOpenTasks) {
            mHasOpenTasks = hasOpenTasks;
            return self();
        }

        @JsonProperty("notificationDistance")
        public T notificationDistance(double notificationDistance) {
            // The value is stored as given, with no range check, so zero or negative distances
            // pass through.
            mNotificationDistance = notificationDistance;
            return self();
        }

        @JsonProperty("labels")
        public T labels(@Nullable Set<Label> labels) {
            // Stored as given. This builder has no addLabel or removeLabel, so labels can only be
            // replaced as a whole set.
            mLabels = labels;
            return self();
        }

    }

}
