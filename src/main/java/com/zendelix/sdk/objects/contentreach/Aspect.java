package com.zendelix.sdk.objects.contentreach;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Available content reach aspects: "teaser" and "page".
 */
public enum Aspect {

	/**
	 * The JSON names and mRawValue must stay equal, since the raw value becomes the serialized
	 * aspect name.
	 */
	@JsonProperty("teaser") TEASER("teaser"),
	@JsonProperty("page") PAGE("page"),
	;

	/**
	 * Contains the raw string value expected by the API.
	 */
	public final String mRawValue;

	Aspect(String rawValue) {
		mRawValue = rawValue;
	}

}
