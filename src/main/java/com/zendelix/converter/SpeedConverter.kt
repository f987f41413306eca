package com.zendelix.converter

class SpeedConverter {
	/**
	 * Converts kmph to mph.
	 *
	 * @param kph kilometers per hour
	 * @return miles per hour
	 */
	fun kilometersPerHourToMilesPerHour(kph: Double): Double {
		// Divides by 1.609344, so 100 km/h gives about 62.137 mph.
		return kph / ConverterFactory.lengthConverter.milesToKilometers(1.0)
	}

	/**
	 * Converts kmph to minutes per mile
	 *
	 * @param kph kilometers per hour
	 * @return minutes per mile
	 */
	fun kilometersPerHourToMinutesPerMile(kph: Double): Double {
		// Zero and negative speeds give 0.0 instead of dividing by zero; at 16.09344 km/h this
		// gives 6 minutes per mile.
		return if (kph > 0) 60.0 / kilometersPerHourToMilesPerHour(kph) else 0.0
	}

	/**
	 * Converts kmph to miles per minute
	 *
	 * @param kph kilometers per hour
	 * @return miles per minute
	 */
	fun kilometersPerHourToMilesPerMinute(kph: Double): Double {
		return kilometersPerHourToMilesPerHour(kph) / 60.0
	}

	/**
	 * Converts kmph to kilometers per minute
	 *
	 * @param kph kilometers per hour
	 * @return kilometers per minute
	 */
	fun kilometersPerHourToKilometersPerMinute(kph: Double): Double {
		return kph / 60.0
	}

	/**
	 * Converts kmph to Beaufort
	 *
	 * @param kph kilometers per hour
	 * @return Beaufort
	 */
	fun kilometersPerHourToBeaufort(kph: Double): Int {
		// Thresholds below are in metres per second; 50 km/h is about 13.9 m/s, giving force 7.
		val mps = kilometersPerHourToMetersPerSecond(kph)
		return when {
			// Each bound is exclusive, so exactly 32.7 m/s falls through to force 12; negative
			// speeds give 0.
			mps < 0.3  ->  0
			mps < 1.6  ->  1
			mps < 3.4  ->  2
			mps < 5.5  ->  3
			mps < 8.0  ->  4
			mps < 10.8 ->  5
			mps < 13.9 ->  6
			mps < 17.2 ->  7
			mps < 20.8 ->  8
			mps < 24.5 ->  9
			mps < 28.5 -> 10
			mps < 32.7 -> 11
			else       -> 12
		}
	}

	/**
	 * Converts m/s to kmph.
	 *
	 * @param metersPerSecond meters/second
	 * @return kilometers per hour
	 */
	fun metersPerSecondToKilometersPerHour(metersPerSecond: Double): Double {
		return metersPerSecond * 3.6
	}

	/**
	 * Converts kmph to m/s.
	 *
	 * @param kph kilometers per hour
	 * @return meters per second
	 */
	fun kilometersPerHourToMetersPerSecond(kph: Double): Double {
		return kph / 3.6
	}

	/**
	 * Converts kmph to min/km
	 *
	 * @param kph kilometers per hour
	 * @return minutes per kilometer
	 */
	fun kilometersPerHourToMinutesPerKilometer(kph: Double): Double {
		// Zero and negative speeds give 0.0; 12 km/h gives 5 minutes per kilometre.
		return if (kph > 0) 60.0 / kph else 0.0
	}

	/**
	 * Converts minutes to hours.
	 *
	 * @param minutes minutes
	 * @return hours
	 */
	fun minutesToHours(minutes: Double): Double {
		return minutes / 60.0
	}
}
