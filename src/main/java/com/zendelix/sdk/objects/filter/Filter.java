/*
 * Describes one filter: the parameter type it applies to, the data type of its values and an
 * optional difficulties group id. Jackson reads it from JSON through the nested builder. The
 * constructor substitutes STRING when no data type was given, so getDataType() on a built Filter
 * never returns null. isValid() requires only the parameter type.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = Filter.Builder.class)
public class Filter implements Validatable {

	/**
	 * Data types a filter value can have. Each constant uses the same string for its JSON name and
	 * for mRawValue.
	 */
	public enum DataType {
		@JsonProperty("int") INT("int"),
		@JsonProperty("long") LONG("long"),
		@JsonProperty("double") DOUBLE("double"),
		@JsonProperty("string") STRING("string"),
		@JsonProperty("localDate") LOCAL_DATE("localDate"),
		@JsonProperty("activityScale") ACTIVITY_SCALE("activityScale"),
		;

		/**
		 * Contains the raw string value expected by the API.
		 */
		public final String mRawValue;

		DataType(String rawValue) {
			mRawValue = rawValue;
		}
	}

	private final Parameter.Type mType;
	private final DataType mDataType;
	private final String mDifficultiesGroupId;

	public Parameter.Type getType() {
		return mType;
	}

	public DataType getDataType() {
		return mDataType;
	}

	public String getDifficultiesGroupId() {
		return mDifficultiesGroupId;
	}

	@Override
	public boolean isValid() {
		return mType != null;
	}

	public Filter(Builder builder) {
		mType = builder.mType;
		// Defaults a missing data type to STRING. For example, JSON {"type":"range"} yields a
		// RANGE filter with DataType.STRING.
		mDataType = builder.mDataType != null ? builder.mDataType : DataType.STRING;
		mDifficultiesGroupId = builder.mDifficultiesGroupId;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	/**
	 * Builder for {@link Filter}
	 */
	public static class Builder {

		private Parameter.Type mType;
		private DataType mDataType;
		private String mDifficultiesGroupId;

		public Builder() {
		}

		/**
		 * A built Filter never holds a null data type, so a builder copied from it carries the
		 * resolved value, for example STRING rather than null.
		 */
		public Builder(Filter filter) {
			mType = filter.mType;
			mDataType = filter.mDataType;
			mDifficultiesGroupId = filter.mDifficultiesGroupId;
		}

		@JsonProperty("type")
		public Builder type(Parameter.Type type) {
			mType = type;
			return this;
		}

		@JsonProperty("dataType")
		public Builder dataType(DataType dataType) {
			mDataType = dataType;
			return this;
		}

		@JsonProperty("difficultiesGroupId")
		public Builder difficultiesGroupId(String difficultiesGroupId) {
			mDifficultiesGroupId = difficultiesGroupId;
			return this;
		}

		public Filter build() {
			return new Filter(this);
		}
	}

}
