package com.zendelix.sdk.objects.ooi.snippet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.OpenTimes;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

/**
 * Deserialized through Builder, so every JSON field lands in a builder setter and the final fields
 * are set once in the constructor.
 */
@JsonDeserialize(builder = GastronomySnippet.Builder.class)
@SuppressWarnings({"WeakerAccess", "unused"})
public class GastronomySnippet extends Ooi {

   private final String                mTeaserText;
   private final List<Tag>             mProperties;
   private final OpenState             mOpenState;
   private final OpenTimes             mOpenTimes;
   private final Set<Label>            mLabels;
   private final double                mNotificationDistance;


   /**
    * Structured list of properties, e.g., "Serves fish", "Serves vegetables"
    *
    * @return List of properties/structured information of the entity.
    */
   @NonNull
   public List<Tag> getProperties()
   {
      return mProperties;
   }

   /**
    * A short human-readable text describing the content of the entity.
    * <p>
    * <i>Added for {@link OoiType#GASTRONOMY}.</i>
    * </p>
    *
    * @return An optional short human-readable text describing the content of the item,
    * or {@code null} if the optional value is not set.
    */
   @Nullable
   public String getTeaserText()
   {
      return mTeaserText;
   }

   /**
    * The open state.
    * <p>
    * <i>Added for {@link OoiType#GASTRONOMY}.</i>
    * </p>
    *
    * @return The open state.
    */
   @NonNull
   public OpenState getOpenState()
   {
      return mOpenState;
   }

   /**
    * Opening times.
    * <p>
    * <i>Added for {@link OoiType#GASTRONOMY}.</i>
    * </p>
    *
    * @return Opening times, or {@code null}.
    */
   @Nullable
   public OpenTimes getOpenTimes()
   {
      return mOpenTimes;
   }

   /**
    * Labels of this POI.
    * @return The labels.
    */
   @NonNull
   public Set<Label> getLabels()
   {
      return mLabels;
   }

   /**
    * Checks whether the given label is added to this POI.
    *
    * @param label The {@link Label} to check for.
    * @return Whether this POI has the given label.
    */
   public boolean hasLabel(@NonNull Label label)
   {
      // The null check guards the labels field; for a given label this returns false rather than
      // throwing when no labels were set.
      return mLabels != null && mLabels.contains(label);
   }

   /**
    * The notification distance.
    *
    * @return The notification distance.
    */
   public double getNotificationDistance()
   {
      return mNotificationDistance;
   }

   @Override
   public void apply(@NonNull
   OoiSnippetAction action)
   {
      action.handle(this);
   }

   // The subclass builder's own fields are read directly, so anything set on it after this call
   // has no effect on the snippet.
   protected GastronomySnippet(GastroBaseBuilder<?, ? extends GastronomySnippet> builder)
   {
      super(builder);

      mTeaserText = builder.mTeaserText;
      mProperties = CollectionUtils.safeCopy(builder.mProperties);
      // A missing open state falls back to OpenState.UNKNOWN, so getOpenState() is never null for
      // snippets built here.
      mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
      mOpenTimes = builder.mOpenTimes;
      // Labels are copied, so later changes to the set handed to labels() do not reach this
      // snippet.
      mLabels = CollectionUtils.safeCopy(builder.mLabels);
      mNotificationDistance = builder.mNotificationDistance;
   }

   public static GastroBaseBuilder<?, ? extends GastronomySnippet> builder()
   {
      return new Builder();
   }

   @SuppressWarnings("unchecked")
   @Override
   public GastroBaseBuilder<?, ? extends GastronomySnippet> newBuilder()
   {
      return new Builder(this);
   }

   // Self-typed builder: T lets chained setters return the concrete builder, V fixes the snippet
   // type that is built.
   public static abstract class GastroBaseBuilder<T extends GastroBaseBuilder<T, V>, V extends GastronomySnippet> extends Ooi.OoiBaseBuilder<T, V>
   {
      private List<Tag>             mProperties;
      private String                mTeaserText;
      private OpenState             mOpenState;
      private OpenTimes             mOpenTimes;
      private double                mNotificationDistance;
      private Set<Label>            mLabels;

      protected GastroBaseBuilder()
      {
         // The type is preset so a plain builder yields a gastronomy snippet without an explicit
         // type() call.
         type(OoiType.GASTRONOMY);
      }

      protected GastroBaseBuilder(GastronomySnippet snippet)
      {
         super(snippet);

         mProperties = CollectionUtils.safeCopy(snippet.mProperties);
         mTeaserText = snippet.mTeaserText;
         mOpenState = snippet.mOpenState;
         mOpenTimes = snippet.mOpenTimes;
         mNotificationDistance = snippet.mNotificationDistance;
         // Unlike properties, the labels set is shared with the source snippet here; the snippet
         // constructor copies it again on build.
         mLabels = snippet.mLabels;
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

      @SuppressWarnings("unused")
      @JsonProperty("properties")
      public T properties(@Nullable
      List<Tag> properties)
      {
         mProperties = properties;
         return self();
      }

      /**
       * Whether the POI is open now.
       *
       * @param openState Open state.
       * @return This builder.
       */
      @SuppressWarnings("unused")
      @JsonProperty("openState")
      public T openState(@Nullable
      OpenState openState)
      {
         mOpenState = openState;
         return self();
      }

      /**
       * Opening times.
       *
       * @param openTimes Opening times.
       * @return This builder.
       */
      @SuppressWarnings("unused")
      @JsonProperty("openTimes")
      public T openTimes(@Nullable
      OpenTimes openTimes)
      {
         mOpenTimes = openTimes;
         return self();
      }

      /**
       * The labels of this POI.
       *
       * @param labels The labels to set for this POI.
       * @return This builder.
       */
      @JsonProperty("labels")
      public T labels(@Nullable
      Set<Label> labels)
      {
         mLabels = labels;
         return self();
      }

      @SuppressWarnings("unused")
      @JsonProperty("notificationDistance")
      public T notificationDistance(double notificationDistance)
      {
         // A value of 0 is kept as is; the builder applies no range check.
         mNotificationDistance = notificationDistance;
         return self();
      }
   }

   public static final class Builder extends GastroBaseBuilder<Builder, GastronomySnippet>
   {

      public Builder()
      {}

      public Builder(GastronomySnippet ooi)
      {
         super(ooi);
      }

      @Override
      public GastronomySnippet build()
      {
         return new GastronomySnippet(this);
      }

      @NonNull
      @Override
      protected Builder self()
      {
         return this;
      }
   }
}
