/*
 * Page widget item that separates content with an icon-font icon, on top of the shared fields of
 * PageWidgetItem.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.platformdata.IconFontIcon;

@JsonDeserialize(builder = PageWidgetDividerItem.Builder.class)
public class PageWidgetDividerItem extends PageWidgetItem implements Validatable {

	private final IconFontIcon mIcon;

	public IconFontIcon getIcon() {
		return mIcon;
	}

	@Override
	public boolean isValid() {
		// The icon is the only required value, so a divider without one is invalid.
		return mIcon != null;
	}

	@Override
	public void apply(PageWidgetItemAction action) {
		// Passes itself, typed as the divider class, to the action's handle call.
		action.handle(this);
	}

	private PageWidgetDividerItem(Builder builder) {
		super(builder);
		mIcon = builder.mIcon;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Builder newBuilder() {
		return new Builder(this);
	}

	public static class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetDividerItem> {

		private IconFontIcon mIcon;

		public Builder() {
			// Presets type DIVIDER so that dividers built in code carry the matching
			// discriminator.
			type(Type.DIVIDER);
		}

		public Builder(PageWidgetDividerItem item) {
			super(item);
			mIcon = item.mIcon;
		}

		@JsonProperty("icon")
		public Builder icon(IconFontIcon val) {
			mIcon = val;
			return this;
		}

		@Override
		public PageWidgetDividerItem build() {
			return new PageWidgetDividerItem(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}
}
