/*
 * Bundles what a client needs to show and change one filter: a display title, a name, the FilterUI
 * that describes its control, and the Filter itself. Instances are immutable and are built either
 * in code or by Jackson through the builder. The builder's @JsonProperty setters map the JSON keys
 * title, name, ui and filter.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A wrapper for the values needed to visualize and manipulate a filter.
 */
@JsonDeserialize(builder = FilterSetting.Builder.class)
public class FilterSetting implements Validatable {

	private final String mTitle;

	private final String mName;

	private final FilterUI mUI;

	private final Filter mFilter;

	public String getTitle() {
		return mTitle;
	}

	/**
	 * The name of a filter
	 */
	public String getName() {
		return mName;
	}

	public FilterUI getUI() {
		return mUI;
	}

	public Filter getFilter() {
		return mFilter;
	}

	@Override
	public boolean isValid() {
		// The title is not required; a setting is valid once filter, name and ui are all set. This
		// check does not call isValid() on the nested filter or ui.
		return mFilter != null && mName != null && mUI != null;
	}

	private FilterSetting(Builder builder) {
		mTitle = builder.mTitle;
		mName = builder.mName;
		mUI = builder.mUI;
		mFilter = builder.mFilter;
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Builder for {@link FilterSetting}
	 */
	public static final class Builder {

		private String mTitle;
		private String mName;
		private FilterUI mUI;
		private Filter mFilter;

		public Builder() {
		}

		/**
		 * Copies references to the nested ui and filter rather than cloning them.
		 */
		public Builder(FilterSetting filterSetting) {
			mTitle = filterSetting.mTitle;
			mName = filterSetting.mName;
			mUI = filterSetting.mUI;
			mFilter = filterSetting.mFilter;
		}

		@JsonProperty("title")
		public Builder title(String title) {
			mTitle = title;
			return this;
		}

		@JsonProperty("name")
		public Builder name(String name) {
			mName = name;
			return this;
		}

		@JsonProperty("ui")
		public Builder ui(FilterUI ui) {
			mUI = ui;
			return this;
		}

		@JsonProperty("filter")
		public Builder filter(Filter filter) {
			mFilter = filter;
			return this;
		}

		public FilterSetting build() {
			return new FilterSetting(this);
		}
	}

}
