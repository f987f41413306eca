/*
 * Models a knowledge page entry as an immutable snippet with a name, a teaser title, text and
 * image, a label set and a page-link flag. Jackson fills KnowledgePageBaseBuilder through its
 * @JsonProperty methods, and build() then passes the builder to the protected constructor, which
 * reads each field. Labels can be set whole with labels() or changed one at a time with addLabel()
 * and removeLabel() before building. newBuilder() loads a builder from an existing snippet so
 * values can be changed and a new snippet built.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

@JsonDeserialize(builder = KnowledgePageSnippet.Builder.class)
@SuppressWarnings({"WeakerAccess", "unused"})
public class KnowledgePageSnippet extends Ooi {

   private final String   mName;
   private final String   mTeaserTitle;
   private final String   mTeaserText;
   private final IdObject mTeaserImage;
   private final Set<Label>   mLabels;
   // This is a primitive, so a snippet whose JSON lacks providesPageLink gets the builder's
   // default of false.
   private final boolean  mProvidesPageLink;
   
   public String getName()
   {
      return mName;
   }

   public String getTeaserTitle()
   {
      return mTeaserTitle;
   }

   public String getTeaserText()
   {
      return mTeaserText;
   }

   public IdObject getTeaserImage()
   {
      return mTeaserImage;
   }

   public Set<Label> getLabels()
   {
      return mLabels;
   }

   /**
    * Checks whether this knowledge page has the given label.
    *
    * @param label The label to check.
    * @return Whether this knowledge page has the given label or not.
    */
   public boolean hasLabel(@NonNull Label label)
   {
      // Guards against a null label set and returns false rather than throwing.
      return mLabels != null && mLabels.contains(label);
   }

   public boolean providesPageLink()
   {
      return mProvidesPageLink;
   }
   
   // This check is stricter than the base fields alone because the name is required too. A page
   // that has an id, title and type but no name is invalid.
   @Override
   public boolean isValid()
   {
      return (getId() != null && getTitle() != null && getName() != null && getType() != null);
   }

   @Override
   public void apply(@NonNull
   OoiSnippetAction action)
   {
      action.handle(this);
   }

   // Only the labels pass through CollectionUtils.safeCopy; the other fields are taken exactly as
   // the builder holds them.
   protected KnowledgePageSnippet(KnowledgePageBaseBuilder<?, ? extends KnowledgePageSnippet> builder)
   {
      super(builder);

      mName = builder.mName;
      mTeaserTitle = builder.mTeaserTitle;
      mTeaserText = builder.mTeaserText;
      mTeaserImage = builder.mTeaserImage;
      mLabels = CollectionUtils.safeCopy(builder.mLabels);
      mProvidesPageLink = builder.mProvidesPageLink;
   }

   // Returns the concrete Builder, whose constructor chain sets the type to KNOWLEDGE_PAGE.
   public static KnowledgePageBaseBuilder<?, ? extends KnowledgePageSnippet> builder()
   {
      return new Builder();
   }

   @SuppressWarnings("unchecked")
   @Override
   public KnowledgePageBaseBuilder<?, ? extends KnowledgePageSnippet> newBuilder()
   {
      return new Builder(this);
   }

   public static abstract class KnowledgePageBaseBuilder<T extends KnowledgePageBaseBuilder<T, V>, V extends KnowledgePageSnippet> extends Ooi.OoiBaseBuilder<T, V>
   {
      /**
       * Stays false when the JSON omits providesPageLink or when no setter is called.
       */
      private boolean  mProvidesPageLink = false;
      private String   mName;
      private String   mTeaserTitle;
      private String   mTeaserText;
      private IdObject mTeaserImage;
      private Set<Label> mLabels;

      protected KnowledgePageBaseBuilder()
      {
         // Set here so that every freshly created builder carries the KNOWLEDGE_PAGE type without
         // a separate call to type().
         type(OoiType.KNOWLEDGE_PAGE);
      }

      /**
       * Copies the fields from an existing snippet after super(snippet) handles the base part, so
       * newBuilder() starts from the snippet's current values.
       */
      protected KnowledgePageBaseBuilder(KnowledgePageSnippet snippet)
      {
         super(snippet);

         mName = snippet.mName;
         mTeaserTitle = snippet.mTeaserTitle;
         mTeaserText = snippet.mTeaserText;
         mTeaserImage = snippet.mTeaserImage;
         mLabels = CollectionUtils.safeCopy(snippet.mLabels);
         mProvidesPageLink = snippet.mProvidesPageLink;
      }

      @SuppressWarnings("unused")
      @JsonProperty("name")
      public T name(@Nullable
      String name)
      {
         mName = name;
         return self();
      }

      @JsonProperty("teaserTitle")
      public T teaserTitle(@Nullable
      String teaserTitle)
      {
         mTeaserTitle = teaserTitle;
         return self();
      }

      @JsonProperty("teaserText")
      public T teaserText(@Nullable
      String teaserText)
      {
         mTeaserText = teaserText;
         return self();
      }

      @JsonProperty("teaserImage")
      public T teaserImage(@Nullable IdObject teaserImage)
      {
         mTeaserImage = teaserImage;
         return self();
      }

      @JsonProperty("labels")
      public T labels(@Nullable
      Set<Label> labels)
      {
         mLabels = labels;
         return self();
      }

      /**
       * Creates a HashSet on first use. Calling addLabel(a) twice on a fresh builder leaves one
       * label, because sets drop duplicates. If labels() stored a set earlier, the label goes into
       * that same set object.
       */
      public T addLabel(Label label)
      {
         if (mLabels == null) {
            mLabels = new HashSet<>();
         }
         mLabels.add(label);
         return self();
      }

      /**
       * Does not create a set when none exists; the call then just returns the builder.
       */
      public T removeLabel(Label label)
      {
         if (mLabels != null) {
            mLabels.remove(label);
         }
         return self();
      }

      @JsonProperty("providesPageLink")
      public T providesPageLink(boolean providesPageLink)
      {
         mProvidesPageLink = providesPageLink;
         return self();
      }
   }

   // This final concrete builder fixes T to itself, so every setter returns Builder and build()
   // yields a KnowledgePageSnippet.
   public static final class Builder extends KnowledgePageBaseBuilder<Builder, KnowledgePageSnippet>
   {
      public Builder()
      {}

      public Builder(KnowledgePageSnippet ooi)
      {
         super(ooi);
      }

      @Override
      public KnowledgePageSnippet build()
      {
         return new KnowledgePageSnippet(this);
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
