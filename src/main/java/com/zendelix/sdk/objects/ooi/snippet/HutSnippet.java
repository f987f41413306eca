package com.zendelix.sdk.objects.ooi.snippet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.OpenTimes;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

/**
 * Deserialized through Builder; JSON field names map to the builder setters below.
 */
@JsonDeserialize(builder = HutSnippet.Builder.class)
@SuppressWarnings({"WeakerAccess", "unused"})
public class HutSnippet extends Ooi {

   private final List<Tag>             mProperties;
   private final List<Tag>             mSeals;
   private final PriceInfo             mPriceInfo;
   private final OpenState             mOpenState;
   private final int                   mBedCount;
   private final OpenTimes             mOpenTimes;
   private final double                mNotificationDistance;
   private final Set<Label>            mLabels;

   /**
    * Structured list of properties.
    *
    * @return List of properties/structured information of the entity.
    */
   public List<Tag> getProperties()
   {
      return mProperties;
   }

   /**
    * Seals of the hut.
    * <p>
    * <i>Added for {@link OoiType#HUT}.</i>
    * </p>
    *
    * @return The seals.
    */
   public List<Tag> getSeals()
   {
      return mSeals;
   }

   /**
    * Price description as freetext or list of prices.
    * <p>
    * <i>Added for {@link OoiType#HUT}.</i>
    * </p>
    *
    * @return The price information, or {@code null}.
    */
   @Nullable
   public PriceInfo getPriceInfo()
   {
      return mPriceInfo;
   }

   /**
    * Whether the POI is open now.
    * <p>
    * <i>Added for {@link OoiType#HUT}.</i>
    * </p>
    *
    * @return Whether the POI is open now or not.
    */
   @NonNull
   public OpenState getOpenState()
   {
      return mOpenState;
   }

   /**
    * Number of bed places available in the hut.
    * <p>
    * <i>Added for {@link OoiType#HUT}.</i>
    * </p>
    *
    * @return Number of bed places available in the hut, or 0.
    */
   public int getBedCount()
   {
      // 0 is returned both when no bed count was set and when the count is zero; the two cannot be
      // told apart.
      return mBedCount;
   }

   /**
    * Opening times of the hut.
    * <p>
    * <i>Added for {@link OoiType#HUT}.</i>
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
    * Checks whether this hut has the given label.
    *
    * @param label The label to check.
    * @return Whether this hut has the given label or not.
    */
   public boolean hasLabel(@Nullable Label label)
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

   /**
    * Get the labels for this POI.
    *
    * @return The labels.
    */
   @NonNull
   public Set<Label> getLabels()
   {
      return mLabels;
   }

   @Override
   public void apply(@NonNull
   OoiSnippetAction action)
   {
      action.handle(this);
   }

   protected HutSnippet(HutBaseBuilder<?, ? extends HutSnippet> builder)
   {
      super(builder);

      // Properties and seals go through safe() rather than safeCopy(), unlike labels below.
      mProperties = CollectionUtils.safe(builder.mProperties);
      mSeals = CollectionUtils.safe(builder.mSeals);
      mPriceInfo = builder.mPriceInfo;
      // A missing open state falls back to OpenState.UNKNOWN, so getOpenState() is never null for
      // snippets built here.
      mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
      // Primitive default is 0 when bedCount() was never called.
      mBedCount = builder.mBedCount;
      mOpenTimes = builder.mOpenTimes;
      mNotificationDistance = builder.mNotificationDistance;
      // Labels are copied, so later changes to the set handed to labels() do not reach this
      // snippet.
      mLabels = CollectionUtils.safeCopy(builder.mLabels);
   }

   public static HutBaseBuilder<?, ? extends HutSnippet> builder()
   {
      return new Builder();
   }

   @SuppressWarnings("unchecked")
   @Override
   public HutBaseBuilder<?, ? extends HutSnippet> newBuilder()
   {
      return new Builder(this);
   }

   public static abstract class HutBaseBuilder<T extends HutBaseBuilder<T, V>, V extends HutSnippet> extends Ooi.OoiBaseBuilder<T, V>
   {
      private List<Tag>             mProperties;
      private List<Tag>             mSeals;
      private PriceInfo             mPriceInfo;
      private OpenState             mOpenState;
      private OpenTimes             mOpenTimes;
      private int                   mBedCount;
      private double                mNotificationDistance;
      private Set<Label>            mLabels;

      protected HutBaseBuilder()
      {
         // The type is preset so a plain builder yields a hut snippet without an explicit type()
         // call.
         type(OoiType.HUT);
      }

      protected HutBaseBuilder(HutSnippet snippet)
      {
         super(snippet);

         // Lists and labels are copied into the builder, so editing the builder's collections
         // leaves the source snippet unchanged.
         mProperties = CollectionUtils.safeCopy(snippet.mProperties);
         mSeals = CollectionUtils.safeCopy(snippet.mSeals);
         mPriceInfo = snippet.mPriceInfo;
         mOpenState = snippet.mOpenState;
         mOpenTimes = snippet.mOpenTimes;
         mBedCount = snippet.mBedCount;
         mNotificationDistance = snippet.mNotificationDistance;
         mLabels = CollectionUtils.safeCopy(snippet.mLabels);
      }

      @SuppressWarnings("unused")
      @JsonProperty("properties")
      public T properties(@Nullable
      List<Tag> properties)
      {
         mProperties = properties;
         return self();
      }

      @SuppressWarnings("unused")
      @JsonProperty("seals")
      public T seals(@Nullable
      List<Tag> seals)
      {
         mSeals = seals;
         return self();
      }

      /**
       * Price description as freetext or list of prices.
       *
       * @param priceInfo Price information.
       * @return This builder.
       */
      @SuppressWarnings("unused")
      @JsonProperty("priceInfo")
      public T priceInfo(@Nullable
      PriceInfo priceInfo)
      {
         mPriceInfo = priceInfo;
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
       * Number of bed places available in the hut.
       *
       * @param bedCount Number of bed places available in the hut.
       * @return This builder.
       */
      @SuppressWarnings("unused")
      @JsonProperty("bedCount")
      public T bedCount(int bedCount)
      {
         // No range check; negative counts are stored as given.
         mBedCount = bedCount;
         return self();
      }

      /**
       * Opening times of the hut.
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

      @SuppressWarnings("unused")
      @JsonProperty("notificationDistance")
      public T notificationDistance(double notificationDistance)
      {
         mNotificationDistance = notificationDistance;
         return self();
      }

      /**
       * Set the labels for this POI.
       *
       * @param labels The labels.
       * @return This builder.
       */
      @JsonProperty("labels")
      public T labels(@Nullable
      Set<Label> labels)
      {
         mLabels = labels;
         return self();
      }
   }

   public static final class Builder extends HutBaseBuilder<Builder, HutSnippet>
   {
      public Builder()
      {}

      public Builder(HutSnippet ooi)
      {
         super(ooi);
      }

      @Override
      public HutSnippet build()
      {
         return new HutSnippet(this);
      }

      @NonNull
      @Override
      protected Builder self()
      {
         return this;
      }
   }
}
