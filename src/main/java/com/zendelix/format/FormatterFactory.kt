package com.zendelix.format

import android.content.Context
import androidx.preference.PreferenceManager
import com.zendelix.resources.R
import com.zendelix.units2.UnitSystem
import java.util.Locale

/**
 * Creates the formatters for a context, a locale and the configured unit systems.
 */
class FormatterFactory private constructor(
    private val context: Context,
    val locale: Locale,
    private val unitSystem: UnitSystem,
    private val temperatureUnitSystem: UnitSystem,
) {
    /**
     * Resolves the stored unit system against this factory's locale, so callers get the concrete
     * system the formatters will actually use rather than a locale-dependent setting.
     */
    fun resolveUnitSystem(): UnitSystem {
        return unitSystem.resolve(locale)
    }

    fun createDistanceFormatter(): DistanceFormatter {
        return DistanceFormatter(context, locale, unitSystem)
    }

    fun createAreaFormatter(): AreaFormatter {
        return AreaFormatter(context, locale, unitSystem)
    }

    fun createElevationFormatter(): ElevationFormatter {
        return ElevationFormatter(context, locale, unitSystem)
    }

    /**
     * Returns a CoordinateFormatter built from context and locale only, so no unit system reaches
     * it.
     */
    fun createCoordinateFormatter(): CoordinateFormatter {
        return CoordinateFormatter(context, locale)
    }

    fun createDataSizeFormatter(): DataSizeFormatter {
        return DataSizeFormatter(context, locale)
    }

    fun createBearingFormatter(): BearingFormatter {
        return BearingFormatter(context, locale)
    }

    fun createPercentFormatter(): PercentFormatter {
        return PercentFormatter(context, locale)
    }

    fun createDurationFormatter(): DurationFormatter {
        return DurationFormatter(context, locale)
    }

    fun createTimeFormatter(): CoordinateFormatter2 {
        return CoordinateFormatter2(context, locale)
    }

    fun createDateFormatter(): DateFormatter {
        return DateFormatter(context)
    }

    /**
     * Only this formatter receives the separate temperature unit system; every other unit-aware
     * formatter uses the general one.
     */
    fun createTemperatureFormatter(): TemperatureFormatter {
        return TemperatureFormatter(context, locale, temperatureUnitSystem)
    }

    fun createAngleFormatter(): AngleFormatter {
        return AngleFormatter(context, locale)
    }

    /**
     * Creates a slope formatter.
     *
     * @return the slope formatter
     */
    fun createSlopeFormatter(): SlopeFormatter {
        // The slope formatter shares the general unit system with distances, not the temperature
        // one.
        return SlopeFormatter(context, locale, unitSystem)
    }

    companion object FACTORY {
        /**
         * Create the [FormatterFactory], if unitSystem or temperatureUnitSystem is null, the value is read
         * from standard shared preferences.
         *
         * @param context   The context
         * @param locale    The locale for the formatter
         * @param unitSystem    Unit system for distances, measurements, etc.
         * @param temperatureUnitSystem    Only unit system for temperature measures
         * @return the factory
         */
        @JvmStatic
        @JvmOverloads
        fun create(
            context: Context,
            locale: Locale = Locale.getDefault(),
            unitSystem: UnitSystem? = null,
            temperatureUnitSystem: UnitSystem? = null,
        ): FormatterFactory {
            // Each unit system falls back independently, so a caller may pass one explicitly and
            // let the other come from preferences.
            return FormatterFactory(
                context,
                locale,
                withDefaultUnitSystem(context, unitSystem),
                withDefaultTemperatureUnitSystem(context, temperatureUnitSystem)
            )
        }

        private fun withDefaultUnitSystem(context: Context, unitSystem: UnitSystem?): UnitSystem {
            return if (unitSystem == null) readUnitSystemPreference(
                context,
                R.string.unit_system_key
            ) else unitSystem
        }

        private fun withDefaultTemperatureUnitSystem(
            context: Context,
            temperatureUnitSystem: UnitSystem?
        ): UnitSystem {
            return if (temperatureUnitSystem == null) readUnitSystemPreference(
                context,
                R.string.unit_system_temperature_key
            ) else temperatureUnitSystem
        }

        /**
         * A missing preference yields UnitSystem.DEFAULT. A stored string must match an enum
         * constant name exactly, since valueOf throws IllegalArgumentException for any other
         * value, including an empty string.
         */
        private fun readUnitSystemPreference(context: Context, preferenceKeyResId: Int): UnitSystem {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // The preference key is itself a string resource, so the key used for lookup follows
            // the resources.
            val key = context.getString(preferenceKeyResId)
            val unitSystemPreference = preferences.getString(key, null)
            return if (unitSystemPreference == null) {
                UnitSystem.DEFAULT
            } else {
                UnitSystem.valueOf(unitSystemPreference)
            }
        }

        /**
         * Convenience method for creating an instance with the default locale and the
         * unit systems read from the shared preferences.
         */
        @JvmStatic
        fun fromContext(context: Context): FormatterFactory {
            return create(context)
        }
    }
}
