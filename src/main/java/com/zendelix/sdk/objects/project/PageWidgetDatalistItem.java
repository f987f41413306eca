/*
 * Page widget item that lists data objects by their ids, with a display appearance. At build time
 * the id list passes through CollectionUtils.safeCopy. When no appearance was set, it falls back
 * to Appearance.DEFAULT, so getAppearance() does not return null.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = PageWidgetDatalistItem.Builder.class)
public class PageWidgetDatalistItem extends PageWidgetItem implements Validatable {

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
		// Requires at least one id; an empty list gives size 0 and so false.
		return mDataIds.size() > 0;
	}

	private PageWidgetDatalistItem(Builder builder) {
		super(builder);
		mDataIds = CollectionUtils.safeCopy(builder.mDataIds);
		// A missing appearance, such as JSON without an "appearance" key, becomes DEFAULT here.
		// The builder itself keeps null, but newBuilder() on the built item then carries DEFAULT
		// forward.
		mAppearance = builder.mAppearance != null ? builder.mAppearance : Appearance.DEFAULT;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Builder newBuilder() {
		return new Builder(this);
	}

	public static class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetDatalistItem> {

		private List<IdObject> mDataIds;
		private Appearance mAppearance;

		public Builder() {
			// Presets type DATALIST for items built in code; Jackson sets it again from the JSON
			// "type" value.
			type(Type.DATALIST);
		}

		public Builder(PageWidgetDatalistItem item) {
			super(item);
			mDataIds = CollectionUtils.safeCopy(item.mDataIds);
			mAppearance = item.mAppearance;
		}

		@JsonProperty("dataIds")
		public Builder dataIds(List<IdObject> val) {
			mDataIds = val;
			return this;
		}

		@JsonProperty("appearance")
		public Builder appearance(Appearance val) {
			mAppearance = val;
			return this;
		}

		@Override
		public PageWidgetDatalistItem build() {
			return new PageWidgetDatalistItem(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}

	/**
	 * JSON values of the "appearance" key; an unset value resolves to DEFAULT in the constructor.
	 */
	public enum Appearance {
		@JsonProperty("default")
		DEFAULT,

		@JsonProperty("snippetSliderLarge")
		SNIPPET_SLIDER_LARGE,

		@JsonProperty("snippetSliderSmall")
		SNIPPET_SLIDER_SMALL,

		@JsonProperty("tileSlider")
		TILE_SLIDER,

		@JsonProperty("listSnippet")
		LIST_SNIPPET,

		@JsonProperty("singleSlider")
		SINGLE_SLIDER,

		@JsonProperty("tileSnippet")
		TILE_SNIPPET,

		@JsonProperty("imageSnippet")
		IMAGE_SNIPPET,

		@JsonProperty("flatSnippet")
		FLAT_SNIPPET;
	}
}
