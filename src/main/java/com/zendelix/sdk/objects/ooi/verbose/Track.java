/*
 * Models a detailed track and the builder that Jackson uses to read it from JSON, since the class
 * is annotated to deserialize through Builder. The builder gathers images, texts, coordinates,
 * geometry, path, regions, waypoints, the winter flag and the raw GeoJSON, then build() hands
 * itself to the protected constructor, which fills the final fields. On output, the stored
 * geometry is written under "geoJson" by getDefaultGeoJson(). The public getGeoJson() instead
 * returns the path's geometry, then the stored one, then an empty line string. newBuilder()
 * reverses the flow so that an edited copy can be built.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Track object
 */
@SuppressWarnings({"unused", "UnusedReturnValue"})
@JsonDeserialize(builder = Track.Builder.class)
public class Track extends TrackSnippet implements OoiDetailed {

  // Each Jackson-mapped setter stores the value it is given and returns the same builder for
  // chaining. The base-class fields are handled by TrackBaseBuilder.
  public static final class Builder extends TrackSnippet.TrackBaseBuilder<Builder, Track> implements OoiDetailedBuilder<Builder, Track> {

    private List<Image> mImages;
    private Texts mTexts;
    private List<CoordinatesItem> mCoordinates;
    private GeoJson mGeoJson;
    private TourPath mTourPath;
    private List<RelatedRegion> mRegions;
    private boolean mIsWinter;
    private List<Waypoint> mWaypoints;
    private GeoJson mRawGeoJson;

    public Builder() {
      super();

      // A fresh builder is marked as a track, and its image list starts empty rather than null so
      // that addImage and removeImage have a list to work on.
      type(OoiType.TRACK);
      mImages = new ArrayList<>();
    }

    public Builder(Track copy) {
      // The base class copies the snippet fields first. The lists here then go through
      // CollectionUtils.safeCopy, while texts, geometry, path and raw GeoJSON are reassigned as
      // the same references.
      super(copy);

      mImages = CollectionUtils.safeCopy(copy.mImages);
      mTexts = copy.mTexts;
      mCoordinates = CollectionUtils.safeCopy(copy.mCoordinates);
      mGeoJson = copy.mGeoJson;
      mTourPath = copy.mTourPath;
      mRegions = CollectionUtils.safeCopy(copy.mRegions);
      mIsWinter = copy.mIsWinter;
      mWaypoints = CollectionUtils.safeCopy(copy.mWaypoints);
      mRawGeoJson = copy.mRawGeoJson;
    }

    /**
     * The parameter type GeoJsonGeometry<?> tells Jackson which type to read the "geoJson"
     * property as, even though the field holds the wider GeoJson.
     */
    @JsonProperty("geoJson")
    public Builder geoJson(GeoJsonGeometry<?> geoJson) {
      this.mGeoJson = geoJson;
      return this;
    }

    @JsonProperty("path")
    public Builder path(TourPath tourPath) {
      this.mTourPath = tourPath;
      return this;
    }

    @JsonProperty("regions")
    public Builder regions(List<RelatedRegion> regions) {
      this.mRegions = regions;
      return this;
    }

    @JsonProperty("waypoints")
    public Builder waypoints(List<Waypoint> waypoints) {
      this.mWaypoints = waypoints;
      return this;
    }

    @JsonProperty("rawGeoJson")
    public Builder rawGeoJson(GeoJson rawGeoJson) {
      this.mRawGeoJson = rawGeoJson;
      return this;
    }

    /**
     * This replaces the whole list, so later addImage and removeImage calls act on the list passed
     * here.
     */
    @Override
    @JsonProperty("images")
    public Builder images(List<Image> images) {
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
      // With no position given, the image goes in with asFirst set to true.
      return addImage(image, true);
    }

    @Override
    public Builder addImage(Image image, boolean asFirst) {
      OoiUtils.addImage(mImages, image, asFirst);
      return this;
    }

    @Override
    public Builder removeImage(Image image) {
      OoiUtils.removeImage(mImages, image);
      return this;
    }

    @Override
    public Track build() {
      return new Track(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Builder self() {
      return this;
    }

  }

  private final List<Image> mImages;
  private final Texts mTexts;
  private final List<CoordinatesItem> mCoordinates;
  private final GeoJson mGeoJson;
  private final TourPath mTourPath;
  private final List<RelatedRegion> mRegions;
  private final boolean mIsWinter;
  private final List<Waypoint> mWaypoints;
  private final GeoJson mRawGeoJson;

  public List<RelatedRegion> getRegions() {
    return mRegions;
  }

  /**
   * Returns the <code>&quot;geoJson&quot;</code> property of this object, if it's present, i.e.
   * not <code>null</code>. Returns <code>null</code> otherwise.
   *
   * @see GeoJson
   * @see #getGeoJson()
   */
  @JsonProperty("geoJson")
  protected GeoJson getDefaultGeoJson() {
    // Serialization writes only the stored value under "geoJson". A geometry derived from the path
    // by getGeoJson() is not written back, because that getter is ignored by Jackson.
    return mGeoJson;
  }

  /**
   * Returns the value of the <code>&quot;path&quot;</code> property of this object, if it's present, i.e.
   * not <code>null</code>. Returns <code>null</code> otherwise.
   *
   * @see TourPath
   */
  public TourPath getPath() {
    return mTourPath;
  }

  /**
   * Returns the geometry representation of this object: the path if present, otherwise the
   * <code>&quot;geoJson&quot;</code> property if present, otherwise an empty line string.
   * <p/>
   * To get all available data related to this object see {@link Track#getTexts()},
   * {@link Track#getImages()} and {@link Track#getCoordinates()}.
   */
  @JsonIgnore
  public GeoJson getGeoJson() {
    // The path takes precedence over the stored geometry. With both set, the result comes from
    // mTourPath.asGeoJson().
    if (mTourPath != null) {
      return mTourPath.asGeoJson();
    }
    if (mGeoJson != null) {
      return mGeoJson;
    }

    // With neither a path nor a geometry, the result is a newly built empty line string rather
    // than null.
    return LineString.builder().build();
  }

  /**
   * Returns the geometry object of this object encoded as a JSON string.
   */
  @JsonIgnore
  public String getGeoJsonString() {
    // This goes through getGeoJson(), so it follows the same path-then-geometry-then-empty
    // fallback.
    return getGeoJson().asJson();
  }

  public List<Waypoint> getWaypoints() {
    return mWaypoints;
  }

  public GeoJson getRawGeoJson() {
    return mRawGeoJson;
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

  @Override
  public void apply(OoiDetailedAction action) {
    // The action's handle overload for Track is chosen by the static type of this.
    action.handle(this);
  }

  @Override
  public TrackSnippet asSnippet() {
    // The snippet is built by passing this track to the TrackSnippet builder, so only the fields
    // that builder reads carry over.
    return new TrackSnippet.Builder(this).build();
  }

  @Override
  public boolean isValid() {
    // The empty line string fallback does not count here. A track is valid only if the base check
    // passes and at least one of the stored geometry or the path is present.
    return super.isValid() && (mGeoJson != null || mTourPath != null);
  }

  protected Track(Builder builder) {
    super(builder);

    // The builder's lists go through CollectionUtils.safeCopy, and the other values are taken as
    // the builder holds them.
    mImages = CollectionUtils.safeCopy(builder.mImages);
    mTexts = builder.mTexts;
    mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    mGeoJson = builder.mGeoJson;
    mTourPath = builder.mTourPath;
    mRegions = CollectionUtils.safeCopy(builder.mRegions);
    mIsWinter = builder.mIsWinter;
    mWaypoints = CollectionUtils.safeCopy(builder.mWaypoints);
    mRawGeoJson = builder.mRawGeoJson;
  }

  /**
   * @return The builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Create a new builder and copies all the properties from the original object.
   *
   * @return The builder
   */
  @Override
  public Builder newBuilder() {
    // The returned builder starts from this track's values, and building it yields a new Track
    // while this one stays as it is.
    return new Builder(this);
  }

}
