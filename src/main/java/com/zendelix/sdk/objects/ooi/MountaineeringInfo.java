/*
 * Describes climbing details as an immutable object that Jackson fills through the Builder. The
 * details cover meters and durations for the join point, climbing length and descent, plus wall
 * height, first-ascent, rope-length and long-extender text, and a set of ProtectionInfo values.
 * Besides the bulk setter, the builder can grow or shrink the protection set one entry at a time
 * with addProtectionInfo and removeProtectionInfo before build(). The constructor passes that set
 * through CollectionUtils.safeCopy. hasProtectionInfo answers membership queries without callers
 * checking for null first.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

@JsonDeserialize(builder = MountaineeringInfo.Builder.class)
public class MountaineeringInfo {

  /**
   * Numeric fields are primitives, so any key missing from the JSON leaves 0 or 0.0, which cannot
   * be told apart from a real zero.
   */
  private final int mJoinPointMeter;
  private final int mWallHeight;
  private final int mClimbingLengthMeter;
  private final int mDescentMeter;
  private final double mJoinPointDuration;
  private final double mClimbingLengthDuration;
  private final double mDescentDuration;
  /**
   * These three are kept as plain strings; nothing here parses them or converts units.
   */
  private final String mFirstAscent;
  private final String mRopeLength;
  private final String mLongExtender;
  private final Set<ProtectionInfo> mProtectionInfo;

  public int getJoinPointMeter() {
    return mJoinPointMeter;
  }

  public int getWallHeight() {
    return mWallHeight;
  }

  public int getClimbingLengthMeter() {
    return mClimbingLengthMeter;
  }

  public int getDescentMeter() {
    return mDescentMeter;
  }

  public double getJoinPointDuration() {
    return mJoinPointDuration;
  }

  public double getClimbingLengthDuration() {
    return mClimbingLengthDuration;
  }

  public double getDescentDuration() {
    return mDescentDuration;
  }

  public String getFirstAscent() {
    return mFirstAscent;
  }

  public String getRopeLength() {
    return mRopeLength;
  }

  public String getLongExtender() {
    return mLongExtender;
  }

  public Set<ProtectionInfo> getProtectionInfo() {
    return mProtectionInfo;
  }

  /**
   * Returns false instead of throwing when no set was supplied. With a null set every query gives
   * false; with a set holding only A, only hasProtectionInfo(A) gives true.
   */
  public boolean hasProtectionInfo(ProtectionInfo protectionInfo) {
    return (mProtectionInfo != null && mProtectionInfo.contains(protectionInfo));
  }

  private MountaineeringInfo(Builder builder) {
    mJoinPointMeter = builder.mJoinPointMeter;
    mWallHeight = builder.mWallHeight;
    mClimbingLengthMeter = builder.mClimbingLengthMeter;
    mDescentMeter = builder.mDescentMeter;
    mJoinPointDuration = builder.mJoinPointDuration;
    mClimbingLengthDuration = builder.mClimbingLengthDuration;
    mDescentDuration = builder.mDescentDuration;
    mFirstAscent = builder.mFirstAscent;
    mRopeLength = builder.mRopeLength;
    mLongExtender = builder.mLongExtender;
    mProtectionInfo = CollectionUtils.safeCopy(builder.mProtectionInfo);
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {
    private int mJoinPointMeter;
    private int mWallHeight;
    private int mClimbingLengthMeter;
    private int mDescentMeter;
    private double mJoinPointDuration;
    private double mClimbingLengthDuration;
    private double mDescentDuration;
    private String mFirstAscent;
    private String mRopeLength;
    private String mLongExtender;
    private Set<ProtectionInfo> mProtectionInfo;

    public Builder() {
    }

    /**
     * Copy constructor behind newBuilder(). Scalar fields are copied directly and the protection
     * set goes through CollectionUtils.safeCopy.
     */
    public Builder(MountaineeringInfo mountaineeringInfo) {
      mJoinPointMeter = mountaineeringInfo.mJoinPointMeter;
      mWallHeight = mountaineeringInfo.mWallHeight;
      mClimbingLengthMeter = mountaineeringInfo.mClimbingLengthMeter;
      mDescentMeter = mountaineeringInfo.mDescentMeter;
      mJoinPointDuration = mountaineeringInfo.mJoinPointDuration;
      mClimbingLengthDuration = mountaineeringInfo.mClimbingLengthDuration;
      mDescentDuration = mountaineeringInfo.mDescentDuration;
      mFirstAscent = mountaineeringInfo.mFirstAscent;
      mRopeLength = mountaineeringInfo.mRopeLength;
      mLongExtender = mountaineeringInfo.mLongExtender;
      mProtectionInfo = CollectionUtils.safeCopy(mountaineeringInfo.mProtectionInfo);
    }

    @JsonProperty("joinPointMeter")
    public Builder joinPointMeter(int val) {
      this.mJoinPointMeter = val;
      return this;
    }

    @JsonProperty("wallHeight")
    public Builder wallHeight(int val) {
      this.mWallHeight = val;
      return this;
    }

    @JsonProperty("climbingLengthMeter")
    public Builder climbingLengthMeter(int val) {
      this.mClimbingLengthMeter = val;
      return this;
    }

    @JsonProperty("descentMeter")
    public Builder descentMeter(int val) {
      this.mDescentMeter = val;
      return this;
    }

    @JsonProperty("joinPointDuration")
    public Builder joinPointDuration(double val) {
      this.mJoinPointDuration = val;
      return this;
    }

    @JsonProperty("climbingLengthDuration")
    public Builder climbingLengthDuration(double val) {
      this.mClimbingLengthDuration = val;
      return this;
    }

    @JsonProperty("descentDuration")
    public Builder descentDuration(double val) {
      this.mDescentDuration = val;
      return this;
    }

    @JsonProperty("firstAscent")
    public Builder firstAscent(String val) {
      this.mFirstAscent = val;
      return this;
    }

    @JsonProperty("ropeLength")
    public Builder ropeLength(String val) {
      this.mRopeLength = val;
      return this;
    }

    @JsonProperty("longExtender")
    public Builder longExtender(String val) {
      this.mLongExtender = val;
      return this;
    }

    @JsonProperty("protectionInfo")
    public Builder protectionInfo(Set<ProtectionInfo> val) {
      this.mProtectionInfo = val;
      return this;
    }

    /**
     * Creates a HashSet on first use, so adding can start from an empty builder. If a set was
     * supplied through protectionInfo(), the value is added to that same set object, so the
     * caller's set changes too.
     */
    public Builder addProtectionInfo(ProtectionInfo val) {
      if (this.mProtectionInfo == null) {
        this.mProtectionInfo = new HashSet<>();
      }
      this.mProtectionInfo.add(val);
      return this;
    }

    /**
     * Does nothing when no set exists yet, so removing before any add or set call leaves the
     * builder unchanged.
     */
    public Builder removeProtectionInfo(ProtectionInfo val) {
      if (this.mProtectionInfo != null) {
        this.mProtectionInfo.remove(val);
      }
      return this;
    }

    /**
     * Each call builds a new instance from the current fields, including any entries added or
     * removed so far.
     */
    public MountaineeringInfo build() {
      return new MountaineeringInfo(this);
    }
  }
}
