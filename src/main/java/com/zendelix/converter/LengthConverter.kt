package com.zendelix.converter

class LengthConverter {
	companion object
	/**
	 * Converts inches to millimetres.
	 *
	 * @param inches inches
	 * @return millimetres
	 */
	fun inchesToMillimeters(inches: Double): Double {
		// One inch is 0.0254 m, so 1 inch becomes 25.4 mm.
		return metersToMillimeters(inches * 0.0254)
	}

	/**
	 * Converts miles to meters.
	 *
	 * @param miles
	 * @return meters
	 */
	fun milesToMeters(miles: Double): Double {
		return kilometersToMeters(milesToKilometers(miles))
	}

	/**
	 * Converts millimetres to metres.
	 *
	 * @param millimeters mm
	 * @return meters
	 */
	fun millimetersToMeters(millimeters: Double): Double {
		// Multiplying by 0.001 may differ in the last bit from dividing by 1000.
		return millimeters * .001
	}

	/**
	 * Converts centimetres to metres.
	 *
	 * @param centimeters centimetres
	 * @return meters
	 */
	fun centimetersToMeters(centimeters: Double): Double {
		return centimeters * .01
	}

	/**
	 * Converts kilometres to metres.
	 *
	 * @param kilometers kilometers
	 * @return meters
	 */
	fun kilometersToMeters(kilometers: Double): Double {
		return kilometers * 1e3
	}

	/**
	 * Converts metres to millimetres.
	 *
	 * @param meters meters
	 * @return millimetres
	 */
	fun metersToMillimeters(meters: Double): Double {
		// Dividing by .001 carries that binary fraction's rounding, so results may differ slightly
		// from multiplying by 1000.
		return meters / .001
	}

	/**
	 * Converts metres to centimetres.
	 *
	 * @param meters meters
	 * @return centimetres
	 */
	fun metersToCentimeters(meters: Double): Double {
		return meters / .01
	}

	/**
	 * Converts metres to inches.
	 *
	 * @param meters meters
	 * @return inches
	 */
	fun metersToInches(meters: Double): Double {
		return meters / .0254
	}

	/**
	 * Converts metres to feet.
	 *
	 * @param meters metres
	 * @return feet
	 */
	fun metersToFeet(meters: Double): Double {
		// One foot is 0.3048 m, so 1 m gives about 3.28084 ft.
		return meters / .3048
	}

	/**
	 * Converts feet to metres.
	 *
	 * @param feet feet
	 * @return metres
	 */
	fun feetToMeters(feet: Double): Double {
		return feet * .3048
	}

	/**
	 * Converts miles to kilometres.
	 *
	 * @param miles
	 * @return kilometers
	 */
	fun milesToKilometers(miles: Double): Double {
		// One mile is 1.609344 km.
		return miles * 1.609344
	}

	/**
	 * Converts miles to feet.
	 *
	 * @param miles miles
	 * @return feet
	 */
	fun milesToFeet(miles: Double): Double {
		return miles * 5280.0
	}
}
