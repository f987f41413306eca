package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The full details of a task OOI.
 */
@JsonDeserialize(builder = TaskSnippet.Builder.class)
public class TaskSnippet extends Ooi {

  private final List<RelatedOoi> mForContentList;

  private final String mTeaserText;

  private final boolean mIsOpen;

  private final String mDateOfInspection;

  private final String mDueAt;

  private final List<UserSnippet> mAssignees;

  private final String mClosedAt;

  private final UserSnippet mClosedBy;

  @Override
  public String getTitle() {
    String title = super.getTitle();
    if (title == null) {
      RelatedOoi forContent = mForContentList != null && !mForContentList.isEmpty()
        ? mForContentList.get(0)
        : null;

      // An empty list, or a null first entry, still yields null here.
      title = forContent != null
        ? forContent.getTitle()
        : null;
    }

    return title;
  }

  /**
   * Returns the {@link Category} of the first entry of the content list, or
   * <code>null</code> if there is none.
   */
  @Override
  @JsonIgnore
  public Category getCategory() {
    // The category always comes from the first related OOI. Any category set on the task itself
    // through the builder is ignored, and @JsonIgnore keeps this derived value out of
    // serialisation.
    RelatedOoi forContent = mForContentList != null && !mForContentList.isEmpty()
      ? mForContentList.get(0)
      : null;

    return forContent != null
      ? forContent.getCategory()
      : null;
  }

  /**
   * Get the location of the task OOI.
   */
  @Override
  @JsonIgnore
  public ApiLocation getPoint() {
    // Like getCategory, the location is derived from the first related OOI and is not written back
    // out by Jackson.
    RelatedOoi forContent = mForContentList != null && !mForContentList.isEmpty()
      ? mForContentList.get(0)
      : null;

    return forContent != null
      ? forContent.getPoint()
      : null;
  }

  /**
   * A list of {@link RelatedOoi} entries for this task.
   */
  public List<RelatedOoi> getForContentList() {
    return mForContentList;
  }

  /**
   * Short teaser text for this task.
   */
  public String getTeaserText() {
    return mTeaserText;
  }

  /**
   * Signals if this task is still open.
   */
  @JsonProperty("isOpen")
  public boolean isOpen() {
    return mIsOpen;
  }

  /**
   * The date of inspection when applicable.
   */
  public String getDateOfInspection() {
    return mDateOfInspection;
  }

  /**
   * The due date for this task.
   */
  public String getDueAt() {
    return mDueAt;
  }

  /**
   * A list of {@link UserSnippet}s assigned to this task.
   */
  public List<UserSnippet> getAssignees() {
    return mAssignees;
  }

  /**
   * The date when this task has been closed.
   */
  public String getClosedAt() {
    return mClosedAt;
  }

  /**
   * The user who closed the task.
   */
  public UserSnippet getClosedBy() {
    return mClosedBy;
  }

  @Override
  public boolean isValid() {
    // A valid task needs a non-null first related OOI. getTitle() is checked last because it may
    // also read that entry; for example, a task with no title whose first entry has a title is
    // valid.
    return getId() != null && getType() != null
      && !(mForContentList == null || mForContentList.isEmpty() || mForContentList.get(0) == null)
      && getTitle() != null;
  }

  // OoiSnippetAction

  @Override
  public void apply(OoiSnippetAction ooiSnippetAction) {
    ooiSnippetAction.handle(this);
  }

  // BaseBuilder

  protected TaskSnippet(TaskSnippet.TaskBaseBuilder<?, ? extends TaskSnippet> builder) {
    super(builder);

    mForContentList = CollectionUtils.safeCopy(builder.mForContentList);
    mTeaserText = builder.mTeaserText;
    // A primitive, so an absent "isOpen" in JSON leaves false, meaning closed, rather than
    // unknown.
    mIsOpen = builder.mIsOpen;
    mDateOfInspection = builder.mDateOfInspection;
    mDueAt = builder.mDueAt;
    mAssignees = CollectionUtils.safeCopy(builder.mAssignees);
    mClosedAt = builder.mClosedAt;
    mClosedBy = builder.mClosedBy;
  }

  public static TaskSnippet.TaskBaseBuilder<?, ? extends TaskSnippet> builder() {
    return new TaskSnippet.Builder();
  }

  @Override
  public TaskSnippet.TaskBaseBuilder<?, ? extends TaskSnippet> newBuilder() {
    return new TaskSnippet.Builder(this);
  }

  /**
   * Tasks always report no community info, whatever the builder held.
   */
  @Override
  public CommunityInfo getCommunityInfo() {
    return null;
  }

  /**
   * Tasks always report no primary region, whatever the builder held.
   */
  @Override
  public RelatedRegion getPrimaryRegion() {
    return null;
  }

  // Builder

  public static final class Builder extends TaskSnippet.TaskBaseBuilder<TaskSnippet.Builder, TaskSnippet> {

    public Builder() {
    }

    @SuppressWarnings("CopyConstructorMissesField")
    public Builder(TaskSnippet taskSnippet) {
      super(taskSnippet);
    }

    @Override
    public TaskSnippet build() {
      return new TaskSnippet(this);
    }

    @Override
    protected TaskSnippet.Builder self() {
      return this;
    }
  }

  public abstract static class TaskBaseBuilder<T extends TaskSnippet.TaskBaseBuilder<T, V>, V extends TaskSnippet>
    extends Ooi.OoiBaseBuilder<T, V> {

    private List<RelatedOoi> mForContentList;

    private String mTeaserText;

    private boolean mIsOpen;

    private String mDateOfInspection;

    private String mDueAt;

    private List<UserSnippet> mAssignees;

    private String mClosedAt;

    private UserSnippet mClosedBy;

    protected TaskBaseBuilder() {
      super();
      // Every task builder starts with type TASK, which isValid requires to be non-null.
      type(OoiType.TASK);
    }

    @SuppressWarnings("CopyConstructorMissesField")
    protected TaskBaseBuilder(TaskSnippet taskSnippet) {
      super(taskSnippet);

      mForContentList = CollectionUtils.safeCopy(taskSnippet.mForContentList);
      mTeaserText = taskSnippet.mTeaserText;
      mIsOpen = taskSnippet.mIsOpen;
      mDateOfInspection = taskSnippet.mDateOfInspection;
      mDueAt = taskSnippet.mDueAt;
      mAssignees = CollectionUtils.safeCopy(taskSnippet.mAssignees);
      mClosedAt = taskSnippet.mClosedAt;
      mClosedBy = taskSnippet.mClosedBy;
    }

    /**
     * A list of {@link RelatedOoi} entries for this task.
     */
    @JsonProperty("forContentList")
    public T forContentList(List<RelatedOoi> forContentList) {
      // Stored as passed; build() copies it, and the first element drives getTitle, getCategory,
      // getPoint and isValid.
      this.mForContentList = forContentList;
      return self();
    }

    /**
     * Short teaser text for this task.
     */
    @JsonProperty("teaserText")
    public T teaserText(String teaserText) {
      this.mTeaserText = teaserText;
      return self();
    }

    /**
     * Sets the open state of the task.
     */
    @JsonProperty("isOpen")
    public T isOpen(boolean isOpen) {
      this.mIsOpen = isOpen;
      return self();
    }

    /**
     * Sets the date of inspection when applicable.
     */
    @JsonProperty("dateOfInspection")
    public T dateOfInspection(String dateOfInspection) {
      this.mDateOfInspection = dateOfInspection;
      return self();
    }

    /**
     * Sets the due date for this task.
     */
    @JsonProperty("dueAt")
    public T dueAt(String dueAt) {
      this.mDueAt = dueAt;
      return self();
    }

    /**
     * Sets the list of {@link UserSnippet}s assigned to this task.
     */
    @JsonProperty("assignees")
    public T assignees(List<UserSnippet> assignees) {
      this.mAssignees = assignees;
      return self();
    }

    /**
     * The date when this task has been closed.
     */
    @JsonProperty("closedAt")
    public T closedAt(String closedAt) {
      this.mClosedAt = closedAt;
      return self();
    }

    /**
     * Sets the user who closed the task.
     */
    @JsonProperty("closedBy")
    public T closedBy(UserSnippet closedBy) {
      this.mClosedBy = closedBy;
      return self();
    }
  }
}
