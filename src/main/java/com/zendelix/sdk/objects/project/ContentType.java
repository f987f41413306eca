/*
 * Immutable pairing of a display title with an OoiType name. Jackson deserializes it through the
 * nested Builder from the "title" and "name" keys.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

@JsonDeserialize(builder = ContentType.Builder.class)
public class ContentType implements Validatable {

	private final String mTitle;
	private final OoiType mName;

	public String getTitle() {
		return mTitle;
	}

	public OoiType getName() {
		return mName;
	}

	@Override
	public boolean isValid() {
		// Both the title and the type must be present for the object to count as valid.
		return mTitle != null
		       && mName != null;
	}

	private ContentType(Builder builder) {
		mTitle = builder.mTitle;
		mName = builder.mName;
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {

		private String mTitle;
		private OoiType mName;

		public Builder() {
		}

		/**
		 * Seeds a builder from an existing instance, so newBuilder() can produce a modified copy.
		 */
		public Builder(ContentType contentType) {
			mTitle = contentType.mTitle;
			mName = contentType.mName;
		}

		@JsonProperty("title")
		public Builder title(String title) {
			mTitle = title;
			return this;
		}

		@JsonProperty("name")
		public Builder name(OoiType name) {
			mName = name;
			return this;
		}

		public ContentType build() {
			return new ContentType(this);
		}
	}
}
