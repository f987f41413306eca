/*
 * Immutable detailed form of a landing page, deserialized by Jackson through the nested Builder
 * because of the JsonDeserialize annotation. Jackson calls the Builder setters tagged with
 * JsonProperty for the matching JSON fields. build() then hands the builder to the private
 * constructor, which passes the image and page-content lists through CollectionUtils.safeCopy.
 * newBuilder() starts a builder from an existing instance so a changed copy can be made.
 * Coordinates and the winter flag are never stored: the getters return fixed values, and the
 * matching builder setters only print a warning.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.PageContent;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
@JsonDeserialize(builder = LandingPage.Builder.class)
public class LandingPage extends LandingPageSnippet implements OoiDetailed {

	@NonNull
	private final List<Image> mImages;

	@NonNull
	private final Texts mTexts;

	@NonNull
	private final List<PageContent> mPageContents;

	/**
	 * {@inheritDoc}
	 */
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

	@NonNull
	public List<PageContent> getPageContents() {
		return mPageContents;
	}

	/**
	 * Visitor-style dispatch: passing this with static type LandingPage decides which handle
	 * overload of the action runs.
	 */
	@Override
	public void apply(@NonNull OoiDetailedAction ooiDetailedAction) {
		ooiDetailedAction.handle(this);
	}

	/**
	 * Returns a new object built by the snippet builder from this one, so its runtime class is
	 * LandingPageSnippet rather than LandingPage.
	 */
	@NonNull
	@Override
	public LandingPageSnippet asSnippet() {
		return new LandingPageSnippet.Builder(this).build();
	}

	/**
	 * The superclass constructor receives the same builder first; texts is taken by reference and
	 * does not go through safeCopy.
	 */
	private LandingPage(@NonNull Builder builder) {
		super(builder);
		mImages = CollectionUtils.safeCopy(builder.mImages);
		mTexts = builder.mTexts;
		mPageContents = CollectionUtils.safeCopy(builder.mPageContents);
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

	/**
	 * Always null for this type, so callers must check for null before iterating.
	 */
	@Override
	public List<CoordinatesItem> getCoordinates() {
		return null;
	}

	@Override
	@JsonProperty("isWinter")
	public boolean isWinter() {
		return false;
	}

	@SuppressWarnings({"UnusedReturnValue"})
	public static final class Builder extends LandingPageBaseBuilder<Builder, LandingPage> implements OoiDetailedBuilder<Builder, LandingPage> {

		private List<Image> mImages;

		private Texts mTexts;

		private List<PageContent> mPageContents;

		// Sets the type to LANDING_PAGE and starts an empty images list so addImage and
		// removeImage have a list to work on; texts and page contents stay null until set.
		@SuppressWarnings("WeakerAccess")
		public Builder() {
			type(OoiType.LANDING_PAGE);
			mImages = new ArrayList<>();
		}

		public Builder(@NonNull LandingPage ooi) {
			super(ooi);
			mImages = CollectionUtils.safeCopy(ooi.mImages);
			mTexts = ooi.mTexts;
			mPageContents = CollectionUtils.safeCopy(ooi.mPageContents);
		}

		@NonNull
		@JsonProperty("pageContents")
		public Builder pageContents(@Nullable List<PageContent> pageContents) {
			mPageContents = pageContents;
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

		// Receives the coordinates JSON property during deserialization but drops the value and
		// writes a warning to standard error; the built object still reports null coordinates.
		@NonNull
		@Override
		@JsonProperty("coordinates")
		public Builder coordinates(@Nullable List<CoordinatesItem> ignored) {
			System.err.println("This type does not support the coordinates property");
			return this;
		}

		@NonNull
		@Override
		@JsonProperty("isWinter")
		public Builder isWinter(boolean isWinter) {
			System.err.println("This type does not support the isWinter property");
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
		public LandingPage build() {
			return new LandingPage(this);
		}

		@NonNull
		@Override
		protected Builder self() {
			return this;
		}
	}
}
