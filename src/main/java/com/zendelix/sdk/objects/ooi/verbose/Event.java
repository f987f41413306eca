/*
 * Models a detailed event that adds images, texts, coordinates, related regions, a winter flag,
 * location info and linked object references to the EventSnippet base. Jackson deserializes it
 * through the nested Builder: each @JsonProperty setter stores one key, and build() passes the
 * builder to the private constructor. That constructor fixes the values in final fields. Every
 * OoiDetailedBuilder property is stored, so none is reported as unsupported. newBuilder() and the
 * copying Builder constructor yield an editable copy, and asSnippet() returns the base snippet
 * type.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.LocationInfo;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = Event.Builder.class)
public class Event extends EventSnippet implements OoiDetailed {

  private final List<Image> mImages;
  private final Texts mTexts;
  private final List<CoordinatesItem> mCoordinates;
  private final List<RelatedRegion> mRegions;
  private final boolean mIsWinter;
  private final LocationInfo mLocationInfo;
  private final List<IdObject> mOois;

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

  public LocationInfo getLocationInfo() {
    return mLocationInfo;
  }

  public List<IdObject> getOois() {
    return mOois;
  }

  @Override
  public void apply(OoiDetailedAction action) {
    // The static type of this picks the handle overload written for events.
    action.handle(this);
  }

  @Override
  public EventSnippet asSnippet() {
    return new EventSnippet.Builder(this).build();
  }

  private Event(Builder builder) {
    super(builder);

    mImages = CollectionUtils.safeCopy(builder.mImages);
    mTexts = builder.mTexts;
    mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    mRegions = CollectionUtils.safeCopy(builder.mRegions);
    mIsWinter = builder.mIsWinter;
    // LocationInfo is held by reference, so a built event and any builder seeded from it share the
    // same instance.
    mLocationInfo = builder.mLocationInfo;
    mOois = CollectionUtils.safeCopy(builder.mOois);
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

  public static final class Builder extends EventBaseBuilder<Builder, Event>
      implements OoiDetailedBuilder<Builder, Event> {

    private List<Image> mImages;
    private Texts mTexts;
    private List<CoordinatesItem> mCoordinates;
    private List<RelatedRegion> mRegions;
    private boolean mIsWinter;
    private LocationInfo mLocationInfo;
    private List<IdObject> mOois;

    /**
     * Jackson creates builders through this constructor, so every deserialized event is typed
     * EVENT. Each one starts with an empty image list for addImage and removeImage, while the
     * other lists stay null until they are set.
     */
    public Builder() {
      type(OoiType.EVENT);
      this.mImages = new ArrayList<>();
    }

    public Builder(Event event) {
      super(event);

      mImages = CollectionUtils.safeCopy(event.mImages);
      this.mTexts = event.mTexts;
      this.mCoordinates = CollectionUtils.safeCopy(event.mCoordinates);
      this.mRegions = CollectionUtils.safeCopy(event.mRegions);
      this.mIsWinter = event.mIsWinter;
      this.mLocationInfo = event.mLocationInfo;
      mOois = CollectionUtils.safeCopy(event.mOois);
    }

    @Override
    @JsonProperty("images")
    public Builder images(List<Image> images) {
      // Replaces the working list, so later addImage and removeImage calls modify the list passed
      // in.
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
      mCoordinates = coordinates;

      return this;
    }

    @JsonProperty("regions")
    public Builder regions(List<RelatedRegion> regions) {
      mRegions = regions;

      return this;
    }

    @JsonProperty("locationInfo")
    public Builder locationInfo(LocationInfo locationInfo) {
      mLocationInfo = locationInfo;

      return this;
    }

    @JsonProperty("oois")
    public Builder oois(List<IdObject> oois) {
      mOois = oois;

      return this;
    }

    @Override
    @JsonProperty("isWinter")
    public Builder isWinter(boolean isWinter) {
      // Unlike Comment, which drops this value, an event keeps the flag and returns it from
      // isWinter().
      mIsWinter = isWinter;

      return this;
    }

    @Override
    public Builder addImage(Image image) {
      // Uses true as the default for insertFirst.
      return addImage(image, true);
    }

    @Override
    public Builder addImage(Image image, boolean insertFirst) {
      // Where the image lands depends on insertFirst, which is passed through to
      // OoiUtils.addImage.
      OoiUtils.addImage(mImages, image, insertFirst);
      return this;
    }

    @Override
    public Builder removeImage(Image image) {
      OoiUtils.removeImage(mImages, image);
      return this;
    }

    @Override
    public Event build() {
      return new Event(this);
    }

    @Override
    protected Builder self() {
      return this;
    }
  }
}
