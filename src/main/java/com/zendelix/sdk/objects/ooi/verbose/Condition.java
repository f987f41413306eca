/*
 * Models a detailed condition object that adds geometry, coordinates, related regions, a winter
 * flag, linked object references and an activity reference to the ConditionSnippet base. Jackson
 * deserializes it through the nested Builder, whose @JsonProperty setters collect values until
 * build() passes the builder to the private constructor. That constructor fixes the values in
 * final fields. Unlike comments, a condition stores every OoiDetailedBuilder property, including
 * coordinates and isWinter. newBuilder() and the copying Builder constructor let callers derive a
 * changed copy, and asSnippet() gives back the base snippet type.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.Polygon;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = Condition.Builder.class)
public class Condition extends ConditionSnippet implements OoiDetailed {

  private final List<Image> mImages;
  private final Texts mTexts;
  private final GeoJson mGeoJson;
  private final List<CoordinatesItem> mCoordinates;
  private final List<RelatedRegion> mRegions;
  private final boolean mIsWinter;
  private final List<IdObject> mOois;
  private final IdObject mActivity;

  /**
   * NOTE: Returns an "undefined" dummy geometry of type polygon if no geometry
   * is set, so make sure to double check before accessing the geoJson if you
   * care about the difference between this and not having a geometry at all.
   */
  public GeoJson getGeoJson() {
    // When no geometry is set, a new empty Polygon is built on every call, so two calls never
    // return the same fallback instance.
    return mGeoJson != null ? mGeoJson : Polygon.builder().build();
  }

  @JsonIgnore
  public String getGeoJsonString() {
    return mGeoJson != null ? mGeoJson.asJson() : null;
  }

  @Override
  public List<Image> getImages() {
    return mImages;
  }

  @Override
  public Texts getTexts() {
    return mTexts;
  }

  @Override
  public List<CoordinatesItem> getCoordinates() {
    return mCoordinates;
  }

  @Override
  @JsonProperty("isWinter")
  public boolean isWinter() {
    return mIsWinter;
  }

  public List<RelatedRegion> getRegions() {
    return mRegions;
  }

  public List<IdObject> getOois() {
    return mOois;
  }

  public IdObject getActivity() {
    return mActivity;
  }

  @Override
  public void apply(OoiDetailedAction action) {
    // The static type of this picks the handle overload written for conditions.
    action.handle(this);
  }

  @Override
  public ConditionSnippet asSnippet() {
    return new ConditionSnippet.Builder(this).build();
  }

  private Condition(Builder builder) {
    super(builder);

    mImages = CollectionUtils.safeCopy(builder.mImages);
    mTexts = builder.mTexts;
    // Stored as given, which may be null; getGeoJson substitutes the dummy only when the value is
    // read.
    mGeoJson = builder.mGeoJson;
    mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    mRegions = CollectionUtils.safeCopy(builder.mRegions);
    mIsWinter = builder.mIsWinter;
    mOois = CollectionUtils.safeCopy(builder.mOois);
    mActivity = builder.mActivity;
  }

  /**
   * Returns a builder to create instances of this class.
   *
   * @return a newly created Builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns a builder initialized with the values taken from this instance.
   *
   * @return an initialized Builder
   */
  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder extends ConditionBaseBuilder<Builder, Condition>
      implements OoiDetailedBuilder<Builder, Condition> {

    private List<Image> mImages;
    private Texts mTexts;
    private GeoJson mGeoJson;
    private List<CoordinatesItem> mCoordinates;
    private List<RelatedRegion> mRegions;
    private boolean mIsWinter;
    private List<IdObject> mOois;
    private IdObject mActivity;

    public Builder() {
      // Jackson uses this constructor, so every deserialized condition is typed CONDITION and
      // starts with an empty image list for addImage and removeImage. The other builder lists stay
      // null until they are set.
      type(OoiType.CONDITION);
      this.mImages = new ArrayList<>();
    }

    public Builder(Condition condition) {
      super(condition);

      mImages = CollectionUtils.safeCopy(condition.mImages);
      this.mTexts = condition.mTexts;
      // The geometry reference is shared with the source instance.
      mGeoJson = condition.mGeoJson;
      this.mCoordinates = CollectionUtils.safeCopy(condition.mCoordinates);
      this.mRegions = CollectionUtils.safeCopy(condition.mRegions);
      this.mIsWinter = condition.mIsWinter;
      mOois = CollectionUtils.safeCopy(condition.mOois);
      this.mActivity = condition.mActivity;
    }

    @JsonProperty("geoJson")
    public Builder geoJson(GeoJson geoJson) {
      mGeoJson = geoJson;
      return this;
    }

    @JsonProperty("regions")
    public Builder regions(List<RelatedRegion> regions) {
      this.mRegions = regions;
      return this;
    }

    @JsonProperty("oois")
    public Builder oois(List<IdObject> oois) {
      mOois = oois;
      return this;
    }

    @JsonProperty("activity")
    public Builder activity(IdObject activity) {
      mActivity = activity;
      return this;
    }

    @Override
    @JsonProperty("images")
    public Builder images(List<Image> images) {
      // Replaces the working list, so later addImage and removeImage calls act on the list passed
      // here.
      this.mImages = images;
      return this;
    }

    @Override
    @JsonProperty("texts")
    public Builder texts(Texts texts) {
      this.mTexts = texts;
      return this;
    }

    @Override
    @JsonProperty("coordinates")
    public Builder coordinates(List<CoordinatesItem> coordinates) {
      this.mCoordinates = coordinates;
      return this;
    }

    @Override
    @JsonProperty("isWinter")
    public Builder isWinter(boolean isWinter) {
      this.mIsWinter = isWinter;
      return this;
    }

    @Override
    public Builder addImage(Image image) {
      // Uses true as the default for insertFirst.
      return addImage(image, true);
    }

    @Override
    public Builder addImage(Image image, boolean insertFirst) {
      OoiUtils.addImage(mImages, image, insertFirst);
      return this;
    }

    @Override
    public Builder removeImage(Image image) {
      OoiUtils.removeImage(mImages, image);
      return this;
    }

    @Override
    public Condition build() {
      return new Condition(this);
    }

    @Override
    protected Builder self() {
      return this;
    }
  }
}
