/*
 * Holds three string resources for each unit (abbreviated, singular and plural) and inserts
 * already formatted value text into one of them through PlaceholderBuilder. UnitFormat calls
 * abbreviate for normal output and pluralize for accessibility labels; pluralize picks the
 * resource from the numeric value and any UnitRule. BEAUFORT and the two temperature units share
 * one resource for singular and plural. DEGREES and PERCENT use one resource for all three slots,
 * so their text never changes with the count.
 */
package com.zendelix.units2

import android.content.Context
import androidx.annotation.StringRes
import com.zendelix.resources.ResourceIds.Strings
import com.zendelix.units.PlaceholderBuilder
import kotlin.math.abs

enum class UnitLabel(
    @StringRes private val resIdAbbreviated: Int,
    @StringRes private val resIdSingular: Int,
    @StringRes private val resIdPlural: Int,
) {

    MILLIMETER(Strings.millimeterAbbreviated, Strings.millimeterSingular, Strings.millimeterPlural),
    CENTIMETER(Strings.centimeterAbbreviated, Strings.centimeterSingular, Strings.centimeterPlural),
    METER(Strings.meterAbbreviated, Strings.meterSingular, Strings.meterPlural),
    KILOMETER(Strings.kilometerAbbreviated, Strings.kilometerSingular, Strings.kilometerPlural),
    SQUARE_KILOMETER(
        Strings.squareKilometerAbbreviated,
        Strings.squareKilometerSingular,
        Strings.squareKilometerPlural
    ),
    KILOMETERS_PER_HOUR(
        Strings.kilometersPerHourAbbreviated,
        Strings.kilometersPerHourSingular,
        Strings.kilometersPerHourPlural
    ),
    MINUTES_PER_KILOMETER(
        Strings.minutesPerKilometerAbbreviated,
        Strings.minutesPerKilometerSingular,
        Strings.minutesPerKilometerPlural
    ),
    METERS_PER_MINUTE(
        Strings.metersPerMinuteAbbreviated,
        Strings.metersPerMinuteSingular,
        Strings.metersPerMinutePlural
    ),
    KILOMETERS_PER_MINUTE(
        Strings.kilometersPerMinuteAbbreviated,
        Strings.kilometersPerMinuteSingular,
        Strings.kilometersPerMinutePlural
    ),
    INCH(Strings.inchAbbreviated, Strings.inchSingular, Strings.inchPlural),
    FOOT(Strings.footAbbreviated, Strings.footSingular, Strings.footPlural),
    MILE(Strings.mileAbbreviated, Strings.mileSingular, Strings.milePlural),
    SQUARE_MILE(Strings.squareMileAbbreviated, Strings.squareMileSingular, Strings.squareMilePlural),
    MILES_PER_HOUR(Strings.milesPerHourAbbreviated, Strings.milesPerHourSingular, Strings.milesPerHourPlural),
    MINUTES_PER_MILE(
        Strings.minutesPerMileAbbreviated,
        Strings.minutesPerMileSingular,
        Strings.minutesPerMilePlural
    ),
    FEET_PER_MINUTE(
        Strings.feetPerMinuteAbbreviated,
        Strings.feetPerMinuteSingular,
        Strings.feetPerMinutePlural
    ),
    MILES_PER_MINUTE(
        Strings.milesPerMinuteAbbreviated,
        Strings.milesPerMinuteSingular,
        Strings.milesPerMinutePlural
    ),
    BEAUFORT(Strings.beaufortAbbreviated, Strings.beaufort, Strings.beaufort),
    DEGREE_CELSIUS(Strings.degreeCelsiusAbbreviated, Strings.degreeCelsius, Strings.degreeCelsius),
    DEGREE_FAHRENHEIT(Strings.degreeFahrenheitAbbreviated, Strings.degreeFahrenheit, Strings.degreeFahrenheit),
    DEGREES(Strings.degrees, Strings.degrees, Strings.degrees),
    PERCENT(Strings.percent, Strings.percent, Strings.percent);

    /**
     * Only inserts text: UnitFormat passes formatted numbers here, but also an empty string for
     * UNIT_ONLY and the hyphen text for a missing value.
     */
    fun abbreviate(context: Context, formattedValue: String): String {
        return PlaceholderBuilder.ofResource(context, resIdAbbreviated)
            .putValue(formattedValue)
            .text
    }

    fun pluralize(
        context: Context,
        value: Double,
        formattedValue: String,
        rules: List<UnitFormat.UnitRule>
    ): String {
        // Singular needs a magnitude of exactly 1.0, so -1.0 is singular, while 0 and 1.0001 take
        // the plural or flexed form. The check uses the raw value, not the rounded text, so a
        // value that only displays as 1 after rounding still gets the plural.
        val resId = when {
            abs(value) == 1.0 -> resIdSingular
            // The flexed rule replaces the plural only for MILLIMETER, CENTIMETER, METER and
            // KILOMETER. Other units, and values with magnitude 1, ignore it.
            rules.contains(UnitFormat.UnitRule.FLEXED_FORM_FOR_DISTANCES_IN_GERMAN) -> {
                when (this) {
                    MILLIMETER -> Strings.millimeterFlexed
                    CENTIMETER -> Strings.centimeterFlexed
                    METER -> Strings.meterFlexed
                    KILOMETER -> Strings.kilometerFlexed
                    else -> resIdPlural
                }
            }

            else -> resIdPlural
        }

        // The chosen resource is filled the same way as the abbreviated one, so singular, plural
        // and flexed strings all receive the same formatted text.
        return PlaceholderBuilder.ofResource(context, resId)
            .putValue(formattedValue)
            .text
    }

}
