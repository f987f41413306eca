/*
 * Holds the descriptive metadata of a content object as an immutable value: author, source,
 * timestamp, translations, ranking, workflow state, premium price, licence, external info,
 * permissions and display options. Jackson builds it through the nested Builder by calling the
 * @JsonProperty-annotated setter for each JSON key present and then build(). The private
 * constructor reads every builder field and passes the three sets through
 * CollectionUtils.safeCopy. newBuilder() goes the other way, loading an instance into a Builder so
 * a caller can change a few fields and build a new Meta. The two enums map JSON strings to
 * constants and keep the same string in mRawValue.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

@JsonDeserialize(builder = Meta.Builder.class)
public class Meta {

  private final Author mAuthor;
  private final Source mSource;
  private final Timestamp mTimestamp;
  private final Set<String> mTranslations;
  /**
   * Primitive, so it can never be null; the constructor turns an unset ranking into -1.
   */
  private final int mRanking;
  private final WorkflowState mWorkflow;
  private final PriceInfo mPremium;
  private final License mLicense;
  private final IdObject mExternalInfo;
  private final Set<Permission> mPermissions;
  private final Set<DisplayOption> mDisplayOptions;

  public Author getAuthor() {
    return mAuthor;
  }

  public Source getSource() {
    return mSource;
  }

  public Timestamp getTimestamp() {
    return mTimestamp;
  }

  public Set<String> getTranslations() {
    return mTranslations;
  }

  public int getRanking() {
    return mRanking;
  }

  public WorkflowState getWorkflow() {
    return mWorkflow;
  }

  public PriceInfo getPremium() {
    return mPremium;
  }

  public License getLicense() {
    return mLicense;
  }

  public IdObject getExternalInfo() {
    return mExternalInfo;
  }

  public Set<Permission> getPermissions() {
    return mPermissions;
  }

  public Set<DisplayOption> getDisplayOptions() {
    return mDisplayOptions;
  }

  private Meta(Builder builder) {
    mAuthor = builder.mAuthor;
    mSource = builder.mSource;
    mTimestamp = builder.mTimestamp;
    mTranslations = CollectionUtils.safeCopy(builder.mTranslations);
    // The builder holds an Integer so an absent "ranking" key stays null, and that case becomes -1
    // here. Example: builder().build().getRanking() returns -1, while ranking(7) yields 7. An
    // explicit ranking(null) also yields -1.
    mRanking = builder.mRanking != null ? builder.mRanking : -1;
    mWorkflow = builder.mWorkflow;
    mPremium = builder.mPremium;
    mLicense = builder.mLicense;
    mExternalInfo = builder.mExternalInfo;
    mPermissions = CollectionUtils.safeCopy(builder.mPermissions);
    mDisplayOptions = CollectionUtils.safeCopy(builder.mDisplayOptions);
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public enum WorkflowState {
    @JsonProperty("new")
    NEW("new"),

    @JsonProperty("published")
    PUBLISHED("published"),

    @JsonProperty("completed")
    COMPLETED("completed"),

    @JsonProperty("approved")
    APPROVED("approved"),

    @JsonProperty("incomplete")
    INCOMPLETE("incomplete"),

    @JsonProperty("deleted")
    DELETED("deleted"),

    @JsonProperty("waste")
    WASTE("waste"),

    @JsonProperty("rejected")
    REJECTED("rejected");

    WorkflowState(String tripRole) {
      this.mRawValue = tripRole;
    }

    public final String mRawValue;
  }

  /**
   * Display flags; as with WorkflowState, each mRawValue repeats the JSON name, for example
   * SHOW_CONDENSED carries "showCondensed".
   */
  public enum DisplayOption {
    @JsonProperty("showAdFree")
    SHOW_AD_FREE("showAdFree"),

    @JsonProperty("showCondensed")
    SHOW_CONDENSED("showCondensed");

    DisplayOption(String option) {
      mRawValue = option;
    }

    public final String mRawValue;
  }

  public static final class Builder {
    private Author mAuthor;
    private Source mSource;
    private Timestamp mTimestamp;
    private Set<String> mTranslations;
    /**
     * Boxed so that build() can tell an unset ranking (null) from an explicit 0.
     */
    private Integer mRanking;
    private WorkflowState mWorkflow;
    private PriceInfo mPremium;
    private License mLicense;
    private IdObject mExternalInfo;
    private Set<Permission> mPermissions;
    private Set<DisplayOption> mDisplayOptions;

    public Builder() {
    }

    /**
     * Copy constructor behind newBuilder(). mRanking is unboxed from the built value, so a missing
     * ranking comes back as -1 rather than null and stays -1 on the next build.
     */
    public Builder(Meta meta) {
      mAuthor = meta.mAuthor;
      mSource = meta.mSource;
      mTimestamp = meta.mTimestamp;
      mTranslations = CollectionUtils.safeCopy(meta.mTranslations);
      mRanking = meta.mRanking;
      mWorkflow = meta.mWorkflow;
      mPremium = meta.mPremium;
      mLicense = meta.mLicense;
      mExternalInfo = meta.mExternalInfo;
      mPermissions = CollectionUtils.safeCopy(meta.mPermissions);
      mDisplayOptions = CollectionUtils.safeCopy(meta.mDisplayOptions);
    }

    @JsonProperty("author")
    public Builder author(Author val) {
      this.mAuthor = val;
      return this;
    }

    @JsonProperty("source")
    public Builder source(Source val) {
      this.mSource = val;
      return this;
    }

    @JsonProperty("timestamp")
    public Builder timestamp(Timestamp val) {
      this.mTimestamp = val;
      return this;
    }

    /**
     * Stores the given set reference as is; it only passes through safeCopy when build() runs.
     */
    @JsonProperty("translations")
    public Builder translations(Set<String> val) {
      this.mTranslations = val;
      return this;
    }

    @JsonProperty("ranking")
    public Builder ranking(Integer val) {
      this.mRanking = val;
      return this;
    }

    @JsonProperty("workflow")
    public Builder workflow(WorkflowState val) {
      this.mWorkflow = val;
      return this;
    }

    @JsonProperty("premium")
    public Builder premium(PriceInfo val) {
      this.mPremium = val;
      return this;
    }

    @JsonProperty("license")
    public Builder license(License val) {
      this.mLicense = val;
      return this;
    }

    @JsonProperty("externalInfo")
    public Builder externalInfo(IdObject val) {
      this.mExternalInfo = val;
      return this;
    }

    @JsonProperty("permissions")
    public Builder permissions(Set<Permission> val) {
      this.mPermissions = val;
      return this;
    }

    @JsonProperty("displayOptions")
    public Builder displayOptions(Set<DisplayOption> val) {
      this.mDisplayOptions = val;
      return this;
    }

    /**
     * May be called more than once; each call creates a new Meta from the builder's current
     * fields.
     */
    public Meta build() {
      return new Meta(this);
    }
  }
}
