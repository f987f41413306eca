/*
 * Models a detailed document that adds only texts to the DocumentSnippet base. Images, coordinates
 * and the winter flag are unsupported. getImages returns a fresh empty list, getCoordinates
 * returns null and isWinter returns false. The builder's setters and image methods for those
 * properties only print a notice on standard error. Jackson deserializes through the nested
 * Builder, and newBuilder() or the snippet-based constructor seed a builder from an existing
 * object.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.DocumentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = Document.Builder.class)
public class Document extends DocumentSnippet implements OoiDetailed {

  private final Texts mTexts;

  @Override
  @JsonIgnore
  public List<Image> getImages() {
    return new ArrayList<>();
  }

  @Override
  public Texts getTexts() {
    return mTexts;
  }

  @Override
  public List<CoordinatesItem> getCoordinates() {
    return null;
  }

  /**
   * Ignored in JSON, unlike Comment or Event, which write an "isWinter" key.
   */
  @JsonIgnore
  @Override
  public boolean isWinter() {
    return false;
  }

  @Override
  public void apply(OoiDetailedAction action) {
    action.handle(this);
  }

  @Override
  public DocumentSnippet asSnippet() {
    return new DocumentSnippet.Builder(this).build();
  }

  private Document(Builder builder) {
    super(builder);
    mTexts = builder.mTexts;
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

  public static final class Builder extends DocumentBaseBuilder<Builder, Document>
      implements OoiDetailedBuilder<Builder, Document> {

    private Texts mTexts;

    /**
     * No image list is created, because every image operation on this builder only prints a
     * notice.
     */
    public Builder() {
      type(OoiType.DOCUMENT);
    }

    /**
     * Starts from a plain snippet, so texts stay null until texts() is called. The annotation
     * silences the inspection warning about the uncopied field.
     */
    @SuppressWarnings("CopyConstructorMissesField")
    public Builder(DocumentSnippet template) {
      super(template);
    }

    /**
     * A Document argument picks this overload over the DocumentSnippet one because it is the more
     * specific type, so newBuilder() keeps the texts.
     */
    public Builder(Document document) {
      super(document);
      this.mTexts = document.mTexts;
    }

    @Override
    @JsonProperty("images")
    public Builder images(List<Image> images) {
      System.err.println("This type does not support the images property");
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
      // Forwards with insertFirst set to true; the two-argument form only prints a notice.
      return addImage(image, true);
    }

    @Override
    public Builder addImage(Image image, boolean insertFirst) {
      System.err.println("This type does not support the images property");
      return this;
    }

    @Override
    public Builder removeImage(Image image) {
      System.err.println("This type does not support the images property");
      return this;
    }

    @Override
    public Document build() {
      return new Document(this);
    }

    @Override
    protected Builder self() {
      return this;
    }
  }
}
