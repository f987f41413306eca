/*
 * Holds the detailed form of a tour: its route geometry, media, related regions and points of
 * interest, and linked reports, maps and stage tours. It also carries season and exposition data,
 * optional client-edit, mountaineering and winter info, and waypoints. The route can arrive two
 * ways, as a plain GeoJSON geometry under geoJson or as a TourPath under track. Both are stored
 * and serialized separately, while getGeoJson merges them into one geometry for callers. isValid
 * accepts a tour only when one of them is present or it carries the premium label, and
 * construction goes through the nested Builder, which Jackson also uses to read JSON.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Exposition;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Media;
import com.zendelix.sdk.objects.ooi.MountaineeringInfo;
import com.zendelix.sdk.objects.ooi.RelatedPoi;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Season;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.TourClientEdit;
import com.zendelix.sdk.objects.ooi.WayTypeInfo;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.WinterInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@JsonDeserialize(builder = Tour.Builder.class)
public class Tour extends TourSnippet implements OoiDetailed {

  private final List<Image> mImages;
  private final Texts mTexts;
  private final List<CoordinatesItem> mCoordinates;
  /**
   * This holds the raw geometry from the geoJson key. It is kept apart from mTourPath so both can
   * be written back unchanged.
   */
  private final GeoJson mGeoJson;
  private final TourPath mTourPath;
  private final Media mMedia;
  private final List<RelatedRegion> mRegions;
  private final List<RelatedPoi> mPois;
  private final List<IdObject> mAccessibilityReports;
  private final List<IdObject> mAvalancheRegions;
  private final List<IdObject> mLiterature;
  private final List<IdObject> mMaps;
  private final Season mSeason;
  private final List<IdObject> mStageTours;
  private final boolean mIsWinter;
  private final Set<Exposition> mExposition;
  private final WayTypeInfo mWayTypeInfo;
  private final TourClientEdit mClientEdit;
  private final MountaineeringInfo mMountaineeringInfo;
  private final WinterInfo mWinterInfo;
  private final List<Waypoint> mWaypoints;

  public List<RelatedRegion> getRegions() {
    return mRegions;
  }

  public Media getMedia() {
    return mMedia;
  }

  /**
   * The geoJSON path of this {@link Tour} object as set on the builder.
   * {@link #getGeoJson()} prefers the track over this one.
   */
  @JsonProperty("geoJson")
  protected GeoJson getDefaultGeoJson() {
    // This getter is protected but annotated, so Jackson still writes the field under geoJson;
    // unlike getGeoJson, it can return null.
    return mGeoJson;
  }

  /**
   * The path of this {@link Tour} object as {@link TourPath}.
   */
  @JsonProperty("track")
  public TourPath getPath() {
    // This reads the same field as getTourPath; this getter is the one bound to the track key.
    return mTourPath;
  }

  // Prefers the track, falls back to the geoJSON, else an empty line string
  @JsonIgnore
  public GeoJson getGeoJson() {
    // For example, a tour built with both path(p) and geoJson(g) returns p.asGeoJson() and ignores
    // g. With neither set, it builds a new empty LineString on each call, so the result is never
    // null.
    if (mTourPath != null) {
      return mTourPath.asGeoJson();
    }
    if (mGeoJson != null) {
      return mGeoJson;
    }
    return LineString.builder().build();
  }

  /**
   * JsonIgnore keeps these derived views out of serialization, so the stored values go out only
   * through geoJson and track.
   */
  @JsonIgnore
  public String getGeoJsonString() {
    // This cannot meet a null, because getGeoJson falls back to an empty line string.
    return getGeoJson().asJson();
  }

  public List<RelatedPoi> getPois() {
    return mPois;
  }

  public TourPath getTourPath() {
    return mTourPath;
  }

  public List<IdObject> getAccessibilityReports() {
    return mAccessibilityReports;
  }

  public List<IdObject> getAvalancheRegions() {
    return mAvalancheRegions;
  }

  public List<IdObject> getLiterature() {
    return mLiterature;
  }

  public List<IdObject> getMaps() {
    return mMaps;
  }

  public Season getSeason() {
    return mSeason;
  }

  public List<IdObject> getStageTours() {
    return mStageTours;
  }

  public Set<Exposition> getExposition() {
    return mExposition;
  }

  public WayTypeInfo getWayTypeInfo() {
    return mWayTypeInfo;
  }

  /**
   * NON_NULL drops the clientEdit key entirely when it is unset, instead of writing null; the two
   * getters below behave the same way.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public TourClientEdit getClientEdit() {
    return mClientEdit;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public MountaineeringInfo getMountaineeringInfo() {
    return mMountaineeringInfo;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public WinterInfo getWinterInfo() {
    return mWinterInfo;
  }

  public List<Waypoint> getWaypoints() {
    return mWaypoints;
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

  @JsonProperty("isWinter")
  @Override
  public boolean isWinter() {
    return mIsWinter;
  }

  @Override
  public void apply(OoiDetailedAction action) {
    // Passes itself with static type Tour, so the handle overload is chosen at compile time from
    // that type.
    action.handle(this);
  }

  @Override
  public TourSnippet asSnippet() {
    // The result is typed TourSnippet, so route geometry, media and the other detailed fields are
    // not reachable through it.
    return new TourSnippet.Builder(this).build();
  }

  @Override
  public boolean isValid() {
    // Example: a tour that passes the base checks but has no geoJson and no track is valid only
    // with Label.PREMIUM; once either path source is set, the label does not matter.
    // super.isValid() is evaluated first, and a failing base check short-circuits the rest.
    return super.isValid() && (mGeoJson != null || mTourPath != null || hasLabel(Label.PREMIUM));
  }

  /**
   * The constructor is protected rather than private, so a subclass can call it. List and set
   * fields go through CollectionUtils.safeCopy, and the rest are taken as given.
   */
  protected Tour(Builder builder) {
    super(builder);
    mImages = CollectionUtils.safeCopy(builder.mImages);
    mTexts = builder.mTexts;
    mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    // Both path sources are kept, and which one wins is decided only when getGeoJson is read.
    mGeoJson = builder.mGeoJson;
    mTourPath = builder.mTourPath;
    mMedia = builder.mMedia;
    mRegions = CollectionUtils.safeCopy(builder.mRegions);
    mPois = CollectionUtils.safeCopy(builder.mPois);
    mAccessibilityReports = CollectionUtils.safeCopy(builder.mAccessibilityReports);
    mAvalancheRegions = CollectionUtils.safeCopy(builder.mAvalancheRegions);
    mLiterature = CollectionUtils.safeCopy(builder.mLiterature);
    mMaps = CollectionUtils.safeCopy(builder.mMaps);
    mSeason = builder.mSeason;
    mStageTours = CollectionUtils.safeCopy(builder.mStageTours);
    mIsWinter = builder.mIsWinter;
    mExposition = CollectionUtils.safeCopy(builder.mExposition);
    mWayTypeInfo = builder.mWayTypeInfo;
    mClientEdit = builder.mClientEdit;
    mMountaineeringInfo = builder.mMountaineeringInfo;
    mWinterInfo = builder.mWinterInfo;
    mWaypoints = CollectionUtils.safeCopy(builder.mWaypoints);
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder extends TourBaseBuilder<Builder, Tour>
    implements OoiDetailedBuilder<Builder, Tour> {

    private List<Image> mImages;
    private Texts mTexts;
    private List<CoordinatesItem> mCoordinates;
    private GeoJson mGeoJson;
    private TourPath mTourPath;
    private Media mMedia;
    private List<RelatedRegion> mRegions;
    private List<RelatedPoi> mPois;
    private List<IdObject> mAccessibilityReports;
    private List<IdObject> mAvalancheRegions;
    private List<IdObject> mLiterature;
    private List<IdObject> mMaps;
    private Season mSeason;
    private List<IdObject> mStageTours;
    private boolean mIsWinter;
    private Set<Exposition> mExposition;
    private WayTypeInfo mWayTypeInfo;
    private TourClientEdit mClientEdit;
    private MountaineeringInfo mMountaineeringInfo;
    private WinterInfo mWinterInfo;
    private List<Waypoint> mWaypoints;

    public Builder() {
      // Stamps the TOUR type; only images is pre-created, and every other list and the exposition
      // set stay null until set.
      type(OoiType.TOUR);
      mImages = new ArrayList<>();
    }

    /**
     * Used by newBuilder. Geometry, path and the info objects are taken by reference, while
     * collections go through safeCopy.
     */
    public Builder(Tour other) {
      super(other);
      this.mImages = CollectionUtils.safeCopy(other.mImages);
      this.mTexts = other.mTexts;
      this.mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
      this.mGeoJson = other.mGeoJson;
      this.mTourPath = other.mTourPath;
      this.mMedia = other.mMedia;
      this.mRegions = CollectionUtils.safeCopy(other.mRegions);
      this.mPois = CollectionUtils.safeCopy(other.mPois);
      this.mAccessibilityReports = CollectionUtils.safeCopy(other.mAccessibilityReports);
      this.mAvalancheRegions = CollectionUtils.safeCopy(other.mAvalancheRegions);
      this.mLiterature = CollectionUtils.safeCopy(other.mLiterature);
      this.mMaps = CollectionUtils.safeCopy(other.mMaps);
      this.mSeason = other.mSeason;
      this.mStageTours = CollectionUtils.safeCopy(other.mStageTours);
      this.mIsWinter = other.mIsWinter;
      this.mExposition = CollectionUtils.safeCopy(other.mExposition);
      this.mWayTypeInfo = other.mWayTypeInfo;
      this.mClientEdit = other.mClientEdit;
      this.mMountaineeringInfo = other.mMountaineeringInfo;
      this.mWinterInfo = other.mWinterInfo;
      this.mWaypoints = CollectionUtils.safeCopy(other.mWaypoints);
    }

    @JsonProperty("geoJson")
    public Builder geoJson(GeoJsonGeometry<?> geometry) {
      // Accepts any GeoJsonGeometry and stores it under the wider GeoJson type. It can coexist
      // with a track, but the track wins in getGeoJson.
      this.mGeoJson = geometry;
      return this;
    }

    @JsonProperty("track")
    public Builder path(TourPath path) {
      // This is bound to the track key, matching getPath on the way out.
      this.mTourPath = path;
      return this;
    }

    @JsonProperty("media")
    public Builder media(Media media) {
      this.mMedia = media;
      return this;
    }

    @JsonProperty("regions")
    public Builder regions(List<RelatedRegion> relatedRegions) {
      this.mRegions = relatedRegions;
      return this;
    }

    @JsonProperty("pois")
    public Builder pois(List<RelatedPoi> relatedPois) {
      this.mPois = relatedPois;
      return this;
    }

    @JsonProperty("accessibilityReports")
    public Builder accessibilityReports(List<IdObject> ooiSnippets) {
      this.mAccessibilityReports = ooiSnippets;
      return this;
    }

    @JsonProperty("avalancheRegions")
    public Builder avalancheRegions(List<IdObject> ooiSnippets) {
      this.mAvalancheRegions = ooiSnippets;
      return this;
    }

    @JsonProperty("literature")
    public Builder literature(List<IdObject> ooiSnippets) {
      this.mLiterature = ooiSnippets;
      return this;
    }

    @JsonProperty("maps")
    public Builder maps(List<IdObject> ooiSnippets) {
      this.mMaps = ooiSnippets;
      return this;
    }

    @JsonProperty("season")
    public Builder season(Season season) {
      this.mSeason = season;
      return this;
    }

    @JsonProperty("stageTours")
    public Builder stageTours(List<IdObject> ooiSnippets) {
      this.mStageTours = ooiSnippets;
      return this;
    }

    @JsonProperty("exposition")
    public Builder exposition(Set<Exposition> exposition) {
      this.mExposition = exposition;
      return this;
    }

    @JsonProperty("clientEdit")
    public Builder clientEdit(TourClientEdit clientEdit) {
      this.mClientEdit = clientEdit;
      return this;
    }

    @JsonProperty("wayTypeInfo")
    public Builder wayTypeInfo(WayTypeInfo wayTypeInfo) {
      this.mWayTypeInfo = wayTypeInfo;
      return this;
    }

    @JsonProperty("mountaineeringInfo")
    public Builder mountaineeringInfo(MountaineeringInfo mountaineeringInfo) {
      this.mMountaineeringInfo = mountaineeringInfo;
      return this;
    }

    @JsonProperty("winterInfo")
    public Builder winterInfo(WinterInfo winterInfo) {
      this.mWinterInfo = winterInfo;
      return this;
    }

    @JsonProperty("waypoints")
    public Builder waypoints(List<Waypoint> waypoints) {
      this.mWaypoints = waypoints;
      return this;
    }

    @JsonProperty("images")
    @Override
    public Builder images(List<Image> images) {
      // Replaces the image list, so later addImage and removeImage calls act on the list passed
      // here.
      this.mImages = images;
      return this;
    }

    @JsonProperty("texts")
    @Override
    public Builder texts(Texts texts) {
      this.mTexts = texts;
      return this;
    }

    @JsonProperty("coordinates")
    @Override
    public Builder coordinates(List<CoordinatesItem> coordinates) {
      this.mCoordinates = coordinates;
      return this;
    }

    @JsonProperty("isWinter")
    @Override
    public Builder isWinter(boolean winter) {
      this.mIsWinter = winter;
      return this;
    }

    @Override
    public Builder addImage(Image image) {
      // Duplicate checking is on by default; call the two-argument form with false to skip it.
      return addImage(image, true);
    }

    @Override
    public Builder addImage(Image image, boolean checkForDuplicate) {
      OoiUtils.addImage(mImages, image, checkForDuplicate);
      return this;
    }

    @Override
    public Builder removeImage(Image image) {
      OoiUtils.removeImage(mImages, image);
      return this;
    }

    @Override
    protected Builder self() {
      return this;
    }

    @Override
    public Tour build() {
      // Nothing is checked here, so call isValid on the result to see whether it has a usable path
      // or the premium label.
      return new Tour(this);
    }
  }

}
