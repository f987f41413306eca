/*
 * Models a comment about another item. The builder collects fields, either from code or from
 * Jackson through its @JsonProperty setters, and the protected constructor fixes them in final
 * fields. Title, category and point can be taken from the commented-on item held in mFor.
 * newBuilder() loads a built snippet back into a builder, so a changed copy can be made while the
 * original stays as it is.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Base class for comment snippets.
 */
@JsonDeserialize(builder = CommentSnippet.Builder.class)
public class CommentSnippet extends Ooi {

    /**
     * The item this comment is about. The title, category and point fallbacks read from it, and
     * isValid() requires it.
     */
    private final RelatedOoi mFor;
    private final String mTeaserText;
    /**
     * Holds -1 when the builder received no assessment, because the constructor maps a null Double
     * to -1.
     */
    private final double mAssessment;
    private final String mExperiencedAt;
    private final Set<Label> mLabels;

    @Nullable
    @Override
    public String getTitle() {
        // The comment's own title comes first. The related item's title is used only when that is
        // null and mFor is set, so a comment with neither returns null.
        String title = super.getTitle();
        if (title == null && mFor != null) {
            title = mFor.getTitle();
        }
        return title;
    }

    @Nullable
    @JsonIgnore
    @Override
    public Category getCategory() {
        // Always read from the related item and never from this comment's own data. @JsonIgnore
        // keeps this derived value out of JSON handling.
        return getFor().getCategory();
    }

    @Nullable
    @JsonIgnore
    @Override
    public ApiLocation getPoint() {
        return getFor().getPoint();
    }

    @NonNull
    public RelatedOoi getFor() {
        return mFor;
    }

    @Nullable
    public String getTeaserText() {
        return mTeaserText;
    }

    /**
     * @return The assessment or -1 if no assessment.
     */
    public double getAssessment() {
        return mAssessment;
    }

    @Nullable
    public String getExperiencedAt() {
        return mExperiencedAt;
    }

    @Nullable
    public Set<Label> getLabels() {
        return mLabels;
    }

    public boolean hasLabel(Label label) {
        // A snippet built without labels returns false here instead of failing.
        return mLabels != null && mLabels.contains(label);
    }

    @Override
    public boolean isValid() {
        // getTitle() includes the related item's fallback, so a comment with no title of its own
        // still passes when mFor has one.
        return getId() != null && getType() != null &&
            mFor != null && getTitle() != null;
    }

    @Override
    public void apply(OoiSnippetAction ooiSnippetAction) {
        // Overload resolution picks the CommentSnippet handler at compile time. Subclasses that do
        // not override apply reach the same handler.
        ooiSnippetAction.handle(this);
    }

    protected CommentSnippet(@NonNull CommentBaseBuilder<?,
        ? extends CommentSnippet> builder) {
        super(builder);

        mFor = builder.mFor;
        mTeaserText = builder.mTeaserText;
        // Example: calling assessment(null), or never calling assessment, gives -1.0, while
        // assessment(4.5) keeps 4.5.
        mAssessment = builder.mAssessment != null ? builder.mAssessment : -1;
        mExperiencedAt = builder.mExperiencedAt;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    @NonNull
    public static CommentBaseBuilder<?, ? extends CommentSnippet> builder() {
        return new Builder();
    }

    @NonNull
    @Override
    public CommentBaseBuilder<?, ? extends CommentSnippet> newBuilder() {
        return new Builder(this);
    }

    /**
     * Comments carry no community info or primary region, so both of these getters return null.
     */
    @Override
    public CommunityInfo getCommunityInfo() {
        return null;
    }

    @Override
    public RelatedRegion getPrimaryRegion() {
        return null;
    }

    public static final class Builder extends CommentBaseBuilder<Builder, CommentSnippet> {

        public Builder() {
            super();
        }

        public Builder(CommentSnippet base) {
            super(base);
        }

        @NonNull
        @Override
        public CommentSnippet build() {
            return new CommentSnippet(this);
        }

        @NonNull
        @Override
        protected Builder self() {
            return this;
        }

    }

    /**
     * Self-typed builder. T is the concrete builder, so setters inherited by subclass builders
     * keep returning that subclass, and V is the snippet type that build() produces.
     */
    public abstract static class CommentBaseBuilder<T extends CommentBaseBuilder<T, V>, V extends CommentSnippet>
        extends OoiBaseBuilder<T, V> {

        private RelatedOoi mFor;
        private String mTeaserText;
        private Double mAssessment;
        private String mExperiencedAt;
        private Set<Label> mLabels;

        protected CommentBaseBuilder() {
            // New builders are tagged as comments from the start. The copy constructor below does
            // not call type() itself.
            type(OoiType.COMMENT);
        }

        protected CommentBaseBuilder(CommentSnippet base) {
            super(base);

            mFor = base.mFor;
            mTeaserText = base.mTeaserText;
            // The base already holds -1 for a missing assessment, so a rebuilt copy keeps -1
            // rather than going back to null.
            mAssessment = base.mAssessment;
            mExperiencedAt = base.mExperiencedAt;
            mLabels = CollectionUtils.safeCopy(base.mLabels);
        }

        @JsonProperty("for")
        public T forOoi(@Nullable RelatedOoi aFor) {
            mFor = aFor;
            return self();
        }

        @JsonProperty("teaserText")
        public T teaserText(@Nullable String teaserText) {
            mTeaserText = teaserText;
            return self();
        }

        @JsonProperty("assessment")
        public T assessment(@Nullable Double assessment) {
            mAssessment = assessment;
            return self();
        }

        @JsonProperty("experiencedAt")
        public T experiencedAt(@Nullable String experiencedAt) {
            mExperiencedAt = experiencedAt;
            return self();
        }

        @JsonProperty("labels")
        public T labels(@Nullable Set<Label> labels) {
            // The given set is stored as it is, so later addLabel or removeLabel calls change that
            // same set object.
            mLabels = labels;
            return self();
        }

        @NonNull
        public T addLabel(Label label) {
            // The set is created lazily, so addLabel also works on a builder that never received
            // labels.
            if (mLabels == null) {
                mLabels = new HashSet<>();
            }
            mLabels.add(label);
            return self();
        }

        @NonNull
        public T removeLabel(Label label) {
            // Removing a label from a builder that has no labels does nothing.
            if (mLabels != null) {
                mLabels.remove(label);
            }
            return self();
        }

    }

}
