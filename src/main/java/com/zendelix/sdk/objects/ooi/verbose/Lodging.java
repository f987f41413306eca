/*
 * Immutable detailed lodging object carrying images, texts, coordinates, regions, contact,
 * bookings, classifications, map content options and several lists of related object references,
 * plus winter and destination flags and a country code. Jackson deserializes it through the nested
 * Builder, calling each JsonProperty setter for the matching JSON field and then build(), which
 * hands the builder to the private constructor. Every list passes through CollectionUtils.safeCopy
 * in that constructor and again in the copying builder constructor, while texts, contact and
 * country code are shared by reference. newBuilder() and the copying constructor let callers
 * derive a changed copy, since all fields are final.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Booking;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.MapContentOption;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.TagGroup;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A lodging (also called accommodation).
 */
@SuppressWarnings("WeakerAccess")
@JsonDeserialize(builder = Lodging.Builder.class)
public class Lodging extends LodgingSnippet implements OoiDetailed {

	@NonNull
	private final List<Image> mImages;

	@NonNull
	private final Texts mTexts;

	@NonNull
	private final List<CoordinatesItem> mCoordinates;

	@NonNull
	private final List<RelatedRegion> mRegions;

	/**
	 * Winter flag, exposed as JSON property isWinter; it is false when the builder never sets it.
	 */
	private final boolean mIsWinter;

	@Nullable
	private final Contact mContact;

	@NonNull
	private final List<IdObject> mAccessibilityReports;

	@NonNull
	private final List<IdObject> mTourRecommendations;

	@NonNull
	private final List<TagGroup> mClassifications;

	/**
	 * Destination flag; false unless isDestination(true) was called on the builder.
	 */
	private final boolean mIsDestination;

	/**
	 * Country code string as received; no format check is made here.
	 */
	@Nullable
	private final String mCountryCode;

	@NonNull
	private final List<Booking> mBookings;

	@NonNull
	private final List<MapContentOption> mMapContentOptions;

	@NonNull
	private final List<IdObject> mRecommendations;

	/**
	 * {@inheritDoc}
	 */
	@Override
	@NonNull
	public List<Image> getImages() {
		return mImages;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@NonNull
	public Texts getTexts() {
		return mTexts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@NonNull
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
	public List<MapContentOption> getMapContentOptions() {
		return mMapContentOptions;
	}

	@NonNull
	public List<RelatedRegion> getRegions() {
		return mRegions;
	}

	@Nullable
	public Contact getContact() {
		return mContact;
	}

	@NonNull
	public List<IdObject> getAccessibilityReports() {
		return mAccessibilityReports;
	}

	@NonNull
	public List<IdObject> getTourRecommendations() {
		return mTourRecommendations;
	}

	@NonNull
	public List<TagGroup> getClassifications() {
		return mClassifications;
	}

	@NonNull
	public List<Booking> getBookings() {
		return mBookings;
	}

	/**
	 * JsonProperty keeps the JSON name isDestination; by bean naming, Jackson would otherwise map
	 * an is-getter to destination.
	 */
	@JsonProperty("isDestination")
	public boolean isDestination() {
		return mIsDestination;
	}

	@Nullable
	public String getCountryCode() {
		return mCountryCode;
	}

	@NonNull
	public List<IdObject> getRecommendations() {
		return mRecommendations;
	}

	/**
	 * Passes this with static type Lodging, so the action's matching handle overload runs.
	 */
	@Override
	public void apply(@NonNull OoiDetailedAction ooiDetailedAction) {
		ooiDetailedAction.handle(this);
	}

	/**
	 * Returns a new object built by the snippet builder from this one, so its runtime class is
	 * LodgingSnippet rather than Lodging.
	 */
	@NonNull
	@Override
	public LodgingSnippet asSnippet() {
		return new LodgingSnippet.Builder(this).build();
	}

	/**
	 * The superclass constructor fills the snippet-level fields from the same builder before the
	 * detailed ones are taken here. The order of the remaining assignments does not matter,
	 * because each one reads only the builder.
	 */
	private Lodging(@NonNull Builder builder) {
		super(builder);
		mImages = CollectionUtils.safeCopy(builder.mImages);
		mTexts = builder.mTexts;
		mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
		mRegions = CollectionUtils.safeCopy(builder.mRegions);
		mIsWinter = builder.mIsWinter;
		mContact = builder.mContact;
		mAccessibilityReports = CollectionUtils.safeCopy(builder.mAccessibilityReports);
		mTourRecommendations = CollectionUtils.safeCopy(builder.mTourRecommendations);
		mClassifications = CollectionUtils.safeCopy(builder.mClassifications);
		mIsDestination = builder.mIsDestination;
		mCountryCode = builder.mCountryCode;
		mBookings = CollectionUtils.safeCopy(builder.mBookings);
		mMapContentOptions = CollectionUtils.safeCopy(builder.mMapContentOptions);
		mRecommendations = CollectionUtils.safeCopy(builder.mRecommendations);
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
	public static final class Builder extends LodgingBaseBuilder<Builder, Lodging> implements OoiDetailedBuilder<Builder, Lodging> {

		private List<Image> mImages;

		private Texts mTexts;

		private List<CoordinatesItem> mCoordinates;

		private List<RelatedRegion> mRegions;

		private boolean mIsWinter;

		@Nullable
		private Contact mContact;

		private List<IdObject> mAccessibilityReports;

		private List<IdObject> mTourRecommendations;

		private List<TagGroup> mClassifications;

		private boolean mIsDestination;

		@Nullable
		private String mCountryCode;

		private List<Booking> mBookings;

		private List<MapContentOption> mMapContentOptions;

		private List<IdObject> mRecommendations;

		// Sets the type to LODGING and creates an empty images list so addImage and removeImage
		// can run on a fresh builder; all other lists stay null until their setters run.
		public Builder() {
			type(OoiType.LODGING);
			mImages = new ArrayList<>();
		}

		// Seeds the builder from an existing lodging, so a caller can change some fields and build
		// a new instance while the original, with its final fields, stays as it was.
		public Builder(@NonNull Lodging ooi) {
			super(ooi);
			mImages = CollectionUtils.safeCopy(ooi.mImages);
			mTexts = ooi.mTexts;
			mCoordinates = CollectionUtils.safeCopy(ooi.mCoordinates);
			mRegions = CollectionUtils.safeCopy(ooi.mRegions);
			mIsWinter = ooi.mIsWinter;
			mContact = ooi.mContact;
			mAccessibilityReports = CollectionUtils.safeCopy(ooi.mAccessibilityReports);
			mTourRecommendations = CollectionUtils.safeCopy(ooi.mTourRecommendations);
			mClassifications = CollectionUtils.safeCopy(ooi.mClassifications);
			mIsDestination = ooi.mIsDestination;
			mCountryCode = ooi.mCountryCode;
			mBookings = CollectionUtils.safeCopy(ooi.mBookings);
			mMapContentOptions = CollectionUtils.safeCopy(ooi.mMapContentOptions);
			mRecommendations = CollectionUtils.safeCopy(ooi.mRecommendations);
		}

		@NonNull
		@JsonProperty("mapContentOptions")
		public Builder mapContentOptions(@Nullable List<MapContentOption> mapContentOptions) {
			mMapContentOptions = mapContentOptions;
			return self();
		}

		@NonNull
		@JsonProperty("regions")
		public Builder regions(@Nullable List<RelatedRegion> regions) {
			mRegions = regions;
			return self();
		}

		@NonNull
		@JsonProperty("contact")
		public Builder contact(@Nullable Contact contact) {
			mContact = contact;
			return self();
		}

		@NonNull
		@JsonProperty("accessibilityReports")
		public Builder accessibilityReports(@Nullable List<IdObject> accessibilityReports) {
			mAccessibilityReports = accessibilityReports;
			return self();
		}

		@NonNull
		@JsonProperty("tourRecommendations")
		public Builder tourRecommendations(@Nullable List<IdObject> tourRecommendations) {
			mTourRecommendations = tourRecommendations;
			return self();
		}

		@NonNull
		@JsonProperty("bookings")
		public Builder bookings(@Nullable List<Booking> bookings) {
			mBookings = bookings;
			return self();
		}

		@NonNull
		@JsonProperty("classifications")
		public Builder classifications(@Nullable List<TagGroup> classifications) {
			mClassifications = classifications;
			return self();
		}

		// The boolean setter has no nullable form, so a JSON document without this field leaves
		// the flag false.
		@NonNull
		@JsonProperty("isDestination")
		public Builder isDestination(boolean isDestination) {
			mIsDestination = isDestination;
			return self();
		}

		@NonNull
		@JsonProperty("recommendations")
		public Builder recommendations(@Nullable List<IdObject> recommendations) {
			mRecommendations = recommendations;
			return self();
		}

		@NonNull
		@JsonProperty("countryCode")
		public Builder countryCode(@Nullable String countryCode) {
			mCountryCode = countryCode;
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

		// Replaces the list reference; a later build passes it through safeCopy.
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

		// Delegates with atFront true.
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

		// Removal goes through OoiUtils on the builder's current images list, which is the list
		// set by a constructor or by images().
		@NonNull
		@Override
		public Builder removeImage(@NonNull Image image) {
			OoiUtils.removeImage(mImages, image);
			return this;
		}

		// Creates the immutable Lodging. The builder is not changed, so it can build again, and
		// each build passes its lists through safeCopy anew.
		@NonNull
		@Override
		public Lodging build() {
			return new Lodging(this);
		}

		// Returns this with the concrete Builder type, so base-builder setters chained through
		// self() keep returning this subclass.
		@NonNull
		@Override
		protected Builder self() {
			return this;
		}
	}
}
