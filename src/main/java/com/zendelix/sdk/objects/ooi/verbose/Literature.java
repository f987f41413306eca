/*
 * Immutable detailed literature object, deserialized by Jackson through the nested Builder. Each
 * JsonProperty setter stores one field, build() passes the builder to the private constructor, and
 * newBuilder() seeds a fresh builder from an existing instance. The list fields (images,
 * coordinates, regions, oois) pass through CollectionUtils.safeCopy both when building and when
 * seeding a builder. Texts, the geometry node and the shop URL are shared by reference. Geometry
 * is kept as a raw Jackson ObjectNode, with a string form available on request.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
@JsonDeserialize(builder = Literature.Builder.class)
public class Literature extends LiteratureSnippet implements OoiDetailed {

	@NonNull
	private final List<Image> mImages;

	@NonNull
	private final Texts mTexts;

	@NonNull
	private final List<CoordinatesItem> mCoordinates;

	@NonNull
	private final List<RelatedRegion> mRegions;

	@NonNull
	private final List<IdObject> mOois;

	private final boolean mIsWinter;

	/**
	 * Raw geometry JSON kept as a Jackson tree; nothing in this class turns it into coordinates.
	 */
	@Nullable
	private final ObjectNode mGeometry;

	@Nullable
	private final String mShopUrl;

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
	public List<RelatedRegion> getRegions() {
		return mRegions;
	}

	@NonNull
	public List<IdObject> getOois() {
		return mOois;
	}

	@Nullable
	public ObjectNode getGeometry() {
		return mGeometry;
	}

	/**
	 * Converts the geometry node to JSON text with toString, or returns null when no geometry was
	 * set. JsonIgnore keeps this derived value out of serialized output, so geometry is not
	 * written a second time under another name.
	 */
	@Nullable
	@JsonIgnore
	public String getGeometryString() {
		return mGeometry != null ? mGeometry.toString() : null;
	}

	@Nullable
	public String getShopUrl() {
		return mShopUrl;
	}

	/**
	 * Passes this with static type Literature, so the action's matching handle overload runs.
	 */
	@Override
	public void apply(@NonNull OoiDetailedAction ooiDetailedAction) {
		ooiDetailedAction.handle(this);
	}

	/**
	 * Returns a new object built by the snippet builder from this one, so its runtime class is
	 * LiteratureSnippet rather than Literature.
	 */
	@NonNull
	@Override
	public LiteratureSnippet asSnippet() {
		return new LiteratureSnippet.Builder(this).build();
	}

	/**
	 * The superclass constructor receives the same builder first; the winter flag, geometry and
	 * shop URL are then taken as plain values or references.
	 */
	private Literature(@NonNull Builder builder) {
		super(builder);
		mImages = CollectionUtils.safeCopy(builder.mImages);
		mTexts = builder.mTexts;
		mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
		mRegions = CollectionUtils.safeCopy(builder.mRegions);
		mOois = CollectionUtils.safeCopy(builder.mOois);
		mIsWinter = builder.mIsWinter;
		mGeometry = builder.mGeometry;
		mShopUrl = builder.mShopUrl;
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
	public static final class Builder extends LiteratureBaseBuilder<Builder, Literature> implements OoiDetailedBuilder<Builder, Literature> {

		private List<Image> mImages;

		private Texts mTexts;

		private List<CoordinatesItem> mCoordinates;

		private List<RelatedRegion> mRegions;

		private List<IdObject> mOois;

		private boolean mIsWinter;

		@Nullable
		private ObjectNode mGeometry;

		@Nullable
		private String mShopUrl;

		// Sets the type to LITERATURE and starts an empty images list so addImage and removeImage
		// work on a fresh builder; every other field stays null or false until a setter runs.
		@SuppressWarnings("WeakerAccess")
		public Builder() {
			type(OoiType.LITERATURE);
			mImages = new ArrayList<>();
		}

		// Seeds the builder from an existing object, so a caller can change some fields and build
		// a new instance without touching the original, whose fields are final.
		public Builder(@NonNull Literature ooi) {
			super(ooi);
			mImages = CollectionUtils.safeCopy(ooi.mImages);
			mTexts = ooi.mTexts;
			mCoordinates = CollectionUtils.safeCopy(ooi.mCoordinates);
			mRegions = CollectionUtils.safeCopy(ooi.mRegions);
			mOois = CollectionUtils.safeCopy(ooi.mOois);
			mIsWinter = ooi.mIsWinter;
			mGeometry = ooi.mGeometry;
			mShopUrl = ooi.mShopUrl;
		}

		@NonNull
		@JsonProperty("regions")
		public Builder regions(@Nullable List<RelatedRegion> regions) {
			mRegions = regions;
			return self();
		}

		@NonNull
		@JsonProperty("oois")
		public Builder oois(@Nullable List<IdObject> oois) {
			mOois = oois;
			return self();
		}

		@NonNull
		@JsonProperty("geometry")
		public Builder geometry(@Nullable ObjectNode geometry) {
			mGeometry = geometry;
			return self();
		}

		@NonNull
		@JsonProperty("shopUrl")
		public Builder shopUrl(@Nullable String shopUrl) {
			mShopUrl = shopUrl;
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

		// Delegates with atFront true, so the one-argument form takes the same path as an explicit
		// front insert.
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
		public Literature build() {
			return new Literature(this);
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
