/*
 * Models a suggested filter shown to the user. It holds a title, a color and a count (both
 * strings), an active flag and the list of Parameter values the suggestion carries. Jackson builds
 * it through the nested builder. The parameter list passes through CollectionUtils.safeCopy both
 * when an instance is built and when a builder is created from one, rather than being assigned
 * directly.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = FilterSuggestion.Builder.class)
public class FilterSuggestion implements Validatable {

	private final String mTitle;
	private final String mColor;
	private final String mCount;
	private final boolean mIsActive;
	private final List<Parameter> mParameters;

	public String getTitle() {
		return mTitle;
	}

	public String getColor() {
		return mColor;
	}

	public String getCount() {
		return mCount;
	}

	/**
	 * Names the JSON key isActive explicitly. Without this, Jackson would derive the key "active"
	 * from the is-prefixed getter.
	 */
	@JsonProperty("isActive")
	public boolean isActive() {
		return mIsActive;
	}

	public List<Parameter> getParameters() {
		return mParameters;
	}

	@Override
	public boolean isValid() {
		// Only the title is required; color, count and parameters may be missing.
		return mTitle != null;
	}

	private FilterSuggestion(Builder builder) {
		mTitle = builder.mTitle;
		mColor = builder.mColor;
		mCount = builder.mCount;
		mIsActive = builder.mIsActive;
		mParameters = CollectionUtils.safeCopy(builder.mParameters);
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Builder for {@link FilterSuggestion}
	 */
	public static final class Builder {

		private String mTitle;
		private String mColor;
		private String mCount;
		private boolean mIsActive;
		private List<Parameter> mParameters;

		public Builder() {
		}

		public Builder(FilterSuggestion filterSuggestion) {
			mTitle = filterSuggestion.mTitle;
			mColor = filterSuggestion.mColor;
			mCount = filterSuggestion.mCount;
			mIsActive = filterSuggestion.mIsActive;
			mParameters = CollectionUtils.safeCopy(filterSuggestion.mParameters);
		}

		@JsonProperty("title")
		public Builder title(String title) {
			mTitle = title;
			return this;
		}

		@JsonProperty("color")
		public Builder color(String color) {
			mColor = color;
			return this;
		}

		@JsonProperty("count")
		public Builder count(String count) {
			mCount = count;
			return this;
		}

		/**
		 * When JSON has no isActive key, this setter is not called and the primitive field stays
		 * false.
		 */
		@JsonProperty("isActive")
		public Builder isActive(boolean active) {
			mIsActive = active;
			return this;
		}

		/**
		 * Keeps the given list reference here; the list passes through safeCopy when build() runs.
		 */
		@JsonProperty("parameters")
		public Builder parameters(List<Parameter> parameters) {
			mParameters = parameters;
			return this;
		}

		public FilterSuggestion build() {
			return new FilterSuggestion(this);
		}
	}

}
