/*
 * Represents one selectable value of a filter control: the raw value string, a display title, and
 * boolean flags named invert, default and withLocation. It is immutable and is built in code or by
 * Jackson through the nested builder. The flags default to false when absent.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = FilterValue.Builder.class)
public class FilterValue implements Validatable {

	private final String mValue;
	private final String mTitle;
	private final boolean mIsInvert;
	private final boolean mIsDefault;
	private final boolean mIsWithLocation;

	public String getValue() {
		return mValue;
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * These explicit names keep the JSON keys isInvert, isDefault and isWithLocation. Otherwise
	 * Jackson would drop the is prefix from these getters.
	 */
	@JsonProperty("isInvert")
	public boolean isInvert() {
		return mIsInvert;
	}

	@JsonProperty("isDefault")
	public boolean isDefault() {
		return mIsDefault;
	}

	@JsonProperty("isWithLocation")
	public boolean isWithLocation() {
		return mIsWithLocation;
	}

	@Override
	public boolean isValid() {
		// Only the value string is required, so a FilterValue with a title but no value is
		// invalid.
		return mValue != null;
	}

	private FilterValue(Builder builder) {
		mValue = builder.mValue;
		mTitle = builder.mTitle;
		mIsInvert = builder.mIsInvert;
		mIsDefault = builder.mIsDefault;
		mIsWithLocation = builder.mIsWithLocation;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	/**
	 * Builder for {@link FilterValue}
	 */
	public static final class Builder {

		private String mValue;
		private String mTitle;
		/**
		 * Primitive flags start as false, so keys missing from the JSON read as false.
		 */
		private boolean mIsInvert;
		private boolean mIsDefault;
		private boolean mIsWithLocation;

		public Builder() {
		}

		public Builder(FilterValue value) {
			mValue = value.mValue;
			mTitle = value.mTitle;
			mIsInvert = value.mIsInvert;
			mIsDefault = value.mIsDefault;
			mIsWithLocation = value.mIsWithLocation;
		}

		@JsonProperty("value")
		public Builder value(String value) {
			mValue = value;
			return this;
		}

		@JsonProperty("title")
		public Builder title(String title) {
			mTitle = title;
			return this;
		}

		@JsonProperty("isInvert")
		public Builder isInvert(boolean invert) {
			mIsInvert = invert;
			return this;
		}

		@JsonProperty("isDefault")
		public Builder isDefault(boolean isDefault) {
			mIsDefault = isDefault;
			return this;
		}

		@JsonProperty("isWithLocation")
		public Builder isWithLocation(boolean withLocation) {
			mIsWithLocation = withLocation;
			return this;
		}

		public FilterValue build() {
			return new FilterValue(this);
		}
	}

}
