/*
 * Holds the detailed form of a task, which adds only images and texts to TaskSnippet. Coordinates
 * and the winter flag belong to the shared OoiDetailed contract but are fixed here: the getters
 * return null and false, and the matching builder setters ignore their argument. As with the other
 * detailed types, Jackson reads JSON through the nested Builder, and asSnippet converts back to a
 * TaskSnippet.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = Task.Builder.class)
public class Task extends TaskSnippet implements OoiDetailed {

  private final List<Image> mImages;
  private final Texts mTexts;

  @Override
  public List<Image> getImages() {
    return mImages;
  }

  @Override
  public Texts getTexts() {
    return mTexts;
  }

  // Tasks carry no coordinates
  @Override
  public List<CoordinatesItem> getCoordinates() {
    return null;
  }

  @JsonProperty("isWinter")
  @Override
  public boolean isWinter() {
    // This is a constant, so a task always serializes isWinter as false whatever the input held.
    return false;
  }

  @Override
  public void apply(OoiDetailedAction action) {
    action.handle(this);
  }

  @Override
  public TaskSnippet asSnippet() {
    return new TaskSnippet.Builder(this).build();
  }

  /**
   * Only images and texts are taken from the builder here; everything else comes through
   * super(builder).
   */
  private Task(Builder builder) {
    super(builder);
    mImages = CollectionUtils.safeCopy(builder.mImages);
    mTexts = builder.mTexts;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder extends TaskBaseBuilder<Builder, Task>
    implements OoiDetailedBuilder<Builder, Task> {

    private List<Image> mImages;
    private Texts mTexts;

    public Builder() {
      // Stamps the TASK type and starts with an empty image list so addImage can be called
      // straight away.
      type(OoiType.TASK);
      mImages = new ArrayList<>();
    }

    public Builder(Task other) {
      super(other);
      mImages = CollectionUtils.safeCopy(other.mImages);
      mTexts = other.mTexts;
    }

    @JsonProperty("images")
    @Override
    public Builder images(List<Image> images) {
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
      // The method is accepted so that JSON with a coordinates key still deserializes, but the
      // value is dropped and a warning goes to standard error.
      System.err.println("This type does not support the coordinates property");
      return this;
    }

    @JsonProperty("isWinter")
    @Override
    public Builder isWinter(boolean winter) {
      // As with coordinates, the flag is discarded, which keeps isWinter() false.
      System.err.println("This type does not support the isWinter property");
      return this;
    }

    @Override
    public Builder addImage(Image image) {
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
    public Task build() {
      return new Task(this);
    }
  }

}
