package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A list of segments that belong together, with an optional original path and metadata.
 * <p>
 * Example:
 * <pre>
 * {
 *   "segments" : [ ... ],
 *   "isModified" : false,
 *   "original" : { ... },
 *   "meta" : {
 *     "inputType" : "routing",
 *     "routing" : { ... },
 *     "summary" : { ... }
 *  }
 * }
 * </pre>
 * If <b>isModified</b> is {@code false}, an existing summary in the meta object is kept as it is; otherwise the
 * summary is recalculated from the segments unless it is forced.
 */
@JsonDeserialize(builder = TourPath.Builder.class)
public class TourPath
    extends IdObject {

  private final List<Segment> mSegments;
  private final boolean mIsModified;
  private final OriginalPath mOriginal;
  private final Meta mMeta;

  /**
   * The {@link Segment}s of the TourPath.
   */
  public List<Segment> getSegments() {
    return mSegments;
  }

  /**
   * Return {@code true} if the TourPath is modified.
   */
  @JsonProperty("isModified")
  public boolean isModified() {
    return mIsModified;
  }

  /**
   * Optional original path.
   */
  public OriginalPath getOriginal() {
    return mOriginal;
  }

  /**
   * Metadata object for the TourPath.
   */
  public Meta getMeta() {
    return mMeta;
  }

  /**
   * Returns {@code true} if all required properties of the object have values and are valid.
   */
  @Override
  public boolean isValid() {
    return super.isValid()
        && mMeta != null;
  }

  /**
   * Calculate the point using the {@link Segment} list.
   */
  @JsonIgnore
  public ApiLocation getPoint() {
    return SegmentUtils.getPoint(mSegments);
  }

  /**
   * Convert the TourPath to a GeoJSON {@link GeoJsonFeatureCollection}.
   */
  @JsonIgnore
  public GeoJsonFeatureCollection asGeoJson() {
    return SegmentUtils.asGeoJson(mSegments);
  }

  @JsonIgnore
  public BoundingBox getBbox() {
    return SegmentUtils.getBbox(mSegments);
  }

  /**
   * Return {@code true} if the TourPath is empty.
   * <p>
   * A TourPath is empty if its segments are empty.
   */
  @JsonIgnore
  public boolean isEmpty() {
    return mSegments.isEmpty();
  }

  private TourPath(Builder builder) {
    super(builder);

    // The input type and default routing are read from the builder's meta before the segments are
    // prepared, because every segment falls back to them and the summary below is calculated from
    // the prepared segments.
    InputType inputType = null;
    Routing defaultRouting = null;
    if (builder.mMeta != null) {
      inputType = builder.mMeta.mInputType;
      defaultRouting = builder.mMeta.mRouting;
    }
    // The builder list is copied, so adding segments to the builder after build() does not change
    // this TourPath.
    mSegments = prepareSegments(CollectionUtils.safeCopy(builder.mSegments), inputType, defaultRouting);

    mIsModified = builder.mIsModified;
    mOriginal = builder.mOriginal;

    // Create the summary if it's not set, or the object has been modified
    // and `force` is not set
    if (builder.mMeta != null && builder.mMeta.mSummary != null && !(mIsModified && !builder.mMeta.mForceSummary)) {
      mMeta = builder.mMeta;
    } else {
      // TourPathSummary.from reads mSegments and mMeta through the getters, so mSegments must be
      // assigned before this point. At this point mMeta is still null, so a GPX input type is not
      // seen by from() here.
      mMeta = (builder.mMeta != null
          ? builder.mMeta.newBuilder().summary(TourPathSummary.from(this, builder.mMeta.mSummary)).build()
          : Meta.builder().summary(TourPathSummary.from(this, null)).build());
    }
  }

  /**
   * Returns a new list in which every segment has a resolved input type, and has a routing only
   * when its type is ROUTING. A segment with no input type takes the path's input type, or MANUAL
   * if the path has none. A ROUTING segment with no routing takes the path's default routing, and
   * drops to MANUAL if there is still none. A last segment without a point takes the final
   * coordinate of the segment before it.
   */
  private static List<Segment> prepareSegments(List<Segment> segments, InputType inputType, Routing defaultRouting) {
    // Consolidate the `inputType` and `routing` for all diverging segments
    List<Segment> preparedSegments = new ArrayList<>();
    for (int i = 0; i < segments.size(); i++) {
      Segment segment = segments.get(i);

      // A segment without meta is treated as having empty meta, so the defaults below still apply
      // to it.
      Segment.Meta segmentMeta = (segment.getMeta() != null ? segment.getMeta() :
          Segment.Meta.builder().build());

      InputType segmentInputType = segmentMeta.getInputType();
      if (segmentInputType == null) {
        segmentInputType = (inputType != null ? inputType : InputType.MANUAL);
      }

      Routing segmentRouting = segmentMeta.getRouting();
      if (segmentInputType == InputType.ROUTING) {
        if (segmentRouting == null && defaultRouting != null) {
          segmentRouting = defaultRouting;
        }
        // Fall back to manual if there's no routing meta information
        if (segmentRouting == null) {
          segmentInputType = InputType.MANUAL;
        }
      } else {
        // Non-routing segments never carry routing information, even if it was set on them.
        segmentRouting = null;
      }

      // A last segment without a point takes the last coordinate of the previous segment
      if (i > 0 &&
          i == segments.size() - 1 &&
          segments.get(i).getPoint() == null) {
        List<ApiLocation> previousCoordinates = segments.get(i - 1).getMain().joinedCoordinates();
        // If the previous segment has no coordinates, this last segment is skipped with continue,
        // so it is left out of the result entirely.
        if (previousCoordinates.size() < 1) {
          continue;
        }
        ApiLocation lastPoint = previousCoordinates.get(previousCoordinates.size() - 1);
        segmentMeta = segmentMeta.newBuilder()
            .point(lastPoint)
            .build();
      }
      preparedSegments.add(segment.newBuilder()
          .meta(segmentMeta.newBuilder()
              .inputType(segmentInputType)
              .routing(segmentRouting)
              .build())
          .build());
    }
    return preparedSegments;
  }

  /**
   * Create a new {@link Builder} instance with {@code isModified} already set to {@code true}.
   * <p>
   * Add {@link Segment}s to the builder and then call {@link Builder#build()} to get the new TourPath object.
   */
  public static Builder builder() {
    return new Builder()
        .isModified(true);
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * The metadata object for TourPath.
   */
  @JsonDeserialize(builder = Meta.Builder.class)
  public static class Meta {

    private final String mOriginalTourId;
    private final InputType mInputType;
    private final Routing mRouting;
    private final TourPathSummary mSummary;
    private final ObjectNode mAdditional;
    private final boolean mForceSummary;
    private final Map<String, Object> mAdditionalFields;

    private Meta(Builder builder) {
      mOriginalTourId = builder.mOriginalTourId;
      mInputType = (builder.mInputType != null ? builder.mInputType : InputType.MANUAL);
      mRouting = (mInputType == InputType.ROUTING && builder.mRouting == null ? Routing.builder().build() :
          builder.mRouting);
      mSummary = builder.mSummary;
      // The additional node is deep-copied, so later changes to the builder's node do not reach
      // this meta.
      mAdditional = (builder.mAdditional != null ? builder.mAdditional.deepCopy() : null);
      mForceSummary = builder.mForceSummary;
      // An empty map is stored as null. getAdditionalFields() then returns a fresh empty map.
      mAdditionalFields = ((builder.mAdditionalFields == null || builder.mAdditionalFields.isEmpty()) ? null :
          new HashMap<>(builder.mAdditionalFields));
    }

    public String getOriginalTourId() {
      return mOriginalTourId;
    }

    public InputType getInputType() {
      return mInputType;
    }

    public Routing getRouting() {
      return mRouting;
    }

    /**
     * The summary information for TourPath.
     */
    public TourPathSummary getSummary() {
      return mSummary;
    }

    public ObjectNode getAdditional() {
      return mAdditional;
    }

    /**
     * Get an additional field.
     */
    public Object get(String key) {
      // This returns null for an absent key, because getAdditionalFields() never returns null.
      return getAdditionalFields().get(key);
    }

    @JsonAnyGetter
    protected Map<String, Object> getAdditionalFields() {
      return (mAdditionalFields == null ? new HashMap<>() : mAdditionalFields);
    }

    public static Builder builder() {
      return new Builder();
    }

    public Builder newBuilder() {
      return new Builder(this);
    }

    public static final class Builder {

      private String mOriginalTourId;
      private InputType mInputType;
      private Routing mRouting;
      private TourPathSummary mSummary;
      private ObjectNode mAdditional;
      private boolean mForceSummary = false;
      private Map<String, Object> mAdditionalFields;

      public Builder() {
      }

      public Builder(Meta other) {
        mOriginalTourId = other.mOriginalTourId;
        mInputType = other.mInputType;
        mRouting = other.mRouting;
        mAdditional = (other.mAdditional != null ? other.mAdditional.deepCopy() : null);
        mSummary = other.mSummary;
        // The force flag is not carried over from the copied meta. It must be set again through
        // summary(summary, true).
        mForceSummary = false;
        mAdditionalFields = ((other.mAdditionalFields == null || other.mAdditionalFields.isEmpty()) ? null :
            new HashMap<>(other.mAdditionalFields));
      }

      @JsonProperty("originalTourId")
      public Builder originalTourId(String originalTourId) {
        mOriginalTourId = originalTourId;
        return this;
      }

      @JsonProperty("inputType")
      public Builder inputType(InputType inputType) {
        mInputType = inputType;
        return this;
      }

      @JsonProperty("routing")
      public Builder routing(Routing routing) {
        mRouting = routing;
        return this;
      }

      /**
       * Set the summary information for the TourPath, without forcing it.
       */
      @JsonProperty("summary")
      public Builder summary(TourPathSummary summary) {
        return summary(summary, false);
      }

      /**
       * Set the summary information for the TourPath.
       *
       * @param summary      The summary object
       * @param forceSummary If this is {@code true} the given summary is kept even if the TourPath is modified.
       */
      public Builder summary(TourPathSummary summary, boolean forceSummary) {
        mSummary = summary;
        mForceSummary = forceSummary;
        return this;
      }

      @JsonProperty("additional")
      public Builder additional(ObjectNode objectNode) {
        mAdditional = objectNode;
        return this;
      }

      /**
       * Set an additional field.
       */
      @JsonAnySetter
      public Builder set(String key, Object value) {
        if (mAdditionalFields == null) {
          mAdditionalFields = new HashMap<>();
        }
        if (value == null) {
          mAdditionalFields.remove(key);
        } else {
          mAdditionalFields.put(key, value);
        }
        return this;
      }

      public Meta build() {
        return new Meta(this);
      }
    }
  }

  /**
   * The builder for {@link TourPath} objects.
   */
  public static final class Builder
      extends BaseBuilder<Builder, TourPath> {

    private List<Segment> mSegments;
    private boolean mIsModified = false;
    private OriginalPath mOriginal;
    private Meta mMeta;

    /**
     * Each new builder gets a random UUID as its id. Deserialization or the copy builder replaces
     * it.
     */
    public Builder() {
      mId = UUID.randomUUID().toString();
    }

    public Builder(TourPath other) {
      // The copy builder always sets isModified to true, whatever the source path had.
      super(other);

      mSegments = CollectionUtils.safeCopy(other.mSegments);
      mIsModified = true;
      mOriginal = other.mOriginal;
      mMeta = other.mMeta;
    }

    @JsonProperty("segments")
    public Builder segments(List<Segment> segments) {
      mSegments = segments;
      return this;
    }

    @JsonProperty("isModified")
    public Builder isModified(boolean isModified) {
      mIsModified = isModified;
      return this;
    }

    @JsonProperty("original")
    public Builder original(OriginalPath original) {
      mOriginal = original;
      return this;
    }

    @JsonProperty("meta")
    public Builder meta(Meta meta) {
      mMeta = meta;
      return this;
    }

    /**
     * Add a new segment to the tour. Initialize the segment list if needed.
     */
    public Builder add(Segment segment) {
      if (mSegments == null) {
        mSegments = new ArrayList<>();
      }
      mSegments.add(segment);
      return this;
    }

    /**
     * Insert a new segment to the tour at the position {@code position}. Initialize the segment list if needed.
     */
    public Builder add(int position, Segment segment) {
      if (mSegments == null) {
        mSegments = new ArrayList<>();
      }
      // A position at or beyond the end appends the segment. A negative position is passed to
      // List.add and throws.
      if (position < mSegments.size()) {
        mSegments.add(position, segment);
      } else {
        mSegments.add(segment);
      }
      return this;
    }

    /**
     * Remove an existing segment from the tour.
     */
    public Builder remove(Segment segment) {
      if (mSegments != null) {
        mSegments.remove(segment);
      }
      return this;
    }

    /**
     * Remove the segment at the position {@code position} from the tour.
     */
    public Builder remove(int position) {
      // Positions outside the list are ignored silently.
      if (mSegments != null && position >= 0 && position < mSegments.size()) {
        mSegments.remove(position);
      }
      return this;
    }

    /**
     * Replace the segment at the position {@code position} of the tour.
     */
    public Builder replace(int position, Segment segment) {
      // Positions outside the list are ignored, and the list size stays the same.
      if (mSegments != null && position >= 0 && position < mSegments.size()) {
        mSegments.remove(position);
        mSegments.add(position, segment);
      }
      return this;
    }

    @Override
    public TourPath build() {
      return new TourPath(this);
    }

    @Override
    protected Builder self() {
      return this;
    }
  }

}
