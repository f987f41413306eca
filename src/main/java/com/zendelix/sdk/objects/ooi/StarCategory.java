/*
 * Maps establishment star categories to integer codes that are ten times the star count, and uses
 * those codes as the JSON representation in both directions.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Enum for establishment star categories
 */
public enum StarCategory {

	TOURIST(10),
	SUPERIOR_TOURIST(15),
	STANDARD(20),
	SUPERIOR_STANDARD(25),
	COMFORT(30),
	SUPERIOR_COMFORT(35),
	FIRST_CLASS(40),
	SUPERIOR_FIRST_CLASS(45),
	LUXURY(50),
	SUPERIOR_LUXURY(55);

	private final int mValue;

	StarCategory(int value) {
		mValue = value;
	}

	/**
	 * Star rating value
	 */
	public float stars() {
		// Float division turns the code into stars, so SUPERIOR_COMFORT with 35 gives 3.5.
		return mValue / 10f;
	}

	@JsonCreator
	public static StarCategory create(int value) {
		for (StarCategory starCategory : StarCategory.values()) {
			if (starCategory.mValue == value) {
				return starCategory;
			}
		}
		// A code with no matching constant, such as 12, yields null.
		return null;
	}

	@JsonValue
	protected int getValue() {
		return mValue;
	}
}
