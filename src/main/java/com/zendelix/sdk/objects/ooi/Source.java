package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Data source for the object.
 *
 */
@JsonDeserialize(builder = Source.Builder.class)
public class Source implements Validatable {

    /**
     * mLabels holds the builder's set copied through CollectionUtils.safeCopy, not the caller's
     * reference.
     */
    private final Logo mLogo;
    private final Logo mFavicon;
    private final String mId;
    private final String mName;
    private final String mUrl;
    private final Meta.WorkflowState mWorkflow;
    private final Set<Label> mLabels;

    /**
     * See {@link Logo}
     *
     * @return the logo
     */
    public Logo getLogo() {
        return mLogo;
    }

    /**
     * See {@link Logo}
     *
     * @return the favicon
     */
    public Logo getFavicon() {
        return mFavicon;
    }

    /**
     * @return the id
     */
    public String getId() {
        return mId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return mName;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * See {@link Meta.WorkflowState}
     *
     * @return the workflow state
     */
    public Meta.WorkflowState getWorkflow() {
        return mWorkflow;
    }

    /**
     * See {@link Label}
     *
     * @return the set of labels
     */
    public Set<Label> getLabels() {
        return mLabels;
    }

    /**
     * Convenience method to check if the data source has a certain label.
     *
     * @param label the label
     * @return true if Source has the label
     */
    public boolean hasLabel(Label label) {
        return mLabels != null && mLabels.contains(label);
    }

    @Override
    public boolean isValid() {
        return (mName != null);
    }

    private Source(Builder builder) {
        mLogo = builder.mLogo;
        mFavicon = builder.mFavicon;
        mId = builder.mId;
        mName = builder.mName;
        mUrl = builder.mUrl;
        mWorkflow = builder.mWorkflow;
        // Copies the set so that later changes to the builder's set do not reach this instance.
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    /**
     * Returns an instance of {@link Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a new instance of {@link Builder} with all values that have been set
     * on this {@link Source} instance.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * The builder class of {@link Source}
     *
     */

    public static final class Builder {

        private Logo mLogo;
        private Logo mFavicon;
        private String mId;
        private String mName;
        private String mUrl;
        private Meta.WorkflowState mWorkflow;
        private Set<Label> mLabels;

        public Builder() {}

        /**
         * Copies the label set again, so editing the builder leaves the original Source untouched.
         */
        public Builder(Source object) {
            this.mLogo = object.mLogo;
            this.mFavicon = object.mFavicon;
            this.mId = object.mId;
            this.mName = object.mName;
            this.mUrl = object.mUrl;
            this.mWorkflow = object.mWorkflow;
            this.mLabels = CollectionUtils.safeCopy(object.mLabels);
        }

        /**
         * Sets the {@link Builder}'s logo.
         *
         * @param logo the logo.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "logo")
        public Builder logo(Logo logo) {
            this.mLogo = logo;
            return this;
        }

        /**
         * Sets the {@link Builder}'s favicon.
         *
         * @param favicon the favicon.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "favicon")
        public Builder favicon(Logo favicon) {
            this.mFavicon = favicon;
            return this;
        }

        /**
         * Sets the {@link Builder}'s id.
         *
         * @param id the id.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "id")
        public Builder id(String id) {
            this.mId = id;
            return this;
        }

        /**
         * Sets the {@link Builder}'s name.
         *
         * @param name the name.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "name")
        public Builder name(String name) {
            this.mName = name;
            return this;
        }

        /**
         * Sets the {@link Builder}'s url.
         *
         * @param url the url.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "url")
        public Builder url(String url) {
            this.mUrl = url;
            return this;
        }

        /**
         * Sets the {@link Builder}'s workflow.
         *
         * @param workflow the workflow.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "workflow")
        public Builder workflow(Meta.WorkflowState workflow) {
            this.mWorkflow = workflow;
            return this;
        }

        /**
         * Sets the {@link Builder}'s labels.
         *
         * @param labels the labels.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "labels")
        public Builder labels(Set<Label> labels) {
            this.mLabels = labels;
            return this;
        }

        public Source build() {
            return new Source(this);
        }
    }

}
