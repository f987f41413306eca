/*
 * Describes the control used to display a filter: its widget type, the FilterUIGroup it belongs
 * to, an optional title, whether its values are discrete, and the list of FilterValue choices.
 * Instances are immutable and are created by the builder, which Jackson also uses. The values list
 * passes through CollectionUtils.safeCopy on build and when an instance is copied into a builder.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = FilterUI.Builder.class)
public class FilterUI implements Validatable {

	/**
	 * Widget kinds for a filter control. Each JSON name matches the constant's mRawValue.
	 */
	public enum Type {
		@JsonProperty("select") SELECT("select"),
		@JsonProperty("rangeSlider") RANGE_SLIDER("rangeSlider"),
		@JsonProperty("valueSlider") VALUE_SLIDER("valueSlider"),
		@JsonProperty("datePicker") DATE_PICKER("datePicker"),
		@JsonProperty("dateRangePicker") DATE_RANGE_PICKER("dateRangePicker"),
		;

		/**
		 * Contains the raw string value expected by the API.
		 */
		public final String mRawValue;

		Type(String rawValue) {
			mRawValue = rawValue;
		}
	}

	private final Type mType;
	private final FilterUIGroup mGroup;
	private final String mTitle;
	private final boolean mIsDiscrete;
	private final List<FilterValue> mValues;

	public Type getType() {
		return mType;
	}

	public FilterUIGroup getGroup() {
		return mGroup;
	}

	public String getTitle() {
		return mTitle;
	}

	public boolean isDiscrete() {
		return mIsDiscrete;
	}

	public List<FilterValue> getValues() {
		return mValues;
	}

	@Override
	public boolean isValid() {
		// Requires a widget type and a group; title and values may be absent. The nested group and
		// values are not validated here.
		return mType != null && mGroup != null;
	}

	private FilterUI(Builder builder) {
		mType = builder.mType;
		mGroup = builder.mGroup;
		mTitle = builder.mTitle;
		mIsDiscrete = builder.mIsDiscrete;
		mValues = CollectionUtils.safeCopy(builder.mValues);
	}

	public static Builder builder() {
		return new Builder();
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	/**
	 * Builder for {@link FilterUI}
	 */
	public static final class Builder {

		private Type mType;
		private FilterUIGroup mGroup;
		private String mTitle;
		private boolean mIsDiscrete;
		private List<FilterValue> mValues;

		public Builder() {
		}

		public Builder(FilterUI ui) {
			mType = ui.mType;
			mGroup = ui.mGroup;
			mTitle = ui.mTitle;
			mIsDiscrete = ui.mIsDiscrete;
			mValues = CollectionUtils.safeCopy(ui.mValues);
		}

		@JsonProperty("type")
		public Builder type(Type type) {
			mType = type;
			return this;
		}

		@JsonProperty("group")
		public Builder group(FilterUIGroup group) {
			mGroup = group;
			return this;
		}

		@JsonProperty("title")
		public Builder title(String title) {
			mTitle = title;
			return this;
		}

		/**
		 * Without an isDiscrete key in JSON, the flag stays false, the primitive default.
		 */
		@JsonProperty("isDiscrete")
		public Builder isDiscrete(boolean discrete) {
			mIsDiscrete = discrete;
			return this;
		}

		/**
		 * Keeps the given list reference until build(), where it passes through safeCopy.
		 */
		@JsonProperty("values")
		public Builder values(List<FilterValue> values) {
			mValues = values;
			return this;
		}

		public FilterUI build() {
			return new FilterUI(this);
		}
	}

}
