package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Stats;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * The full details of a user OOI.
 */
@JsonDeserialize(builder = UserSnippet.Builder.class)
public class UserSnippet extends Ooi {

  private final String mTeaserText;

  private final Set<Label> mLabels;

  private final Stats mStats;

  /**
   * Short teaser text for this user.
   */
  public String getTeaserText() {
    return mTeaserText;
  }

  /**
   * An unordered set of {@link Label} objects.
   */
  public Set<Label> getLabels() {
    return mLabels;
  }

  /**
   * Stats object containing total summs for followers, following, and received
   * condition/equipment recommendations.
   */
  public Stats getStats() {
    return mStats;
  }

  /**
   * Returns true when {@link #getLabels()} is not null and it contains an entry
   * for the given label.
   */
  public boolean hasLabel(Label label) {
    // Returns false for a user whose labels are null, instead of throwing.
    return mLabels != null && mLabels.contains(label);
  }

  @Override
  public boolean isValid() {
    // Unlike the base check, users also need a category. A user without one is invalid even if id,
    // title and type are set.
    return getId() != null && getCategory() != null && getTitle() != null && getType() != null;
  }

  // OoiSnippetAction

  @Override
  public void apply(OoiSnippetAction ooiSnippetAction) {
    ooiSnippetAction.handle(this);
  }

  // BaseBuilder

  protected UserSnippet(UserSnippet.UserBaseBuilder<?, ? extends UserSnippet> builder) {
    super(builder);

    mTeaserText = builder.mTeaserText;
    // The set is copied so that later changes to the builder's set do not reach the built user.
    mLabels = CollectionUtils.safeCopy(builder.mLabels);
    mStats = builder.mStats;
  }

  public static UserSnippet.UserBaseBuilder<?, ? extends UserSnippet> builder() {
    return new UserSnippet.Builder();
  }

  @Override
  public UserSnippet.UserBaseBuilder<?, ? extends UserSnippet> newBuilder() {
    return new UserSnippet.Builder(this);
  }

  // Builder

  public static final class Builder extends UserSnippet.UserBaseBuilder<UserSnippet.Builder, UserSnippet> {

    public Builder() {
    }

    @SuppressWarnings("CopyConstructorMissesField")
    public Builder(UserSnippet userSnippet) {
      super(userSnippet);
    }

    @Override
    public UserSnippet build() {
      return new UserSnippet(this);
    }

    @Override
    protected UserSnippet.Builder self() {
      return this;
    }
  }

  public abstract static class UserBaseBuilder<T extends UserSnippet.UserBaseBuilder<T, V>, V extends UserSnippet>
    extends Ooi.OoiBaseBuilder<T, V> {

    private String mTeaserText;

    private Set<Label> mLabels;

    private Stats mStats;

    protected UserBaseBuilder() {
      super();
      // Every user builder starts with type USER, which isValid requires.
      type(OoiType.USER);
    }

    @SuppressWarnings("CopyConstructorMissesField")
    protected UserBaseBuilder(UserSnippet userSnippet) {
      super(userSnippet);

      mTeaserText = userSnippet.mTeaserText;
      // Copied so that editing a builder from newBuilder() leaves the source user untouched.
      mLabels = CollectionUtils.safeCopy(userSnippet.mLabels);
      mStats = userSnippet.mStats;
    }

    /**
     * Short teaser text for this user.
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
      this.mLabels = labels;
      return self();
    }

    /**
     * Sets the stats for this user.
     */
    @JsonProperty("stats")
    public T stats(Stats stats) {
      this.mStats = stats;
      return self();
    }
  }
}
