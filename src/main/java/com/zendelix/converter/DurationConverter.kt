package com.zendelix.converter

class DurationConverter {
	companion object
	/**
	 * Converts milliseconds to seconds.
	 *
	 * @param milliseconds milliseconds
	 * @return seconds
	 */
	fun millisecondsToSeconds(milliseconds: Long): Double {
		return milliseconds / 1e3
	}

	/**
	 * Converts millisecond to whole seconds
	 *
	 * @param milliseconds milliseconds
	 * @return seconds
	 */
	fun millisecondsToWholeSeconds(milliseconds: Long): Int {
		// Truncates toward zero, so 1999 ms gives 1 and −1500 ms gives −1.
		return millisecondsToSeconds(milliseconds).toInt()
	}

	/**
	 * Converts minutes to milliseconds.
	 *
	 * @param minutes Minutes
	 * @return Milliseconds
	 */
	fun minutesToMilliseconds(minutes: Double): Long {
		// Truncates rather than rounds, so a fractional millisecond is dropped; 1.5 minutes gives
		// 90000.
		return (minutes * 6e4).toLong()
	}

	/**
	 * Converts hours to milliseconds.
	 *
	 * @param hours Hours
	 * @return Milliseconds
	 */
	fun hoursToMilliseconds(hours: Double): Long {
		return (hours * 3.6e6).toLong()
	}

	/**
	 * Converts milliseconds to minutes.
	 *
	 * @param milliseconds milliseconds
	 * @return minutes
	 */
	fun millisecondsToMinutes(milliseconds: Long): Double {
		return milliseconds / 6e4
	}

	/**
	 * Converts days to milliseconds.
	 *
	 * @param days days
	 * @return milliseconds
	 */
	fun daysToMilliseconds(days: Double): Long {
		// One day is 86,400,000 ms; 0.5 days gives 43200000.
		return (days * 8.64e7).toLong()
	}

	/**
	 * Converts milliseconds to hours.
	 *
	 * @param milliseconds milliseconds
	 * @return hours
	 */
	fun millisecondsToHours(milliseconds: Long): Double {
		return milliseconds / 3.6e6
	}
}
