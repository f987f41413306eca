/*
 * Models a detailed comment object that Jackson deserializes through the nested Builder. The
 * Builder's @JsonProperty setters receive the JSON keys, and build() then hands the builder to the
 * private constructor. On top of the CommentSnippet base, a comment carries images, texts and a
 * list of answer references. Coordinates and the winter flag are not supported here, so their
 * getters return fixed values and their setters only print a notice. newBuilder() seeds a builder
 * from an existing instance so a changed copy can be built, and asSnippet() turns the object back
 * into the base snippet type.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = Comment.Builder.class)
public class Comment extends CommentSnippet implements OoiDetailed {

  private final List<Image> mImages;
  private final Texts mTexts;
  private final List<IdObject> mAnswers;

  @Override
  public List<Image> getImages() {
    return mImages;
  }

  @Override
  public Texts getTexts() {
    return mTexts;
  }

  /**
   * Always null, because the builder discards any coordinates it is given.
   */
  @Override
  public List<CoordinatesItem> getCoordinates() {
    return null;
  }

  public List<IdObject> getAnswers() {
    return mAnswers;
  }

  /**
   * The explicit name keeps the JSON key "isWinter"; otherwise Jackson would derive "winter" from
   * the is-prefixed getter. For this type the value is always false.
   */
  @Override
  @JsonProperty("isWinter")
  public boolean isWinter() {
    return false;
  }

  /**
   * Double dispatch: the static type of this picks the handle overload written for comments.
   */
  @Override
  public void apply(OoiDetailedAction action) {
    action.handle(this);
  }

  @Override
  public CommentSnippet asSnippet() {
    // Seeds CommentSnippet.Builder with this instance, so callers get the base snippet type
    // instead of the detailed one.
    return new CommentSnippet.Builder(this).build();
  }

  private Comment(Builder builder) {
    super(builder);

    mImages = CollectionUtils.safeCopy(builder.mImages);
    mTexts = builder.mTexts;
    mAnswers = CollectionUtils.safeCopy(builder.mAnswers);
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

  public static final class Builder extends CommentBaseBuilder<Builder, Comment>
      implements OoiDetailedBuilder<Builder, Comment> {

    private List<Image> mImages;
    private Texts mTexts;
    private List<IdObject> mAnswers;

    /**
     * Jackson creates the builder through this constructor. Every deserialized comment therefore
     * gets the COMMENT type and a non-null image list that addImage and removeImage can act on,
     * until images() replaces that list.
     */
    public Builder() {
      type(OoiType.COMMENT);
      this.mImages = new ArrayList<>();
    }

    public Builder(Comment comment) {
      super(comment);
      mImages = CollectionUtils.safeCopy(comment.mImages);
      this.mTexts = comment.mTexts;
      mAnswers = CollectionUtils.safeCopy(comment.mAnswers);
    }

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
      // The value is dropped and only a notice goes to standard error, so JSON that carries
      // coordinates still deserializes.
      System.err.println("This type does not support the coordinates property");
      return this;
    }

    @JsonProperty("answers")
    public Builder answers(List<IdObject> answers) {
      mAnswers = answers;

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
    public Comment build() {
      return new Comment(this);
    }

    @Override
    protected Builder self() {
      return this;
    }
  }
}
