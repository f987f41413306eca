/*
 * Models a detailed custom page that carries images, texts and a list of page contents on top of
 * the CustomPageSnippet base. Jackson deserializes it through the nested Builder, whose
 * @JsonProperty setters collect the keys before build() hands them to the private constructor.
 * Coordinates and the winter flag are not supported: their getters return null and false. The
 * matching setters only print a notice, so JSON that contains those keys still parses.
 * newBuilder() and the copying Builder constructor produce an editable copy, and asSnippet()
 * returns the base snippet type.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.PageContent;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = CustomPage.Builder.class)
public class CustomPage extends CustomPageSnippet implements OoiDetailed {

  private final List<Image> mImages;
  private final Texts mTexts;
  private final List<PageContent> mPageContents;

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
    // Always null, because the builder drops coordinates.
    return null;
  }

  public List<PageContent> getPageContents() {
    return mPageContents;
  }

  @Override
  @JsonProperty("isWinter")
  public boolean isWinter() {
    return false;
  }

  @Override
  public void apply(OoiDetailedAction action) {
    // The static type of this picks the handle overload written for custom pages.
    action.handle(this);
  }

  @Override
  public CustomPageSnippet asSnippet() {
    return new CustomPageSnippet.Builder(this).build();
  }

  private CustomPage(Builder builder) {
    super(builder);

    mImages = CollectionUtils.safeCopy(builder.mImages);
    mTexts = builder.mTexts;
    mPageContents = CollectionUtils.safeCopy(builder.mPageContents);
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

  public static final class Builder extends CustomPageBaseBuilder<Builder, CustomPage>
      implements OoiDetailedBuilder<Builder, CustomPage> {

    private List<Image> mImages;
    private Texts mTexts;
    private List<PageContent> mPageContents;

    /**
     * Jackson creates builders through this constructor, so deserialized pages are typed
     * CUSTOM_PAGE and start with an empty image list that addImage and removeImage modify.
     */
    public Builder() {
      type(OoiType.CUSTOM_PAGE);
      this.mImages = new ArrayList<>();
    }

    public Builder(CustomPage customPage) {
      super(customPage);
      mImages = CollectionUtils.safeCopy(customPage.mImages);
      this.mTexts = customPage.mTexts;
      mPageContents = CollectionUtils.safeCopy(customPage.mPageContents);
    }

    @JsonProperty("pageContents")
    public Builder pageContents(List<PageContent> pageContents) {
      mPageContents = pageContents;

      return this;
    }

    @Override
    @JsonProperty("images")
    public Builder images(List<Image> images) {
      // Replaces the working list, so later addImage and removeImage calls operate on this one.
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
      // The value is discarded after the notice on standard error.
      System.err.println("This type does not support the coordinates property");
      return this;
    }

    @Override
    @JsonProperty("isWinter")
    public Builder isWinter(boolean isWinter) {
      System.err.println("This type does not support the isWinter property");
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
    public CustomPage build() {
      return new CustomPage(this);
    }

    @Override
    protected Builder self() {
      return this;
    }
  }
}
