/*
 * Page widget item that shows a button with a link and a label. It adds these two fields to the
 * shared title, HTML text, collapsible flag and type kept by PageWidgetItem.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = PageWidgetButtonItem.Builder.class)
public class PageWidgetButtonItem extends PageWidgetItem implements Validatable {

	private final String mButtonUrl;
	private final String mButtonText;

	public String getButtonUrl() {
		return mButtonUrl;
	}

	public String getButtonText() {
		return mButtonText;
	}

	@Override
	public boolean isValid() {
		// Both URL and text must be set; the title and HTML text from the base class are not
		// checked.
		return mButtonUrl != null
		       && mButtonText != null;
	}

	@Override
	public void apply(PageWidgetItemAction action) {
		// Inside this class, this has the static type PageWidgetButtonItem, so the action's handle
		// call receives the concrete button type.
		action.handle(this);
	}

	private PageWidgetButtonItem(Builder builder) {
		super(builder);
		mButtonUrl = builder.mButtonUrl;
		mButtonText = builder.mButtonText;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Builder newBuilder() {
		return new Builder(this);
	}

	public static class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetButtonItem> {

		private String mButtonUrl;
		private String mButtonText;

		public Builder() {
			// Presets the type to BUTTON, so items built in code carry the right discriminator.
			// During deserialization the visible "type" property reaches type() as well.
			type(Type.BUTTON);
		}

		public Builder(PageWidgetButtonItem item) {
			super(item);
			mButtonUrl = item.mButtonUrl;
			mButtonText = item.mButtonText;
		}

		@JsonProperty("buttonUrl")
		public Builder buttonUrl(String val) {
			mButtonUrl = val;
			return this;
		}

		@JsonProperty("buttonText")
		public Builder buttonText(String val) {
			mButtonText = val;
			return this;
		}

		@Override
		public PageWidgetButtonItem build() {
			return new PageWidgetButtonItem(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}
}
