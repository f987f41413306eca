package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The full details of a story OOI.
 */
@JsonDeserialize(builder = StorySnippet.Builder.class)
public class StorySnippet extends Ooi {

  private final String mTeaserText;

  private final Set<Label> mLabels;

  private final List<Tag> mProperties;

  /**
   * Short teaser text for this story.
   */
  public String getTeaserText() {
    return mTeaserText;
  }

  /**
   * An unordered list of {@link Tag} objects (key and value) as properties.
   */
  public List<Tag> getProperties() {
    return mProperties;
  }

  /**
   * An unordered set of {@link Label} objects.
   */
  public Set<Label> getLabels() {
    return mLabels;
  }

  /**
   * Returns true when {@link #getLabels()} is not null and it contains an entry
   * for the given label.
   */
  public boolean hasLabel(Label label) {
    // Null labels mean "no labels", so this returns false rather than throwing when none were ever
    // set.
    return mLabels != null && mLabels.contains(label);
  }

  // OoiSnippetAction

  @Override
  public void apply(OoiSnippetAction ooiSnippetAction) {
    // Double dispatch: the action picks its StorySnippet overload at compile time, so each
    // subclass needs its own apply.
    ooiSnippetAction.handle(this);
  }

  // BaseBuilder

  protected StorySnippet(StoryBaseBuilder<?, ? extends StorySnippet> builder) {
    super(builder);

    mTeaserText = builder.mTeaserText;
    // Collections are run through CollectionUtils.safeCopy so that later changes to the builder's
    // set or list, for example through addLabel after build(), are not made through the same
    // reference.
    mLabels = CollectionUtils.safeCopy(builder.mLabels);
    mProperties = CollectionUtils.safeCopy(builder.mProperties);
  }

  public static StorySnippet.StoryBaseBuilder<?, ? extends StorySnippet> builder() {
    return new StorySnippet.Builder();
  }

  @Override
  public StorySnippet.StoryBaseBuilder<?, ? extends StorySnippet> newBuilder() {
    return new StorySnippet.Builder(this);
  }

  // Builder

  public static final class Builder extends StorySnippet.StoryBaseBuilder<StorySnippet.Builder, StorySnippet> {

    public Builder() {
    }

    /**
     * Field copying is done in StoryBaseBuilder, which the super call reaches, so this constructor
     * has nothing to copy itself.
     */
    @SuppressWarnings("CopyConstructorMissesField")
    public Builder(StorySnippet storySnippet) {
      super(storySnippet);
    }

    @Override
    public StorySnippet build() {
      return new StorySnippet(this);
    }

    @Override
    protected StorySnippet.Builder self() {
      return this;
    }
  }

  public abstract static class StoryBaseBuilder<T extends StoryBaseBuilder<T, V>, V extends StorySnippet>
    extends Ooi.OoiBaseBuilder<T, V> {

    private String mTeaserText;

    private Set<Label> mLabels;

    private List<Tag> mProperties;

    protected StoryBaseBuilder() {
      super();
      // Set here so every story builder starts as STORY. A later type(...) call on the builder can
      // still override it.
      type(OoiType.STORY);
    }

    @SuppressWarnings("CopyConstructorMissesField")
    protected StoryBaseBuilder(StorySnippet storySnippet) {
      super(storySnippet);

      mTeaserText = storySnippet.mTeaserText;
      // Copied again so that editing a builder made by newBuilder() leaves the source snippet
      // unchanged.
      mLabels = CollectionUtils.safeCopy(storySnippet.mLabels);
      mProperties = CollectionUtils.safeCopy(storySnippet.mProperties);
    }

    /**
     * Short teaser text for this story.
     */
    @JsonProperty("teaserText")
    public T teaserText(String teaserText) {
      this.mTeaserText = teaserText;
      return self();
    }

    /**
     * Sets a set of {@link Label} objects.
     */
    @JsonProperty("labels")
    public T labels(Set<Label> labels) {
      // Stored as passed, without a copy. A later addLabel or removeLabel call changes the
      // caller's set, and fails if that set is unmodifiable.
      this.mLabels = labels;
      return self();
    }

    /**
     * Sets a list of {@link Tag} objects (key and value) as properties.
     */
    @JsonProperty("properties")
    public T properties(List<Tag> properties) {
      this.mProperties = properties;
      return self();
    }

    /**
     * Adds an entry to the list of {@link Label}s.
     */
    public T addLabel(Label label) {
      // The set is created lazily, so a builder that never had labels keeps null, and the built
      // snippet keeps null too.
      if (mLabels == null) {
        mLabels = new HashSet<>();
      }

      mLabels.add(label);

      return self();
    }

    /**
     * Removes an entry from the list of {@link Label}s.
     */
    public T removeLabel(Label label) {
      // On a null set this does nothing and does not create an empty set.
      if (mLabels != null) {
        mLabels.remove(label);
      }

      return self();
    }
  }
}
