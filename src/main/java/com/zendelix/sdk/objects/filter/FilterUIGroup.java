/*
 * Identifies the group a filter control belongs to, with a selection type, a name and an optional
 * title. It is read from JSON through its nested builder. isValid() requires the type and name but
 * not the title.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = FilterUIGroup.Builder.class)
public class FilterUIGroup implements Validatable {

	/**
	 * Selection modes of a group. Each JSON name matches mRawValue, so a group of type
	 * "multiSelect" deserializes to MULTI_SELECT.
	 */
	public enum Type {
		@JsonProperty("singleSelect") SINGLE_SELECT("singleSelect"),
		@JsonProperty("multiSelect") MULTI_SELECT("multiSelect"),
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
	private final String mName;
	private final String mTitle;

	public Type getType() {
		return mType;
	}

	public String getName() {
		return mName;
	}

	public String getTitle() {
		return mTitle;
	}

	@Override
	public boolean isValid() {
		return mType != null && mName != null;
	}

	private FilterUIGroup(Builder builder) {
		mType = builder.mType;
		mName = builder.mName;
		mTitle = builder.mTitle;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	/**
	 * Builder for {@link FilterUIGroup}
	 */
	public static final class Builder {

		private Type mType;
		private String mName;
		private String mTitle;

		public Builder() {
		}

		public Builder(FilterUIGroup group) {
			mType = group.mType;
			mName = group.mName;
			mTitle = group.mTitle;
		}

		/**
		 * If no type is given, mType stays null and the built group fails isValid(). Unlike Filter
		 * and Parameter, this class fills in no default.
		 */
		@JsonProperty("type")
		public Builder type(Type type) {
			mType = type;
			return this;
		}

		@JsonProperty("name")
		public Builder name(String name) {
			mName = name;
			return this;
		}

		@JsonProperty("title")
		public Builder title(String title) {
			mTitle = title;
			return this;
		}

		public FilterUIGroup build() {
			return new FilterUIGroup(this);
		}
	}

}
