/*
 * Turns a byte count into a localized data-size string, choosing bytes, kilobytes, megabytes or
 * gigabytes through ConverterFactory.dataSizeConverter and filling the matching resource template
 * with PlaceholderBuilder. The result is built once on the first getFormatted call and cached, so
 * setFormatter must be called before it to have any effect.
 */
package com.zendelix.units

import android.content.Context
import com.zendelix.converter.ConverterFactory
import com.zendelix.resources.R
import java.util.Locale

internal class DistanceFormatter(
    private val context: Context,
    private val locale: Locale,
    private val bytes: Long,
) {

    /**
     * Defaults to one decimal place; used for every unit except bytes.
     */
    private var formatter = ValueFormatter.oneDecimal()
    private var formatted: String = ""

    fun setFormatter(formatter: ValueFormatter) = apply {
        this.formatter = formatter
    }

    fun getFormatted(): String {
        if (formatted.isEmpty()) {
            formatted = formatSize(bytes)
        }
        return formatted
    }

    // Uses the first of bytes, kilobytes, megabytes and gigabytes whose value stays below the next unit's threshold
    private fun formatSize(size: Long): String {
        val formatted = when {
            // Plain bytes use size.toString(), so they get no grouping or decimals from the
            // formatter, and a negative size also lands here.
            size < ConverterFactory.dataSizeConverter.kilobytesToBytes(1.0) -> PlaceholderBuilder.ofResource(context, R.string.oad2_units_data_size_bytes)
                .putValue(size.toString())

            ConverterFactory.dataSizeConverter.bytesToKilobytes(size) < ConverterFactory.dataSizeConverter.megabytesToKilobytes(1.0) -> PlaceholderBuilder.ofResource(context, R.string.oad2_units_data_size_kilobytes)
                .putValue(formatter.format(locale, ConverterFactory.dataSizeConverter.bytesToKilobytes(size)))

            // Each larger unit is reached by chaining the conversions from kilobytes upward;
            // gigabytes has no upper bound.
            ConverterFactory.dataSizeConverter.kilobytesToMegabytes(ConverterFactory.dataSizeConverter.bytesToKilobytes(size)) < ConverterFactory.dataSizeConverter.gigabytesToMegabytes(1.0) -> PlaceholderBuilder.ofResource(
                context,
                R.string.oad2_units_data_size_megabytes
            )
                .putValue(formatter.format(locale, ConverterFactory.dataSizeConverter.kilobytesToMegabytes(ConverterFactory.dataSizeConverter.bytesToKilobytes(size))))

            else -> PlaceholderBuilder.ofResource(context, R.string.oad2_units_data_size_gigabytes)
                .putValue(formatter.format(locale, ConverterFactory.dataSizeConverter.megabytesToGigabytes(ConverterFactory.dataSizeConverter.kilobytesToMegabytes(ConverterFactory.dataSizeConverter.bytesToKilobytes(size)))))
        }
        return formatted.text
    }

}
