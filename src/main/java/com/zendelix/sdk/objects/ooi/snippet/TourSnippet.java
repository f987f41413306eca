package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.Difficulty;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.RatingInfo;
import com.zendelix.sdk.objects.ooi.StageTourInfo;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The full details of a tour OOI.
 */
@JsonDeserialize(builder = TourSnippet.Builder.class)
public class TourSnippet extends Ooi {

  private final BoundingBox mBbox;

  private final Set<Label> mLabels;

  private final List<Tag> mProperties;

  private final List<Tag> mSeals;

  private final RatingInfo mRatingInfo;

  private final Metrics mMetrics;

  private final OpenState mOpenState;

  private final boolean mIsStagesTour;

  private final List<StageTourInfo> mStageTourInfo;

  private final List<Difficulty> mDifficulties;

  /**
   * The bounding box of this tour.
   */
  public BoundingBox getBbox() {
    return mBbox;
  }

  /**
   * An unordered set of {@link Label} objects.
   */
  public Set<Label> getLabels() {
    return mLabels;
  }

  /**
   * An unordered list of {@link Tag} objects (key and value) as properties.
   */
  public List<Tag> getProperties() {
    return mProperties;
  }

  /**
   * An unordered list of {@link Tag} objects specifying seals for this tour.
   */
  public List<Tag> getSeals() {
    return mSeals;
  }

  /**
   * Metrics describe aggregated values calculated from the underlying track
   * geometry.
   */
  public Metrics getMetrics() {
    return mMetrics;
  }

  /**
   * Current open state of this tour.
   */
  public OpenState getOpenState() {
    return mOpenState;
  }

  /**
   * Get if this tour is a stage tour.
   */
  @JsonProperty("isStagesTour")
  public boolean isStagesTour() {
    return mIsStagesTour;
  }

  /**
   * Only available when this tour is a stage tour. Each entry contains a title
   * and teaser for a stage.
   */
  public List<StageTourInfo> getStageTourInfo() {
    return mStageTourInfo;
  }

  /**
   * Rating information about this tour.
   */
  public RatingInfo getRatingInfo() {
    return mRatingInfo;
  }

  /**
   * Get a list of difficulties for this tour providing local-dependent hints
   * and the calculated difficulty value for this tour.
   */
  public List<Difficulty> getDifficulties() {
    return mDifficulties;
  }

  /**
   * Returns true when {@link #getLabels()} is not null and it contains an entry
   * for the given label.
   */
  public boolean hasLabel(Label label) {
    return mLabels != null && mLabels.contains(label);
  }

  // OoiSnippetAction

  @Override
  public void apply(OoiSnippetAction ooiSnippetAction) {
    ooiSnippetAction.handle(this);
  }

  // BaseBuilder

  protected TourSnippet(TourSnippet.TourBaseBuilder<?, ? extends TourSnippet> builder) {
    super(builder);

    mBbox = builder.mBbox;
    // Each collection is copied with safeCopy, so the built tour is not changed when the builder
    // changes afterwards, for example through addLabel.
    mLabels = CollectionUtils.safeCopy(builder.mLabels);
    mProperties = CollectionUtils.safeCopy(builder.mProperties);
    mSeals = CollectionUtils.safeCopy(builder.mSeals);
    mRatingInfo = builder.mRatingInfo;
    mMetrics = builder.mMetrics;
    // Defaults a missing open state to UNKNOWN, so getOpenState() never returns null on a built
    // tour.
    mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
    // A primitive, so a missing "isStagesTour" reads as false. getStageTourInfo is expected to
    // matter only when this is true.
    mIsStagesTour = builder.mIsStagesTour;
    mStageTourInfo = CollectionUtils.safeCopy(builder.mStageTourInfo);
    mDifficulties = CollectionUtils.safeCopy(builder.mDifficulties);
  }

  public static TourSnippet.TourBaseBuilder<?, ? extends TourSnippet> builder() {
    return new TourSnippet.Builder();
  }

  @Override
  public TourSnippet.TourBaseBuilder<?, ? extends TourSnippet> newBuilder() {
    return new TourSnippet.Builder(this);
  }

  // Builder

  public static final class Builder extends TourSnippet.TourBaseBuilder<TourSnippet.Builder, TourSnippet> {

    public Builder() {
    }

    @SuppressWarnings("CopyConstructorMissesField")
    public Builder(TourSnippet tourSnippet) {
      super(tourSnippet);
    }

    @Override
    public TourSnippet build() {
      return new TourSnippet(this);
    }

    @Override
    protected TourSnippet.Builder self() {
      return this;
    }
  }

  public abstract static class TourBaseBuilder<T extends TourSnippet.TourBaseBuilder<T, V>, V extends TourSnippet>
    extends Ooi.OoiBaseBuilder<T, V> {

    private BoundingBox mBbox;

    private Set<Label> mLabels;

    private List<Tag> mProperties;

    private List<Tag> mSeals;

    private RatingInfo mRatingInfo;

    private Metrics mMetrics;

    private OpenState mOpenState;

    private boolean mIsStagesTour;

    private List<StageTourInfo> mStageTourInfo;

    private List<Difficulty> mDifficulties;

    protected TourBaseBuilder() {
      super();
      // Every tour builder starts with type TOUR unless type(...) is called later.
      type(OoiType.TOUR);
    }

    @SuppressWarnings("CopyConstructorMissesField")
    protected TourBaseBuilder(TourSnippet tourSnippet) {
      super(tourSnippet);

      mBbox = tourSnippet.mBbox;
      mLabels = CollectionUtils.safeCopy(tourSnippet.mLabels);
      mProperties = CollectionUtils.safeCopy(tourSnippet.mProperties);
      mSeals = CollectionUtils.safeCopy(tourSnippet.mSeals);
      mRatingInfo = tourSnippet.mRatingInfo;
      mMetrics = tourSnippet.mMetrics;
      // Copies the already defaulted value, so a rebuilt tour keeps UNKNOWN rather than null.
      mOpenState = tourSnippet.mOpenState;
      mIsStagesTour = tourSnippet.mIsStagesTour;
      mStageTourInfo = CollectionUtils.safeCopy(tourSnippet.mStageTourInfo);
      mDifficulties = CollectionUtils.safeCopy(tourSnippet.mDifficulties);
    }

    /**
     * Sets the bounding box for this tour.
     */
    @JsonProperty("bbox")
    public T bbox(BoundingBox bbox) {
      this.mBbox = bbox;
      return self();
    }

    /**
     * Sets a set of {@link Label} objects.
     */
    @JsonProperty("labels")
    public T labels(Set<Label> labels) {
      // Stored without a copy. addLabel and removeLabel then change the caller's set, which must
      // be modifiable.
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
     * Sets a list of {@link Tag} objects specifying seals for this tour.
     */
    @JsonProperty("seals")
    public T seals(List<Tag> seals) {
      this.mSeals = seals;
      return self();
    }

    /**
     * Sets the rating information about this tour.
     */
    @JsonProperty("ratingInfo")
    public T ratingInfo(RatingInfo ratingInfo) {
      this.mRatingInfo = ratingInfo;
      return self();
    }

    /**
     * Sets the metrics for this tour.
     */
    @JsonProperty("metrics")
    public T metrics(Metrics metrics) {
      this.mMetrics = metrics;
      return self();
    }

    /**
     * Sets the current open state of this tour.
     */
    @JsonProperty("openState")
    public T openState(OpenState openState) {
      this.mOpenState = openState;
      return self();
    }

    /**
     * Signals if this tour is a stage tour.
     */
    @JsonProperty("isStagesTour")
    public T isStagesTour(boolean isStagesTour) {
      this.mIsStagesTour = isStagesTour;
      return self();
    }

    /**
     * Sets the stage tour information for this tour.
     */
    @JsonProperty("stageTourInfo")
    public T stageTourInfo(List<StageTourInfo> stageTourInfo) {
      this.mStageTourInfo = stageTourInfo;
      return self();
    }

    /**
     * Sets the list of difficulties for this tour.
     */
    @JsonProperty("difficulties")
    public T difficulties(List<Difficulty> difficulties) {
      this.mDifficulties = difficulties;
      return self();
    }

    /**
     * Adds an entry to the list of {@link Label}s.
     */
    public T addLabel(Label label) {
      // Creates the set on first use, so tours without addLabel calls keep null labels.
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
      // Removing from a tour without labels does nothing and does not create an empty set.
      if (mLabels != null) {
        mLabels.remove(label);
      }

      return self();
    }
  }
}
