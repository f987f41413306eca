/*
 * Holds the summary numbers of a TourPath and builds them through Builder, which Jackson also uses
 * to read JSON. The package-level from() computes a fresh summary by walking the path's segments
 * and can start from an earlier summary so that its extra fields carry over. Optional doubles keep
 * their raw value but are returned as null when NaN or infinite, so NON_NULL drops them from
 * output. JSON keys without a named property go into a map through the builder's any-setter and
 * are written back flat by the any-getter.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.AscentDescent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Summary information for {@link TourPath} objects, such as length, ascent / descent and minimum / maximum altitude, duration and so on.
 * <p>
 * Example:
 * <pre>
 * {
 *   "ascent" : 0.0,
 *   "descent" : 0.0,
 *   "length" : 3920.222934138198,
 *   "trackDistance" : 3920.222934138198,
 *   "duration" : 1141.8774719238281,
 *   "minAltitude" : 624.8163452148438,
 *   "maxAltitude" : 1026.1600341796875,
 *   ...
 * }
 * </pre>
 * Optional values that are missing, NaN or infinite are left out.
 */
@JsonDeserialize(builder = TourPathSummary.Builder.class)
public class TourPathSummary {

  // Required/non-optional fields
  private final double mAscent;
  private final double mDescent;
  private final double mLength;
  private final double mTrackDistance;
  private final double mDuration;

  // Optional fields
  private final Double mMinAltitude;
  private final Double mMaxAltitude;
  private final Double mMaxSpeed;
  private final Double mAverageSpeed;
  private final Double mMovingTime;
  private final Long mCutStartTime;
  private final Long mCutEndTime;

  /**
   * Null when the builder had no extra keys or an empty map; the constructor copies the builder's
   * map, so later builder changes do not reach a built summary.
   */
  private final Map<String, Object> mAdditionalFields;

  /**
   * Get an additional field from the summary.
   */
  public Object get(String key) {
    return getAdditionalFields().get(key);
  }

  @JsonAnyGetter
  protected Map<String, Object> getAdditionalFields() {
    // A missing map is replaced by a new empty one, so get never meets null, but writes into that
    // returned map are lost.
    return (mAdditionalFields == null ? new HashMap<>() : mAdditionalFields);
  }

  /**
   * The upwards ascent of the TourPath.
   */
  public double getAscent() {
    return mAscent;
  }

  /**
   * The downwards descent of the TourPath.
   */
  public double getDescent() {
    return mDescent;
  }

  /**
   * The length of the TourPath.
   * <p>
   * The lengths of {@link Segment.Meta#isPauseSegment() pause segments} are included.
   */
  public double getLength() {
    return mLength;
  }

  /**
   * The track distance of the TourPath.
   * <p>
   * The lengths of {@link Segment.Meta#isPauseSegment() pause segments} are excluded.
   */
  public double getTrackDistance() {
    return mTrackDistance;
  }

  /**
   * The duration of the TourPath.
   */
  public double getDuration() {
    return mDuration;
  }

  /**
   * The lowest altitude of the TourPath.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getMinAltitude() {
    // Only the getter filters; the field and newBuilder() keep the raw NaN or infinite value, so
    // it reappears in any summary rebuilt from this one.
    return (mMinAltitude == null || mMinAltitude.isNaN() || mMinAltitude.isInfinite() ? null : mMinAltitude);
  }

  /**
   * The highest altitude of the TourPath.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getMaxAltitude() {
    return (mMaxAltitude == null || mMaxAltitude.isNaN() || mMaxAltitude.isInfinite() ? null : mMaxAltitude);
  }

  /**
   * The maximum speed of the TourPath. Can be missing.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getMaxSpeed() {
    return (mMaxSpeed == null || mMaxSpeed.isNaN() || mMaxSpeed.isInfinite() ? null : mMaxSpeed);
  }

  /**
   * The average speed of the TourPath. Can be missing.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getAverageSpeed() {
    return (mAverageSpeed == null || mAverageSpeed.isNaN() || mAverageSpeed.isInfinite() ? null : mAverageSpeed);
  }

  /**
   * The moving time of the TourPath. Can be missing.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getMovingTime() {
    return (mMovingTime == null || mMovingTime.isNaN() || mMovingTime.isInfinite() ? null : mMovingTime);
  }

  /**
   * The cut start time. Can be missing.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Long getCutStartTime() {
    // Longs cannot be NaN, so the cut times are returned unfiltered.
    return mCutStartTime;
  }

  /**
   * The cut end time. Can be missing.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Long getCutEndTime() {
    return mCutEndTime;
  }

  private TourPathSummary(Builder builder) {
    mAscent = builder.mAscent;
    mDescent = builder.mDescent;
    mLength = builder.mLength;
    // A track distance of zero or less falls back to the length. For example, a builder with
    // length 3920.2 and no trackDistance gives 3920.2. from() passes 0 when every segment is a
    // pause or empty segment, so such a path reports its full length here.
    mTrackDistance = (builder.mTrackDistance <= 0.0 ? builder.mLength : builder.mTrackDistance);
    mDuration = builder.mDuration;
    mMinAltitude = builder.mMinAltitude;
    mMaxAltitude = builder.mMaxAltitude;
    mMaxSpeed = builder.mMaxSpeed;
    mAverageSpeed = builder.mAverageSpeed;
    mMovingTime = builder.mMovingTime;
    mCutStartTime = builder.mCutStartTime;
    mCutEndTime = builder.mCutEndTime;
    mAdditionalFields = ((builder.mAdditionalFields == null || builder.mAdditionalFields.isEmpty()) ? null :
        new HashMap<>(builder.mAdditionalFields));
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {

    //
    // Required fields
    //

    private double mAscent;
    private double mDescent;
    private double mLength;
    private double mTrackDistance;
    private double mDuration;

    //
    // Optional fields
    //

    private Double mMinAltitude;
    private Double mMaxAltitude;
    private Double mMaxSpeed;
    private Double mAverageSpeed;
    private Double mMovingTime;
    private Long mCutStartTime;
    private Long mCutEndTime;

    protected Map<String, Object> mAdditionalFields;

    public Builder() {
    }

    /**
     * Copies the stored fields as they are: trackDistance after its fallback, and the optional
     * doubles without the getters' filtering.
     */
    public Builder(TourPathSummary other) {
      mAscent = other.mAscent;
      mDescent = other.mDescent;
      mLength = other.mLength;
      mTrackDistance = other.mTrackDistance;
      mDuration = other.mDuration;
      mMinAltitude = other.mMinAltitude;
      mMaxAltitude = other.mMaxAltitude;
      mMaxSpeed = other.mMaxSpeed;
      mAverageSpeed = other.mAverageSpeed;
      mMovingTime = other.mMovingTime;
      mCutStartTime = other.mCutStartTime;
      mCutEndTime = other.mCutEndTime;
      mAdditionalFields = ((other.mAdditionalFields == null || other.mAdditionalFields.isEmpty()) ? null :
          new HashMap<>(other.mAdditionalFields));
    }

    @JsonProperty("ascent")
    public Builder ascent(double ascent) {
      mAscent = ascent;
      return this;
    }

    @JsonProperty("descent")
    public Builder descent(double descent) {
      mDescent = descent;
      return this;
    }

    @JsonProperty("length")
    public Builder length(double length) {
      mLength = length;
      return this;
    }

    @JsonProperty("trackDistance")
    public Builder trackDistance(double trackDistance) {
      mTrackDistance = trackDistance;
      return this;
    }

    @JsonProperty("duration")
    public Builder duration(double duration) {
      mDuration = duration;
      return this;
    }

    @JsonProperty("minAltitude")
    public Builder minAltitude(Double minAltitude) {
      mMinAltitude = minAltitude;
      return this;
    }

    @JsonProperty("maxAltitude")
    public Builder maxAltitude(Double maxAltitude) {
      mMaxAltitude = maxAltitude;
      return this;
    }

    @JsonProperty("maxSpeed")
    public Builder maxSpeed(Double maxSpeed) {
      mMaxSpeed = maxSpeed;
      return this;
    }

    @JsonProperty("averageSpeed")
    public Builder averageSpeed(Double averageSpeed) {
      mAverageSpeed = averageSpeed;
      return this;
    }

    @JsonProperty("movingTime")
    public Builder movingTime(Double movingTime) {
      mMovingTime = movingTime;
      return this;
    }

    @JsonProperty("cutStartTime")
    public Builder cutStartTime(Long startTime) {
      mCutStartTime = startTime;
      return this;
    }

    @JsonProperty("cutEndTime")
    public Builder cutEndTime(Long endTime) {
      mCutEndTime = endTime;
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
      // Passing null deletes the key, so set(key, null) removes a field set earlier.
      if (value == null) {
        mAdditionalFields.remove(key);
      } else {
        mAdditionalFields.put(key, value);
      }
      return this;
    }

    public TourPathSummary build() {
      return new TourPathSummary(this);
    }

  }

  /**
   * Create a {@link TourPathSummary} from an existing {@link TourPath} and an optional base {@link TourPathSummary},
   * preserving additional properties from the latter.
   */
  static TourPathSummary from(TourPath tourPath, TourPathSummary baseSummary) {
    // Sums and extremes are gathered in one pass over the segments. Averages and moving times are
    // collected per segment and only reduced after the loop, once it is known how many segments
    // should have provided them.
    List<Double> allAverageSpeeds = new ArrayList<>();
    List<Double> allMovingTimes = new ArrayList<>();

    // For GPX input, ascent and descent come from all joined coordinates of the path at once, and
    // the per-segment values are skipped inside the loop.
    boolean isGpxTrack = (tourPath.getMeta() != null && tourPath.getMeta().getInputType() == InputType.GPX);

    double ascent = 0d;
    double descent = 0d;
    if (isGpxTrack) {
      double[] ascentDescent = AscentDescent.calculateFor(tourPath.asGeoJson().joinedCoordinates());
      ascent = ascentDescent[0];
      descent = ascentDescent[1];
    }

    double length = 0d;
    double trackDistance = 0d;
    double duration = 0d;

    Double minAltitude = null;
    Double maxAltitude = null;
    Double maxSpeed = null;

    int pauseSegments = 0;
    int emptySegments = 0;

    // Length and duration include every segment; pause and empty segments are counted and then
    // skip all later sums.
    for (Segment segment : tourPath.getSegments()) {
      length += segment.getLength();
      duration += segment.getDuration();

      if (segment.getMeta() != null && segment.getMeta().isPauseSegment()) {
        pauseSegments += 1;
        continue;
      }

      // A segment counts as empty when its main geometry has one coordinate or none. A segment
      // with a null main is not counted as empty and is summed like any other.
      if (segment.getMain() != null && segment.getMain().joinedCoordinates().size() <= 1) {
        emptySegments += 1;
        continue;
      }

      trackDistance += segment.getLength();
      if (!isGpxTrack) {
        ascent += segment.getAscent();
        descent += segment.getDescent();
      }

      Double segmentMinAltitude = segment.getMinAltitude();
      if (segmentMinAltitude != null) {
        minAltitude = (minAltitude != null ? Math.min(minAltitude, segmentMinAltitude) : segmentMinAltitude);
      }
      Double segmentMaxAltitude = segment.getMaxAltitude();
      if (segmentMaxAltitude != null) {
        maxAltitude = (maxAltitude != null ? Math.max(maxAltitude, segmentMaxAltitude) : segmentMaxAltitude);
      }
      Double segmentMaxSpeed = segment.getMaxSpeed();
      if (segmentMaxSpeed != null) {
        maxSpeed = (maxSpeed != null ? Math.max(maxSpeed, segmentMaxSpeed) : segmentMaxSpeed);
      }

      Double segmentAverageSpeed = segment.getAverageSpeed();
      if (segmentAverageSpeed != null) {
        allAverageSpeeds.add(segmentAverageSpeed);
      }
      Double segmentMovingTime = segment.getMovingTime();
      if (segmentMovingTime != null) {
        allMovingTimes.add(segmentMovingTime);
      }
    }

    // For example, 5 segments with 1 pause and 1 empty segment give 3 segments that are expected
    // to report speed and moving time.
    int segmentsWithSpeeds = tourPath.getSegments().size() - pauseSegments - emptySegments;

    // Only set when every counted segment provided a value
    Double averageSpeed = null;
    // With 3 expected segments reporting 10, 12 and 14, the result is 36 / 3 = 12. If one of them
    // reports nothing, 2 < 3 leaves the average null. With no expected segments, 0 >= 0 holds and
    // 0.0 / 0 gives NaN, which getAverageSpeed returns as null.
    if (allAverageSpeeds.size() >= segmentsWithSpeeds) {
      double averageSpeedsSum = 0;
      for (Double speed : allAverageSpeeds) {
        averageSpeedsSum += speed;
      }
      averageSpeed = averageSpeedsSum / allAverageSpeeds.size();
    }

    Double movingTime = null;
    // The same rule as for speed, but the values are summed. When no segment is expected to
    // report, the result is 0.0, not null.
    if (allMovingTimes.size() >= segmentsWithSpeeds) {
      double movingTimesSum = 0;
      for (Double t : allMovingTimes) {
        movingTimesSum += t;
      }
      movingTime = movingTimesSum;
    }

    // Starting from the base summary's builder keeps its additional fields and cut start and end
    // times, which are not set here. Every computed field overwrites the base value, and a null
    // altitude or speed clears it.
    return (baseSummary != null ? baseSummary.newBuilder() : TourPathSummary.builder())
        .ascent(ascent)
        .descent(descent)
        .length(length)
        .trackDistance(trackDistance)
        .duration(duration)
        .minAltitude(minAltitude)
        .maxAltitude(maxAltitude)
        .maxSpeed(maxSpeed)
        .movingTime(movingTime)
        .averageSpeed(averageSpeed)
        .build();
  }

}
