/*
 * Describes an author record: id, display name, profile image id, workflow state and a set of
 * labels. Jackson builds it through the Builder, and isValid() requires only a name. hasLabel()
 * answers label membership even when no label set was given.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Ooi author data.
 */
@JsonDeserialize(builder = Author.Builder.class)
public class Author implements Validatable {

  private final String mId;

  private final String mName;

  private final String mProfileImageId;

  private final Meta.WorkflowState mWorkflow;

  private final Set<Label> mLabels;

  public String getId() {
    return mId;
  }

  public String getName() {
    return mName;
  }

  public String getProfileImageId() {
    return mProfileImageId;
  }

  public Meta.WorkflowState getWorkflow() {
    return mWorkflow;
  }

  public Set<Label> getLabels() {
    return mLabels;
  }

  /**
   * Returns false rather than throwing when the label set is null. Otherwise it relies on the
   * set's contains, so the Label type's equality decides a match.
   */
  public boolean hasLabel(Label label) {
    return mLabels != null && mLabels.contains(label);
  }

  /**
   * Id, profile image, workflow and labels are optional: an author with only a name set counts as
   * valid.
   */
  @Override
  public boolean isValid() {
    return mName != null;
  }

  /**
   * Labels pass through CollectionUtils.safeCopy; the other four values are assigned directly.
   */
  private Author(Builder builder) {
    mId = builder.mId;
    mName = builder.mName;
    mProfileImageId = builder.mProfileImageId;
    mWorkflow = builder.mWorkflow;
    mLabels = CollectionUtils.safeCopy(builder.mLabels);
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * A builder for {@link Author}
   */
  public static final class Builder {

    private String mId;

    private String mName;

    private String mProfileImageId;

    private Meta.WorkflowState mWorkflow;

    private Set<Label> mLabels;

    public Builder() {}

    /**
     * Reads all five fields from the given author, which must not be null.
     */
    public Builder(Author author) {
      mId = author.mId;
      mName = author.mName;
      mProfileImageId = author.mProfileImageId;
      mWorkflow = author.mWorkflow;
      mLabels = CollectionUtils.safeCopy(author.mLabels);
    }

    @JsonProperty("id")
    public Builder id(String id) {
      mId = id;
      return this;
    }

    @JsonProperty("name")
    public Builder name(String name) {
      mName = name;
      return this;
    }

    @JsonProperty("profileImageId")
    public Builder profileImageId(String profileImageId) {
      mProfileImageId = profileImageId;
      return this;
    }

    @JsonProperty("workflow")
    public Builder workflow(Meta.WorkflowState workflow) {
      mWorkflow = workflow;
      return this;
    }

    @JsonProperty("labels")
    public Builder labels(Set<Label> labels) {
      mLabels = labels;
      return this;
    }

    public Author build() {
      return new Author(this);
    }
  }
}
