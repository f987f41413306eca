package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Details;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.OpenTimes;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The base implementation for all types of webcams.
 */
@JsonDeserialize(builder = WebcamSnippet.Builder.class)
public class WebcamSnippet extends Ooi {

    /**
     * The common settings for all webcams.
     *
     * @param <T> The special webcam type
     * @param <V> The parent base type
     */
    public abstract static class WebcamBaseBuilder<T extends WebcamBaseBuilder<T, V>, V extends WebcamSnippet> extends OoiBaseBuilder<T, V> {

        private List<Tag> mProperties;
        private String mTeaserText;
        private OpenState mOpenState;
        private OpenTimes mOpenTimes;
        private Details mDetails;
        private List<Label> mLabels;

        /**
         * The type is preset to WEBCAM so a plain builder yields a webcam without the caller
         * naming the type. Subclass builders can still call type(...) later to override it.
         */
        protected WebcamBaseBuilder() {
            type(OoiType.WEBCAM);
        }

        /**
         * Seeds every webcam field from an existing snippet so newBuilder() can change one field
         * and keep the rest. The property and label lists go through CollectionUtils.safeCopy
         * rather than being assigned directly.
         */
        protected WebcamBaseBuilder(WebcamSnippet webcamSnippet) {
            super(webcamSnippet);
            mProperties = CollectionUtils.safeCopy(webcamSnippet.mProperties);
            mTeaserText = webcamSnippet.mTeaserText;
            mOpenState = webcamSnippet.mOpenState;
            mDetails = webcamSnippet.mDetails;
            mOpenTimes = webcamSnippet.mOpenTimes;
            mLabels = CollectionUtils.safeCopy(webcamSnippet.mLabels);
        }

        /**
         * A short, human readable description of the webcam.
         */
        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            this.mTeaserText = teaserText;
            return self();
        }

        /**
         * A list of properties (keywords, enumeration, ...)
         */
        @JsonProperty("properties")
        public T properties(List<Tag> properties) {
            this.mProperties = properties;
            return self();
        }

        /**
         * Indicates if the webcam is currently streaming or the information is not available.
         */
        @JsonProperty("openState")
        public T openState(OpenState openState) {
            this.mOpenState = openState;
            return self();
        }

        /**
         * The {@link OpenTimes} of the webcam.
         */
        @JsonProperty("openTimes")
        public T openTimes(OpenTimes openTimes) {
            this.mOpenTimes = openTimes;
            return self();
        }

        /**
         * The {@link Details} of the webcam.
         */
        @JsonProperty("details")
        public T details(Details details) {
            this.mDetails = details;
            return self();
        }

        /**
         * The {@link Label labels} that can be used to describe the webcam, in a human
         * understandable way.
         */
        @JsonProperty("labels")
        public T labels(List<Label> labels) {
            this.mLabels = labels;
            return self();
        }

    }

    /**
     * The {@link Builder} for a {@link WebcamSnippet}.
     *
     * @see #builder()
     * @see #newBuilder()
     */
    public static final class Builder extends WebcamBaseBuilder<Builder, WebcamSnippet> {

        public Builder() {
        }

        public Builder(WebcamSnippet webcamSnippet) {
            super(webcamSnippet);
        }

        /**
         * Build the {@link WebcamSnippet} with the current configuration of this builder.
         */
        @Override
        public WebcamSnippet build() {
            return new WebcamSnippet(this);
        }

        /**
         * Returning the concrete Builder lets the inherited setters typed as T chain without
         * casts.
         */
        @Override
        protected Builder self() {
            return this;
        }

    }

    private final List<Tag> mProperties;
    private final String mTeaserText;
    private final OpenState mOpenState;
    private final OpenTimes mOpenTimes;
    private final Details mDetails;
    private final List<Label> mLabels;

    /**
     * A list of properties (keywords, enumeration, ...)
     */
    public List<Tag> getProperties() {
        return mProperties;
    }

    /**
     * A short, human readable description of the webcam.
     */
    public String getTeaserText() {
        return mTeaserText;
    }

    /**
     * Indicates if the webcam is currently streaming or the information is not available.
     */
    public OpenState getOpenState() {
        return mOpenState;
    }

    /**
     * The {@link OpenTimes} of the webcam.
     */
    public OpenTimes getOpenTimes() {
        return mOpenTimes;
    }

    /**
     * The {@link Details} of the webcam.
     */
    public Details getDetails() {
        return mDetails;
    }

    /**
     * The {@link Label labels} that can be used to describe the webcam, in a human
     * understandable way.
     */
    public List<Label> getLabels() {
        return mLabels;
    }

    /**
     * Double dispatch: the action picks its WebcamSnippet overload from this object's static type.
     */
    @Override
    public void apply(OoiSnippetAction ooiSnippetAction) {
        ooiSnippetAction.handle(this);
    }

    /**
     * Protected and typed on the base builder so subclass builders can reuse this field mapping
     * through super(builder).
     */
    protected WebcamSnippet(WebcamBaseBuilder<?, ? extends WebcamSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mProperties = CollectionUtils.safeCopy(builder.mProperties);
        // A missing open state becomes UNKNOWN, so getOpenState() never returns null.
        mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
        mOpenTimes = builder.mOpenTimes;
        mDetails = builder.mDetails;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    /**
     * Create a {@link Builder} to build an {@link WebcamSnippet}.
     */
    public static WebcamBaseBuilder<?, ? extends WebcamSnippet> builder() {
        return new Builder();
    }

    /**
     * Create a builder with the values from this object.
     */
    @Override
    public WebcamBaseBuilder<?, ? extends WebcamSnippet> newBuilder() {
        return new Builder(this);
    }

}
