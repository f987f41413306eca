/*
 * Common base for page widget items. It holds the type, title, HTML text and collapsible flag, and
 * tells Jackson how to pick the concrete subclass from the JSON "type" value. Each subclass
 * supplies its own builder derived from PageWidgetItemBaseBuilder, whose setters return the
 * subclass builder through self(). Each subclass also implements apply, handing itself to a
 * PageWidgetItemAction.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;

/**
 * EXISTING_PROPERTY with visible = true keeps "type" as an ordinary property, so the subclass
 * builder's type() setter also receives it. With NoClass as the default implementation, Jackson
 * turns an unknown type id into null instead of a subtype.
 */
@JsonSubTypes({
	@JsonSubTypes.Type(name = "textItem", value = PageWidgetTextItem.class),
	@JsonSubTypes.Type(name = "imageItem", value = PageWidgetImageItem.class),
	@JsonSubTypes.Type(name = "datalistItem", value = PageWidgetDatalistItem.class),
	@JsonSubTypes.Type(name = "dividerItem", value = PageWidgetDividerItem.class),
	@JsonSubTypes.Type(name = "buttonItem", value = PageWidgetButtonItem.class),
	@JsonSubTypes.Type(name = "teaserItem", value = PageWidgetTeaserItem.class),
	@JsonSubTypes.Type(name = "mapItem", value = PageWidgetMapItem.class),
	@JsonSubTypes.Type(name = "galleryItem", value = PageWidgetGalleryItem.class)
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",
              defaultImpl = NoClass.class, visible = true)
public abstract class PageWidgetItem {

	private final Type mType;
	private final String mTitle;
	private final String mHtmlText;
	// A primitive, so an item whose JSON has no "isCollapsible" key ends up false.
	private final boolean mIsCollapsible;

	public Type getType() {
		return mType;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getHtmlText() {
		return mHtmlText;
	}

	// Sets the JSON key explicitly; otherwise Jackson would derive "collapsible" from the
	// is-prefixed getter name.
	@JsonProperty("isCollapsible")
	public boolean isCollapsible() {
		return mIsCollapsible;
	}

	// Package-private, so only subclasses in this package can call it, each passing its own
	// builder.
	PageWidgetItem(PageWidgetItemBaseBuilder<?, ? extends PageWidgetItem> builder) {
		mType = builder.mType;
		mTitle = builder.mTitle;
		mHtmlText = builder.mHtmlText;
		mIsCollapsible = builder.mIsCollapsible;
	}

	// Visitor hook: each subclass calls action.handle(this), so the action sees the concrete class
	// at compile time.
	public abstract void apply(PageWidgetItemAction action);

	public abstract PageWidgetItemBaseBuilder<?, ? extends PageWidgetItem> newBuilder();

	// T is the concrete builder type and V the item it builds. Because every setter returns T,
	// chained calls stay on the subclass builder; for example,
	// PageWidgetButtonItem.builder().title("x").buttonUrl("y") compiles.
	abstract static class PageWidgetItemBaseBuilder<T extends PageWidgetItemBaseBuilder<T, V>, V> {

		private Type mType;
		private String mTitle;
		private String mHtmlText;
		private boolean mIsCollapsible;

		PageWidgetItemBaseBuilder() {
		}

		PageWidgetItemBaseBuilder(PageWidgetItem item) {
			mType = item.mType;
			mTitle = item.mTitle;
			mHtmlText = item.mHtmlText;
			mIsCollapsible = item.mIsCollapsible;
		}

		@JsonProperty("type")
		public T type(Type val) {
			mType = val;
			return self();
		}

		@JsonProperty("title")
		public T title(String val) {
			mTitle = val;
			return self();
		}

		@JsonProperty("htmlText")
		public T htmlText(String val) {
			mHtmlText = val;
			return self();
		}

		@JsonProperty("isCollapsible")
		public T isCollapsible(boolean val) {
			mIsCollapsible = val;
			return self();
		}

		public abstract V build();

		protected abstract T self();
	}

	/**
	 * The '@JsonProperty' names match the subtype names used for polymorphic deserialization.
	 */
	public enum Type {
		@JsonProperty("textItem")
		TEXT,

		@JsonProperty("imageItem")
		IMAGE,

		@JsonProperty("datalistItem")
		DATALIST,

		@JsonProperty("dividerItem")
		DIVIDER,

		@JsonProperty("buttonItem")
		BUTTON,

		@JsonProperty("teaserItem")
		TEASER,

		@JsonProperty("mapItem")
		MAP,

		@JsonProperty("galleryItem")
		GALLERY,
	}
}
