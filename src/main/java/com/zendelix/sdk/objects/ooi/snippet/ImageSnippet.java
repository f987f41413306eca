/*
 * Models an image entry as an immutable snippet that Jackson builds through the nested Builder.
 * JSON keys reach the @JsonProperty methods of ImageBaseBuilder, and build() hands the builder to
 * the protected constructor, which reads the builder's fields. The relations set records which
 * roles the image plays, using the Relation constants, and hasRelation() queries it. newBuilder()
 * starts a builder from an existing snippet so values can be changed and a new snippet built.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.AudioInfo;
import com.zendelix.sdk.objects.ooi.VideoInfo;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

@JsonDeserialize(builder = ImageSnippet.Builder.class)
@SuppressWarnings({"WeakerAccess", "unused"})
public class ImageSnippet extends Ooi {

   // Each constant holds its JSON name twice: @JsonProperty lets Jackson map a string such as
   // "isGallery" to IS_GALLERY, and mRawValue keeps the same string for use at runtime.
   public enum Relation
   {
      @JsonProperty("isPrimary")
      IS_PRIMARY("isPrimary"),
      @JsonProperty("isGallery")
      IS_GALLERY("isGallery"),
      @JsonProperty("isProfile")
      IS_PROFILE("isProfile"),
      @JsonProperty("isBackground")
      IS_BACKGROUND("isBackground"),
      @JsonProperty("isForAudioGuide")
      IS_FOR_AUDIOGUIDE("isForAudioGuide");

      public final String mRawValue;

      Relation(String rawValue)
      {
         mRawValue = rawValue;
      }
   }

   private final Set<Relation> mRelations;
   private final VideoInfo     mVideoInfo;
   private final AudioInfo     mAudioInfo;

   // Never returns null: a missing base title becomes the empty string, so callers need no null
   // check.
   @NonNull
   @Override
   public String getTitle()
   {
      return super.getTitle() != null ? super.getTitle() : "";
   }

   public Set<Relation> getRelations()
   {
      return mRelations;
   }

   @Nullable
   public VideoInfo getVideoInfo()
   {
      return mVideoInfo;
   }

   @Nullable
   public AudioInfo getAudioInfo()
   {
      return mAudioInfo;
   }

   /**
    * An image is its own primary image.
    *
    * @return An {@link IdObject} with the id of this image.
    */
   @Nullable
   @Override
   @JsonIgnore
   public IdObject getPrimaryImage()
   {
      // Builds a new IdObject on each call that holds only this image's id; @JsonIgnore keeps this
      // derived value out of JSON output.
      return IdObject.builder().id(getId()).build();
   }

   // Because getTitle() above never returns null, the title check always passes and the result
   // depends only on id and type.
   @Override
   public boolean isValid()
   {
      return (getId() != null && getType() != null && getTitle() != null);
   }

   public boolean hasRelation(@NonNull
   Relation relation)
   {
      // A snippet built without any relations answers false instead of throwing.
      return mRelations != null && mRelations.contains(relation);
   }

   @Override
   public void apply(@NonNull
   OoiSnippetAction action)
   {
      action.handle(this);
   }

   protected ImageSnippet(ImageBaseBuilder<?, ? extends ImageSnippet> builder)
   {
      super(builder);

      // safeCopy() is used here, as in the builder copy constructor.
      mRelations = CollectionUtils.safeCopy(builder.mRelations);
      mVideoInfo = builder.mVideoInfo;
      mAudioInfo = builder.mAudioInfo;
   }

   public static ImageBaseBuilder<?, ? extends ImageSnippet> builder()
   {
      return new Builder();
   }

   @SuppressWarnings("unchecked")
   @Override
   public ImageBaseBuilder<?, ? extends ImageSnippet> newBuilder()
   {
      return new Builder(this);
   }

   // T is the concrete builder type that each setter returns through self(), and V is the snippet
   // type that build() produces, so subclasses keep fluent chaining.
   public static abstract class ImageBaseBuilder<T extends ImageBaseBuilder<T, V>, V extends ImageSnippet> extends Ooi.OoiBaseBuilder<T, V>
   {
      private Set<Relation> mRelations;
      private VideoInfo     mVideoInfo;
      private AudioInfo     mAudioInfo;

      protected ImageBaseBuilder()
      {
         // Set here so that builders from builder() carry the IMAGE type without a separate call
         // to type().
         type(OoiType.IMAGE);
      }

      /**
       * Copies this class's three fields from the snippet after super(snippet) handles the base
       * part, so a builder from newBuilder() starts from the snippet's current values.
       */
      protected ImageBaseBuilder(ImageSnippet snippet)
      {
         super(snippet);

         mRelations = CollectionUtils.safeCopy(snippet.mRelations);
         mVideoInfo = snippet.mVideoInfo;
         mAudioInfo = snippet.mAudioInfo;
      }

      @SuppressWarnings("unused")
      @JsonProperty("relations")
      public T relations(@Nullable
      Set<Relation> relations)
      {
         mRelations = relations;
         return self();
      }

      @SuppressWarnings("unused")
      @JsonProperty("videoInfo")
      public T videoInfo(@Nullable
      VideoInfo videoInfo)
      {
         mVideoInfo = videoInfo;
         return self();
      }

      @SuppressWarnings("unused")
      @JsonProperty("audioInfo")
      public T audioInfo(@Nullable
      AudioInfo audioInfo)
      {
         mAudioInfo = audioInfo;
         return self();
      }

      /**
       * Creates the set lazily. For example, addRelation(IS_PRIMARY) and then
       * addRelation(IS_GALLERY) on a fresh builder leave a two-element HashSet. If relations()
       * stored a set earlier, the relation goes into that same set object.
       */
      public T addRelation(Relation relation)
      {
         if (mRelations == null) {
            mRelations = new HashSet<>();
         }
         mRelations.add(relation);
         return self();
      }

      /**
       * Does not create a set when none exists; the call then just returns the builder.
       */
      public T removeRelation(Relation relation)
      {
         if (mRelations != null) {
            mRelations.remove(relation);
         }
         return self();
      }
   }

   public static final class Builder extends ImageBaseBuilder<Builder, ImageSnippet>
   {
      public Builder()
      {}

      public Builder(ImageSnippet ooi)
      {
         super(ooi);
      }

      @Override
      public ImageSnippet build()
      {
         return new ImageSnippet(this);
      }

      /**
       * Returns this so that the setters inherited from the generic base return Builder itself.
       */
      @NonNull
      @Override
      protected Builder self()
      {
         return this;
      }
   }
}
