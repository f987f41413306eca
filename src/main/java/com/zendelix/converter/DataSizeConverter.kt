package com.zendelix.converter

import kotlin.math.roundToLong

class DataSizeConverter {

	companion object

	/**
	 * Converts kilobytes to bytes, assuming 1024 bytes = one kilobyte.
	 *
	 * @param kilobytes
	 * @return bytes
	 */
	fun kilobytesToBytes(kilobytes: Double): Long {
		// Rounds to the nearest byte, so 0.5 KB gives 512 and 0.0001 KB gives 0.
		return (kilobytes * 1024.0).roundToLong()
	}

	/**
	 * Converts bytes to kilobytes, assuming 1024 bytes = one kilobyte.
	 *
	 * @param bytes
	 * @return kilobytes
	 */
	fun bytesToKilobytes(bytes: Long): Double {
		return bytes.toDouble() / 1024.0
	}

	/**
	 * Converts kilobytes to megabytes, assuming 1024 kilobytes = one megabyte.
	 *
	 * @param kilobytes
	 * @return megabytes
	 */
	fun kilobytesToMegabytes(kilobytes: Double): Double {
		return kilobytes / 1024.0
	}

	/**
	 * Converts megabytes to kilobytes, assuming 1024 kilobytes = one megabyte.
	 *
	 * @param megabytes
	 * @return kilobytes
	 */
	fun megabytesToKilobytes(megabytes: Double): Double {
		return megabytes * 1024.0
	}

	/**
	 * Converts megabytes to gigabytes, assuming 1024 megabytes = one gigabyte.
	 *
	 * @param megabytes
	 * @return gigabytes
	 */
	fun megabytesToGigabytes(megabytes: Double): Double {
		return megabytes / 1024.0
	}

	/**
	 * Converts gigabytes to megabytes, assuming 1024 megabytes = one gigabyte.
	 *
	 * @param gigabytes
	 * @return megabytes
	 */
	fun gigabytesToMegabytes(gigabytes: Double): Double {
		return gigabytes * 1024.0
    }

	/**
	 * Converts megabytes to bytes, assuming 1048576 bytes = one megabyte.
	 *
	 * @param megabytes
	 * @return bytes
	 */
	fun megabytesToBytes(megabytes: Double): Long {
		// One megabyte is 1024 × 1024 bytes; 1.5 MB gives 1572864.
		return (megabytes * 1048576.0).roundToLong()
	}
}
