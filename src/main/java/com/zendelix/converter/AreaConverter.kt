package com.zendelix.converter

import kotlin.math.pow

class AreaConverter {

	/**
	 * Converts from square kilometres to square miles.
	 *
	 * @param squareKilometers square kilometers
	 * @return square miles
	 */
	fun squareKilometersToSquareMiles(squareKilometers: Double): Double {
		// One square mile is 1.609344² ≈ 2.589988 km², so 10 km² gives about 3.861 square miles.
		return squareKilometers / ConverterFactory.lengthConverter.milesToKilometers(1.0).pow(2.0)
	}

	/**
	 * Converts from square metres to square kilometres.
	 *
	 * @param squareMeters square meters
	 * @return square kilometers
	 */
	fun squareMetersToSquareKilometers(squareMeters: Double): Double {
		// One square kilometre is 1000 m × 1000 m, so 2,500,000 m² gives 2.5 km².
		return squareMeters / 1e6
	}
}
