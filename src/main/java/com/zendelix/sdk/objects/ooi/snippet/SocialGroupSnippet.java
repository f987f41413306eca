/*
 * Holds an immutable social-group snippet with a group state, lists of activity categories and
 * participants, and texts. It is built through SocialGroupBaseBuilder and its concrete Builder.
 * Jackson fills the builder via its JsonProperty setters, then build() passes it to the protected
 * constructor, which sends both lists through CollectionUtils.safeCopy. isValid() is overridden to
 * need only an id, title and type. newBuilder() seeds a builder from an existing group.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.GroupState;
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Snippet of a social group with its state, activities and participants.
 */
@JsonDeserialize(builder = SocialGroupSnippet.Builder.class)
public class SocialGroupSnippet extends Ooi {

  private final GroupState mGroupState;
  private final List<Category> mActivities;
  private final List<SocialGroupParticipant> mParticipants;
  private final Texts mTexts;

  public Texts getTexts() {
    return mTexts;
  }

  public GroupState getGroupState() {
    return mGroupState;
  }

  public List<Category> getActivities() {
    return mActivities;
  }

  public List<SocialGroupParticipant> getParticipants() {
    return mParticipants;
  }

  @Override
  public void apply(OoiSnippetAction action) {
    action.handle(this);
  }

  protected SocialGroupSnippet(SocialGroupBaseBuilder<?, ? extends SocialGroupSnippet> builder) {
    super(builder);

    mGroupState = builder.mGroupState;
    // Both lists pass through CollectionUtils.safeCopy rather than being assigned directly, here
    // and in the copy builder, while group state and texts are assigned as given.
    mActivities = CollectionUtils.safeCopy(builder.mActivities);
    mParticipants = CollectionUtils.safeCopy(builder.mParticipants);
    mTexts = builder.mTexts;
  }

  public static SocialGroupBaseBuilder<?, ? extends SocialGroupSnippet> builder() {
    return new Builder();
  }

  @Override
  public SocialGroupBaseBuilder<?, ? extends SocialGroupSnippet> newBuilder() {
    return new Builder(this);
  }

  /**
   * Valid only when id, title and type are all non-null; group state, activities, participants and
   * texts are not checked, so a group with none of them still passes.
   */
  @Override
  public boolean isValid() {
    return getId() != null && getTitle() != null && getType() != null;
  }

  /**
   * Builder for {@link SocialGroupSnippet}.
   */
  public static abstract class SocialGroupBaseBuilder<T extends SocialGroupBaseBuilder<T, V>, V extends SocialGroupSnippet> extends OoiBaseBuilder<T, V> {

    private GroupState mGroupState;
    private List<Category> mActivities;
    private List<SocialGroupParticipant> mParticipants;
    private Texts mTexts;

    protected SocialGroupBaseBuilder() {
      // Presets SOCIAL_GROUP as the type for builders from builder() and from Jackson.
      type(OoiType.SOCIAL_GROUP);
    }

    protected SocialGroupBaseBuilder(SocialGroupSnippet source) {
      super(source);

      mGroupState = source.mGroupState;
      mActivities = CollectionUtils.safeCopy(source.mActivities);
      mParticipants = CollectionUtils.safeCopy(source.mParticipants);
      mTexts = source.mTexts;
    }

    @JsonProperty("groupState")
    public T groupState(GroupState value) {
      this.mGroupState = value;
      return self();
    }

    @JsonProperty("activities")
    public T activities(List<Category> value) {
      this.mActivities = value;
      return self();
    }

    @JsonProperty("participants")
    public T participants(List<SocialGroupParticipant> value) {
      this.mParticipants = value;
      return self();
    }

    @JsonProperty("texts")
    public T texts(Texts value) {
      this.mTexts = value;
      return self();
    }

  }

  /**
   * Binds T to Builder so setters chain with the concrete type, and its build() is what Jackson
   * calls after setting the properties.
   */
  public static final class Builder extends SocialGroupBaseBuilder<Builder, SocialGroupSnippet> {

    public Builder() {
      // nothing here
    }

    public Builder(SocialGroupSnippet source) {
      super(source);
    }

    @Override
    public SocialGroupSnippet build() {
      return new SocialGroupSnippet(this);
    }

    @Override
    protected Builder self() {
      return this;
    }

  }

}
