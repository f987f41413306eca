/*
 * Page widget item that shows a gallery of data objects referenced by id, in one of four layouts.
 * It follows the datalist item, but stores the appearance exactly as given, so getAppearance()
 * returns null when none was set.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = PageWidgetGalleryItem.Builder.class)
public class PageWidgetGalleryItem extends PageWidgetItem implements Validatable {

	private final List<IdObject> mDataIds;
	private final Appearance mAppearance;

	public List<IdObject> getDataIds() {
		return mDataIds;
	}

	public Appearance getAppearance() {
		return mAppearance;
	}

	@Override
	public void apply(PageWidgetItemAction action) {
		action.handle(this);
	}

	@Override
	public boolean isValid() {
		// Requires at least one id; an empty list yields size 0 and false.
		return mDataIds.size() > 0;
	}

	private PageWidgetGalleryItem(Builder builder) {
		super(builder);
		// The id list from the builder passes through CollectionUtils.safeCopy instead of being
		// kept as it was handed to dataIds().
		mDataIds = CollectionUtils.safeCopy(builder.mDataIds);
		// No default here, unlike the datalist and image items; null stays null.
		mAppearance = builder.mAppearance;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Builder newBuilder() {
		return new Builder(this);
	}

	public static class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetGalleryItem> {

		private List<IdObject> mDataIds;
		private Appearance mAppearance;

		public Builder() {
			// Presets type GALLERY for items built in code; Jackson sets it again from the JSON
			// "type" value.
			type(Type.GALLERY);
		}

		public Builder(PageWidgetGalleryItem item) {
			super(item);
			mDataIds = CollectionUtils.safeCopy(item.mDataIds);
			mAppearance = item.mAppearance;
		}

		@JsonProperty("appearance")
		public Builder appearance(Appearance val) {
			mAppearance = val;
			return this;
		}

		@JsonProperty("dataIds")
		public Builder dataIds(List<IdObject> val) {
			mDataIds = val;
			return this;
		}

		@Override
		public PageWidgetGalleryItem build() {
			return new PageWidgetGalleryItem(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}

	/**
	 * JSON values of the "appearance" key; no constant is chosen when the key is absent.
	 */
	public enum Appearance {
		@JsonProperty("galleryTeaserLarge")
		GALLERY_TEASER_LARGE,

		@JsonProperty("gallerySingleSlider")
		GALLERY_SINGLE_SLIDER,

		@JsonProperty("gallerySliderMedium")
		GALLERY_SLIDER_MEDIUM,

		@JsonProperty("gallerySquareGrid")
		GALLERY_SQUARE_GRID;
	}
}
