/*
 * Immutable detailed offer object holding images, texts, coordinates, related regions, referenced
 * objects and a winter flag, deserialized by Jackson through the nested Builder. Builder setters
 * marked with JsonProperty receive the JSON fields, and build() passes the builder to the private
 * constructor. newBuilder() seeds a builder from an existing instance so a changed copy can be
 * made. The list fields pass through CollectionUtils.safeCopy on both paths, while texts is shared
 * by reference.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
@JsonDeserialize(builder = Offer.Builder.class)
public class Offer extends OfferSnippet implements OoiDetailed {

	@NonNull
	private final List<Image> mImages;

	@NonNull
	private final Texts mTexts;

	@NonNull
	private final List<CoordinatesItem> mCoordinates;

	@NonNull
	private final List<RelatedRegion> mRegions;

	private final boolean mIsWinter;

	@NonNull
	private final List<IdObject> mOois;

	@NonNull
	@Override
	public List<Image> getImages() {
		return mImages;
	}

	@NonNull
	@Override
	public Texts getTexts() {
		return mTexts;
	}

	@Override
	public List<CoordinatesItem> getCoordinates() {
		return mCoordinates;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@JsonProperty("isWinter")
	public boolean isWinter() {
		return mIsWinter;
	}

	@NonNull
	public List<IdObject> getOois() {
		return mOois;
	}

	public List<RelatedRegion> getRegions() {
		return mRegions;
	}

	/**
	 * Passes this with static type Offer, so the action's matching handle overload runs.
	 */
	@Override
	public void apply(@NonNull OoiDetailedAction ooiDetailedAction) {
		ooiDetailedAction.handle(this);
	}

	/**
	 * Returns a new object built by the snippet builder from this one, so its runtime class is
	 * OfferSnippet rather than Offer.
	 */
	@NonNull
	@Override
	public OfferSnippet asSnippet() {
		return new OfferSnippet.Builder(this).build();
	}

	/**
	 * The superclass constructor receives the same builder first; texts and the winter flag are
	 * then taken directly, and the lists go through safeCopy.
	 */
	private Offer(@NonNull Builder builder) {
		super(builder);
		mImages = CollectionUtils.safeCopy(builder.mImages);
		mTexts = builder.mTexts;
		mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
		mRegions = CollectionUtils.safeCopy(builder.mRegions);
		mIsWinter = builder.mIsWinter;
		mOois = CollectionUtils.safeCopy(builder.mOois);
	}

	@NonNull
	public static Builder builder() {
		return new Builder();
	}

	@NonNull
	@Override
	public Builder newBuilder() {
		return new Builder(this);
	}

	@SuppressWarnings({"UnusedReturnValue"})
	public static final class Builder extends OfferBaseBuilder<Builder, Offer> implements OoiDetailedBuilder<Builder, Offer> {

		private List<Image> mImages;

		private Texts mTexts;

		private List<CoordinatesItem> mCoordinates;

		private List<RelatedRegion> mRegions;

		private boolean mIsWinter;

		private List<IdObject> mOois;

		// Sets the type to OFFER and starts an empty images list so addImage and removeImage have
		// a list; coordinates, regions and oois stay null until set.
		@SuppressWarnings("WeakerAccess")
		public Builder() {
			type(OoiType.OFFER);
			mImages = new ArrayList<>();
		}

		// Seeds the builder from an existing offer, so fields can be changed and a new Offer built
		// while the original stays as it was.
		public Builder(@NonNull Offer ooi) {
			super(ooi);
			mImages = CollectionUtils.safeCopy(ooi.mImages);
			mTexts = ooi.mTexts;
			mCoordinates = CollectionUtils.safeCopy(ooi.mCoordinates);
			mRegions = CollectionUtils.safeCopy(ooi.mRegions);
			mIsWinter = ooi.mIsWinter;
			mOois = CollectionUtils.safeCopy(ooi.mOois);
		}

		@NonNull
		@JsonProperty("regions")
		public Builder regions(@Nullable List<RelatedRegion> regions) {
			mRegions = regions;
			return self();
		}

		@NonNull
		@Override
		@JsonProperty("images")
		public Builder images(@Nullable List<Image> images) {
			mImages = images;
			return this;
		}

		@NonNull
		@Override
		@JsonProperty("texts")
		public Builder texts(@Nullable Texts texts) {
			mTexts = texts;
			return this;
		}

		@NonNull
		@Override
		@JsonProperty("coordinates")
		public Builder coordinates(@Nullable List<CoordinatesItem> coordinates) {
			mCoordinates = coordinates;
			return this;
		}

		@NonNull
		@Override
		@JsonProperty("isWinter")
		public Builder isWinter(boolean isWinter) {
			mIsWinter = isWinter;
			return this;
		}

		// Returns this directly instead of self(); both give the same builder, since self()
		// returns this.
		@NonNull
		@JsonProperty("oois")
		public Builder oois(@Nullable List<IdObject> oois) {
			mOois = oois;
			return this;
		}

		// Delegates with atFront set to true.
		@NonNull
		@Override
		public Builder addImage(@NonNull Image image) {
			return addImage(image, true);
		}

		@NonNull
		@Override
		public Builder addImage(@NonNull Image image, boolean atFront) {
			OoiUtils.addImage(mImages, image, atFront);
			return this;
		}

		@NonNull
		@Override
		public Builder removeImage(@NonNull Image image) {
			OoiUtils.removeImage(mImages, image);
			return this;
		}

		@NonNull
		@Override
		public Offer build() {
			return new Offer(this);
		}

		@NonNull
		@Override
		protected Builder self() {
			return this;
		}
	}
}
