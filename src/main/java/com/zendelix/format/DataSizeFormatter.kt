package com.zendelix.format

import android.content.Context
import java.util.Locale

/**
 * Formats byte counts as B, KB, MB or GB.
 */
class DataSizeFormatter(private val context: Context, private val locale: Locale) {

    inner class DataSize(private val bytes: Long) {
        fun toMeasure(): String = com.zendelix.units.DistanceFormatter(context, locale, bytes).getFormatted()
    }

    fun createSize(bytes: Long): DataSize = DataSize(bytes)
}
