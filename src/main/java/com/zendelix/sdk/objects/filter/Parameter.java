/*
 * Holds one named filter parameter: a name, a string value, the parameter Type and an invert flag.
 * FilterSuggestion holds a list of these. It is built in code or by Jackson through the nested
 * builder, and the constructor fills in SINGLE_VALUE when no type was given.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = Parameter.Builder.class)
public class Parameter implements Validatable {

	/**
	 * Kinds of parameter. Filter.getType() returns the same enum, which ties a filter to a
	 * parameter kind.
	 */
	public enum Type {
		@JsonProperty("range") RANGE("range"),
		@JsonProperty("bool") BOOL("bool"),
		@JsonProperty("singleValue") SINGLE_VALUE("singleValue"),
		@JsonProperty("multiValue") MULTI_VALUE("multiValue"),
		;

		/**
		 * Contains the raw string value expected by the API.
		 */
		public final String mRawValue;

		Type(String rawValue) {
			mRawValue = rawValue;
		}
	}

	private final String mName;
	private final String mValue;
	private final Type mType;
	private final boolean mIsInvert;

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	public Type getType() {
		return mType;
	}

	@JsonProperty("isInvert")
	public boolean isInvert() {
		return mIsInvert;
	}

	@Override
	public boolean isValid() {
		// Name and value are required. The type needs no check because the constructor never
		// leaves it null.
		return mName != null && mValue != null;
	}

	private Parameter(Builder builder) {
		mName = builder.mName;
		mValue = builder.mValue;
		// For example, JSON {"name":"n","value":"v"} with no type builds a SINGLE_VALUE parameter
		// whose isInvert() is false.
		mType = builder.mType != null ? builder.mType : Type.SINGLE_VALUE;
		mIsInvert = builder.mIsInvert;
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Builder for {@link Parameter}
	 */
	public static final class Builder {

		private String mName;
		private String mValue;
		private Type mType;
		private boolean mIsInvert;

		public Builder() {
		}

		public Builder(Parameter parameter) {
			mName = parameter.mName;
			mValue = parameter.mValue;
			mType = parameter.mType;
			mIsInvert = parameter.mIsInvert;
		}

		@JsonProperty("name")
		public Builder name(String name) {
			mName = name;
			return this;
		}

		@JsonProperty("value")
		public Builder value(String value) {
			mValue = value;
			return this;
		}

		@JsonProperty("type")
		public Builder type(Type type) {
			mType = type;
			return this;
		}

		@JsonProperty("isInvert")
		public Builder isInvert(boolean invert) {
			mIsInvert = invert;
			return this;
		}

		public Parameter build() {
			return new Parameter(this);
		}
	}

}
