/*
 * Named tag with a title and an optional icon URL. Its builder is split into a generic
 * TagBaseBuilder and a concrete Builder, so subclasses such as TagGroup can reuse the name, title
 * and iconUrl setters. The self-typed parameter T lets each setter return the concrete builder, so
 * chained calls keep access to subclass setters and end in that subclass's build().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = Tag.Builder.class)
public class Tag implements Validatable {

	private final String mName;
	private final String mTitle;
	private final String mIconUrl;

	/**
	 * Technical name of the tag
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Title of the tag
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * URL of an icon representing this tag, may be null
	 */
	public String getIconUrl() {
		return mIconUrl;
	}

	@Override
	public boolean isValid() {
		return mTitle != null && mName != null;
	}

	/**
	 * Protected and typed on the base builder, so that a subclass constructor can hand its own
	 * builder to super.
	 */
	protected Tag(TagBaseBuilder<?, ? extends Tag> builder) {
		this.mName = builder.mName;
		this.mTitle = builder.mTitle;
		this.mIconUrl = builder.mIconUrl;
	}

	public static TagBaseBuilder<?, ? extends Tag> builder() {
		return new Builder();
	}

	public TagBaseBuilder<?, ? extends Tag> newBuilder() {
		return new Builder(this);
	}

	public static final class Builder extends TagBaseBuilder<Builder, Tag> {

		public Builder() {
		}

		public Builder(Tag instance) {
			super(instance);
		}

		@Override
		public Tag build() {
			return new Tag(this);
		}

		@Override
		protected Builder self() {
			return this;
		}

	}

	public abstract static class TagBaseBuilder<T extends TagBaseBuilder<T, V>, V> {

		private String mName;
		private String mTitle;
		private String mIconUrl;

		/**
		 * Package-private constructors limit subclasses of the base builder to this package.
		 */
		TagBaseBuilder() {
		}

		TagBaseBuilder(Tag instance) {
			this.mName = instance.mName;
			this.mTitle = instance.mTitle;
			this.mIconUrl = instance.mIconUrl;
		}

		@JsonProperty("name")
		public T name(String name) {
			this.mName = name;
			return self();
		}

		@JsonProperty("title")
		public T title(String title) {
			this.mTitle = title;
			return self();
		}

		@JsonProperty("iconUrl")
		public T iconUrl(String iconUrl) {
			this.mIconUrl = iconUrl;
			return self();
		}

		public abstract V build();

		protected abstract T self();

	}

}
