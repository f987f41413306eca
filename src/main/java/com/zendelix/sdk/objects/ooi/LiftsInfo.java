/*
 * Holds a snapshot of lift counts as fourteen ints: an overall total and open count, plus a total
 * and an open count for each of six lift kinds. Jackson fills it through the nested Builder,
 * calling the setter mapped to each @JsonProperty name and then build(). A property absent from
 * the JSON leaves its int at 0. The constructor is private, so builder() or newBuilder() is the
 * only way to make an instance, and every field is final once built.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Jackson deserializes through Builder rather than a constructor, so a JSON field is read only if
 * Builder has a setter mapped to its name.
 */
@JsonDeserialize(builder = LiftsInfo.Builder.class)
public class LiftsInfo {

  /**
   * Overall counts are stored as given and are not derived from the per-kind values, so total need
   * not equal the sum of the six kind totals.
   */
  private final int mTotal;

  private final int mOpen;

  private final int mRailwayTotal;

  private final int mCabinTotal;

  private final int mGondolaTotal;

  private final int mChairTotal;

  private final int mDragTotal;

  private final int mConveyorBeltTotal;

  private final int mRailwayOpen;

  private final int mCabinOpen;

  private final int mGondolaOpen;

  private final int mChairOpen;

  private final int mDragOpen;

  private final int mConveyorBeltOpen;

  public int getTotal() {
    return mTotal;
  }

  public int getOpen() {
    return mOpen;
  }

  public int getRailwayTotal() {
    return mRailwayTotal;
  }

  public int getCabinTotal() {
    return mCabinTotal;
  }

  public int getGondolaTotal() {
    return mGondolaTotal;
  }

  public int getChairTotal() {
    return mChairTotal;
  }

  public int getDragTotal() {
    return mDragTotal;
  }

  public int getConveyorBeltTotal() {
    return mConveyorBeltTotal;
  }

  public int getRailwayOpen() {
    return mRailwayOpen;
  }

  public int getCabinOpen() {
    return mCabinOpen;
  }

  public int getGondolaOpen() {
    return mGondolaOpen;
  }

  public int getChairOpen() {
    return mChairOpen;
  }

  public int getDragOpen() {
    return mDragOpen;
  }

  public int getConveyorBeltOpen() {
    return mConveyorBeltOpen;
  }

  /**
   * Copies each builder field one to one; since all are primitive ints, later changes to the
   * builder never reach a built instance.
   */
  private LiftsInfo(Builder builder) {
    mTotal = builder.mTotal;
    mOpen = builder.mOpen;
    mRailwayTotal = builder.mRailwayTotal;
    mCabinTotal = builder.mCabinTotal;
    mGondolaTotal = builder.mGondolaTotal;
    mChairTotal = builder.mChairTotal;
    mDragTotal = builder.mDragTotal;
    mConveyorBeltTotal = builder.mConveyorBeltTotal;
    mRailwayOpen = builder.mRailwayOpen;
    mCabinOpen = builder.mCabinOpen;
    mGondolaOpen = builder.mGondolaOpen;
    mChairOpen = builder.mChairOpen;
    mDragOpen = builder.mDragOpen;
    mConveyorBeltOpen = builder.mConveyorBeltOpen;
  }

  /**
   * Returns a Builder preloaded with this instance's counts, which is the way to derive a changed
   * copy: a LiftsInfo with open 4 gives newBuilder().open(5).build() with open 5 and every other
   * count unchanged, while the original still reports 4.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Mutable collector for the fourteen counts; each setter returns this so calls chain, and
   * build() can be called more than once, each time yielding a new independent LiftsInfo.
   */
  public static final class Builder {

    /**
     * Fields start at 0, so builder().total(10).build() yields total 10 and 0 for every other
     * count.
     */
    private int mTotal;

    private int mOpen;

    private int mRailwayTotal;

    private int mCabinTotal;

    private int mGondolaTotal;

    private int mChairTotal;

    private int mDragTotal;

    private int mConveyorBeltTotal;

    private int mRailwayOpen;

    private int mCabinOpen;

    private int mGondolaOpen;

    private int mChairOpen;

    private int mDragOpen;

    private int mConveyorBeltOpen;

    public Builder() {
      // Default constructor
    }

    /**
     * Copies src field by field; src must not be null, since the first read of src.mTotal would
     * throw a NullPointerException.
     */
    public Builder(final LiftsInfo src) {
      mTotal = src.mTotal;
      mOpen = src.mOpen;
      mRailwayTotal = src.mRailwayTotal;
      mCabinTotal = src.mCabinTotal;
      mGondolaTotal = src.mGondolaTotal;
      mChairTotal = src.mChairTotal;
      mDragTotal = src.mDragTotal;
      mConveyorBeltTotal = src.mConveyorBeltTotal;
      mRailwayOpen = src.mRailwayOpen;
      mCabinOpen = src.mCabinOpen;
      mGondolaOpen = src.mGondolaOpen;
      mChairOpen = src.mChairOpen;
      mDragOpen = src.mDragOpen;
      mConveyorBeltOpen = src.mConveyorBeltOpen;
    }

    /**
     * Each setter below stores one count unchanged; negative values are accepted, and calling the
     * same setter twice keeps the last value.
     */
    @JsonProperty("total")
    public Builder total(int total) {
      mTotal = total;
      return this;
    }

    @JsonProperty("open")
    public Builder open(int open) {
      mOpen = open;
      return this;
    }

    @JsonProperty("railwayTotal")
    public Builder railwayTotal(int railwayTotal) {
      mRailwayTotal = railwayTotal;
      return this;
    }

    @JsonProperty("cabinTotal")
    public Builder cabinTotal(int cabinTotal) {
      mCabinTotal = cabinTotal;
      return this;
    }

    @JsonProperty("gondolaTotal")
    public Builder gondolaTotal(int gondolaTotal) {
      mGondolaTotal = gondolaTotal;
      return this;
    }

    @JsonProperty("chairTotal")
    public Builder chairTotal(int chairTotal) {
      mChairTotal = chairTotal;
      return this;
    }

    @JsonProperty("dragTotal")
    public Builder dragTotal(int dragTotal) {
      mDragTotal = dragTotal;
      return this;
    }

    @JsonProperty("conveyorBeltTotal")
    public Builder conveyorBeltTotal(int conveyorBeltTotal) {
      mConveyorBeltTotal = conveyorBeltTotal;
      return this;
    }

    @JsonProperty("railwayOpen")
    public Builder railwayOpen(int railwayOpen) {
      mRailwayOpen = railwayOpen;
      return this;
    }

    @JsonProperty("cabinOpen")
    public Builder cabinOpen(int cabinOpen) {
      mCabinOpen = cabinOpen;
      return this;
    }

    @JsonProperty("gondolaOpen")
    public Builder gondolaOpen(int gondolaOpen) {
      mGondolaOpen = gondolaOpen;
      return this;
    }

    @JsonProperty("chairOpen")
    public Builder chairOpen(int chairOpen) {
      mChairOpen = chairOpen;
      return this;
    }

    @JsonProperty("dragOpen")
    public Builder dragOpen(int dragOpen) {
      mDragOpen = dragOpen;
      return this;
    }

    @JsonProperty("conveyorBeltOpen")
    public Builder conveyorBeltOpen(int conveyorBeltOpen) {
      mConveyorBeltOpen = conveyorBeltOpen;
      return this;
    }

    public LiftsInfo build() {
      return new LiftsInfo(this);
    }

  }

}
