/*
 * Holds the detailed form of a story: images, texts, coordinates, related regions, a winter flag,
 * linked objects and content elements on top of what StorySnippet carries. Values go in only
 * through the nested Builder, which Jackson also uses to read JSON because of the JsonDeserialize
 * annotation. The private constructor takes each field from the builder once, and the object has
 * no setters afterwards. newBuilder starts a builder from an existing story to make edited copies,
 * and asSnippet turns it back into the lighter snippet type.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;
import com.zendelix.sdk.objects.project.PageWidgetItem;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson builds instances by calling the no-argument Builder constructor, then the
 * JsonProperty-named setter for each key it finds, then build().
 */
@JsonDeserialize(builder = Story.Builder.class)
public class Story extends StorySnippet implements OoiDetailed {

  private final List<Image> mImages;
  private final Texts mTexts;
  private final List<CoordinatesItem> mCoordinates;
  private final List<RelatedRegion> mRegions;
  private final boolean mIsWinter;
  private final List<IdObject> mOois;
  private final List<PageWidgetItem> mContentElements;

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

  /**
   * The annotation fixes the JSON key as isWinter; Jackson's default naming for a boolean
   * is-getter would otherwise write it as winter.
   */
  @JsonProperty("isWinter")
  @Override
  public boolean isWinter() {
    return mIsWinter;
  }

  public List<RelatedRegion> getRegions() {
    return mRegions;
  }

  public List<IdObject> getOois() {
    return mOois;
  }

  public List<PageWidgetItem> getContentElements() {
    return mContentElements;
  }

  @Override
  public void apply(OoiDetailedAction action) {
    // Passes itself with static type Story, so the handle overload is chosen at compile time from
    // that type.
    action.handle(this);
  }

  @Override
  public StorySnippet asSnippet() {
    // The snippet builder is given this whole story, but the result is typed as StorySnippet, so
    // none of the getters declared only here are reachable through it.
    return new StorySnippet.Builder(this).build();
  }

  /**
   * super(builder) runs first so the snippet fields come from the same builder; list fields go
   * through CollectionUtils.safeCopy, while texts and the winter flag are taken as they are.
   */
  private Story(Builder builder) {
    super(builder);
    mImages = CollectionUtils.safeCopy(builder.mImages);
    mTexts = builder.mTexts;
    mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
    mRegions = CollectionUtils.safeCopy(builder.mRegions);
    mIsWinter = builder.mIsWinter;
    mOois = CollectionUtils.safeCopy(builder.mOois);
    mContentElements = CollectionUtils.safeCopy(builder.mContentElements);
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder extends StoryBaseBuilder<Builder, Story>
    implements OoiDetailedBuilder<Builder, Story> {

    private List<Image> mImages;
    private Texts mTexts;
    private List<CoordinatesItem> mCoordinates;
    private List<RelatedRegion> mRegions;
    private boolean mIsWinter;
    private List<IdObject> mOois;
    private List<PageWidgetItem> mContentElements;

    public Builder() {
      // A fresh builder is stamped with the STORY type, and images starts as an empty list so
      // addImage works without calling images first; the other lists stay null until set.
      type(OoiType.STORY);
      mImages = new ArrayList<>();
    }

    /**
     * Used by newBuilder to start from an existing story's values; the snippet fields are passed
     * on through super(other), and no type is set here.
     */
    public Builder(Story other) {
      super(other);
      mImages = CollectionUtils.safeCopy(other.mImages);
      mTexts = other.mTexts;
      mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
      mRegions = CollectionUtils.safeCopy(other.mRegions);
      mIsWinter = other.mIsWinter;
      mOois = CollectionUtils.safeCopy(other.mOois);
      mContentElements = CollectionUtils.safeCopy(other.mContentElements);
    }

    @JsonProperty("regions")
    public Builder regions(List<RelatedRegion> relatedRegions) {
      this.mRegions = relatedRegions;
      return this;
    }

    @JsonProperty("oois")
    public Builder oois(List<IdObject> oois) {
      this.mOois = oois;
      return this;
    }

    @JsonProperty("contentElements")
    public Builder contentElements(List<PageWidgetItem> contentElements) {
      this.mContentElements = contentElements;
      return this;
    }

    @JsonProperty("images")
    @Override
    public Builder images(List<Image> images) {
      // Replaces the list outright, so later addImage and removeImage calls act on the list passed
      // in here.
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
      // Delegates with duplicate checking switched on.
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
    public Story build() {
      return new Story(this);
    }
  }
}
