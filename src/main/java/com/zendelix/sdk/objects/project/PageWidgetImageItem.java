/*
 * Page widget item that holds a single image plus a top or bottom appearance. The appearance
 * defaults to TOP when none is given, and only the image decides validity.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.verbose.Image;

@JsonDeserialize(builder = PageWidgetImageItem.Builder.class)
public class PageWidgetImageItem extends PageWidgetItem implements Validatable {

	private final Image mImage;
	private final Appearance mAppearance;

	public Image getImage() {
		return mImage;
	}

	public Appearance getAppearance() {
		return mAppearance;
	}

	@Override
	public boolean isValid() {
		// Only the image is required, since the appearance always has a value after construction.
		return mImage != null;
	}

	@Override
	public void apply(PageWidgetItemAction action) {
		action.handle(this);
	}

	private PageWidgetImageItem(Builder builder) {
		super(builder);
		mImage = builder.mImage;
		// A null appearance becomes TOP here. For example, JSON without "appearance" yields TOP,
		// while the builder keeps null until this point.
		mAppearance = builder.mAppearance != null ? builder.mAppearance : Appearance.TOP;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Builder newBuilder() {
		return new Builder(this);
	}

	public static class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetImageItem> {

		private Image mImage;
		private Appearance mAppearance;

		public Builder() {
			// Presets type IMAGE for items built in code; Jackson sets it again from the JSON
			// "type" value.
			type(Type.IMAGE);
		}

		public Builder(PageWidgetImageItem item) {
			super(item);
			mImage = item.mImage;
			mAppearance = item.mAppearance;
		}

		@JsonProperty("image")
		public Builder image(Image val) {
			mImage = val;
			return this;
		}

		@JsonProperty("appearance")
		public Builder appearance(Appearance val) {
			mAppearance = val;
			return this;
		}

		@Override
		public PageWidgetImageItem build() {
			return new PageWidgetImageItem(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}

	public enum Appearance {
		@JsonProperty("top")
		TOP,

		@JsonProperty("bottom")
		BOTTOM;
	}
}
