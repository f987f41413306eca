package com.zendelix.sdk.objects.ooi.snippet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

/**
 * Deserialized through Builder; JSON field names map to the builder setters below.
 */
@JsonDeserialize(builder = GuideSnippet.Builder.class)
@SuppressWarnings({"WeakerAccess", "unused"})
public class GuideSnippet extends Ooi {

   private final BoundingBox mBbox;
   private final String      mTeaserText;
   private final Category    mGuideCategory;
   private final RelatedRegion      mGuideRegion;

   /**
    * The bounding box of this entity, i.e., the limiting box coordinates in all directions.
    *
    * @return The bounding box, or {@code null}.
    */
   @Nullable
   public BoundingBox getBbox()
   {
      return mBbox;
   }

   /**
    * Return a short, human-readable text describing the content of the guide.
    *
    * <i>Added for {@link OoiType#GUIDE}.</i>
    *
    * @return A short, human-readable text describing the content of the guide, or {@code null}.
    */
   @Nullable
   public String getTeaserText()
   {
      return mTeaserText;
   }

   /**
    * The guide category.
    *
    * <i>Added for {@link OoiType#GUIDE}.</i>
    *
    * @return The guide category.
    */
   @Nullable
   public Category getGuideCategory()
   {
      return mGuideCategory;
   }

   /**
    * Possible guide geographical region.
    *
    * <i>Added for {@link OoiType#GUIDE}.</i>
    *
    * @return The guide geographical region, or {@code null} if the optional value is not set.
    */
   @Nullable
   public RelatedRegion getGuideRegion()
   {
      return mGuideRegion;
   }

   @Override
   public void apply(@NonNull
   OoiSnippetAction action)
   {
      action.handle(this);
   }

   @Override
   public boolean isValid()
   {
      // A guide counts as valid with id, title and type only; bounding box, category and region
      // may all be null.
      return (getId() != null && getTitle() != null && getType() != null);
   }

   // All fields are taken by reference from the builder, with no copying or defaults.
   protected GuideSnippet(GuidePageBaseBuilder<?, ? extends GuideSnippet> builder)
   {
      super(builder);

      mBbox = builder.mBbox;
      mTeaserText = builder.mTeaserText;
      mGuideCategory = builder.mGuideCategory;
      mGuideRegion = builder.mGuideRegion;
   }

   public static GuidePageBaseBuilder<?, ? extends GuideSnippet> builder()
   {
      return new Builder();
   }

   @SuppressWarnings("unchecked")
   @Override
   public GuidePageBaseBuilder<?, ? extends GuideSnippet> newBuilder()
   {
      return new Builder(this);
   }

   public static abstract class GuidePageBaseBuilder<T extends GuidePageBaseBuilder<T, V>, V extends GuideSnippet> extends Ooi.OoiBaseBuilder<T, V>
   {
      private BoundingBox mBbox;
      private String      mTeaserText;
      private Category    mGuideCategory;
      private RelatedRegion      mGuideRegion;

      protected GuidePageBaseBuilder()
      {
         // The type is preset so a plain builder yields a guide snippet without an explicit type()
         // call.
         type(OoiType.GUIDE);
      }

      protected GuidePageBaseBuilder(GuideSnippet snippet)
      {
         // The base builder copies the shared Ooi fields before the guide fields are taken over.
         super(snippet);

         mBbox = snippet.mBbox;
         mTeaserText = snippet.mTeaserText;
         mGuideCategory = snippet.mGuideCategory;
         mGuideRegion = snippet.mGuideRegion;
      }

      /**
       * A short human-readable text describing the content of the entity.
       *
       * @param teaserText Teaser text or {@code null}.
       * @return This builder.
       */
      @SuppressWarnings("unused")
      @JsonProperty("teaserText")
      public T teaserText(@Nullable
      String teaserText)
      {
         mTeaserText = teaserText;
         return self();
      }

      /**
       * The bounding box of this guide.
       *
       * @param bbox The bounding box.
       * @return This builder.
       */
      @JsonProperty("bbox")
      public T bbox(@Nullable BoundingBox bbox)
      {
         mBbox = bbox;
         return self();
      }

      /**
       * Set the guide category.
       *
       * @param guideCategory The guide category.
       * @return This builder.
       */
      @SuppressWarnings("unused")
      @JsonProperty("guideCategory")
      public T guideCategory(@Nullable
      Category guideCategory)
      {
         mGuideCategory = guideCategory;
         return self();
      }

      /**
       * Set the guide geographical region.
       *
       * @param guideRegion The guide geographical region.
       * @return This builder.
       */
      @SuppressWarnings("unused")
      @JsonProperty("guideRegion")
      public T guideRegion(@Nullable
      RelatedRegion guideRegion)
      {
         mGuideRegion = guideRegion;
         return self();
      }
   }

   // Concrete builder; self() returns this so the generic setters chain on Builder.
   public static final class Builder extends GuidePageBaseBuilder<Builder, GuideSnippet>
   {
      public Builder()
      {}

      public Builder(GuideSnippet ooi)
      {
         super(ooi);
      }

      @Override
      public GuideSnippet build()
      {
         return new GuideSnippet(this);
      }

      @NonNull
      @Override
      protected Builder self()
      {
         return this;
      }
   }
}
