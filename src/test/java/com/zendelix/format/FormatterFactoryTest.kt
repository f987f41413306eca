/*
 * Checks the formatters built by FormatterFactory against exact output strings under the US
 * locale, covering lengths, units, labels, temperatures, durations, data sizes, dates and
 * coordinates. The factory helper passes the same unit system for both system arguments. The
 * default-system test instead lets the locale and the preferences decide.
 */
package com.zendelix.format

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.zendelix.units.CoordinateFormat
import com.zendelix.units.OutputFormat
import com.zendelix.units2.UnitSystem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FormatterFactoryTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Both unit-system arguments get the same value, so the results do not depend on which
     * argument a given formatter reads.
     */
    private fun factory(system: UnitSystem) = FormatterFactory.create(context, Locale.US, system, system)

    @Test
    fun distancesScaleToKilometersOrMilesPastTheThreshold() {
        val metric = factory(UnitSystem.METRIC).createDistanceFormatter()
        assertEquals("850 m", metric.formatValue(850.0))
        assertEquals("1.2 km", metric.formatValue(1234.0))
        val imperial = factory(UnitSystem.IMPERIAL).createDistanceFormatter()
        // 300 m is 984.25 ft, shown rounded to whole feet; 1609.344 m is exactly one mile, shown
        // as 1.0 mi.
        assertEquals("984 ft", imperial.formatValue(300.0))
        assertEquals("1.0 mi", imperial.formatValue(1609.344))
    }

    @Test
    fun outputFormatsAndPrecision() {
        val metric = factory(UnitSystem.METRIC).createDistanceFormatter()
        // With a precision of 50, 834.4 becomes 16.688 steps and rounds to 17 × 50 = 850;
        // VALUE_ONLY drops the unit.
        assertEquals("850", metric.formatValue(834.4, OutputFormat.VALUE_ONLY, 50.0))
        assertEquals("m", metric.setValue(3.0).formatUnitOnly())
        assertEquals("1 meter", metric.formatValue(1.0, OutputFormat.ACCESSIBILITY_LABEL))
    }

    @Test
    fun defaultUnitSystemFollowsTheLocaleAndPreferences() {
        val fromPrefs = FormatterFactory.create(context, Locale.UK)
        assertEquals(UnitSystem.METRIC, fromPrefs.resolveUnitSystem())
        assertEquals(UnitSystem.IMPERIAL, FormatterFactory.create(context, Locale.US).resolveUnitSystem())
    }

    @Test
    fun temperatureSpeedAndAltitude() {
        val imperial = factory(UnitSystem.IMPERIAL)
        // 20 °C is 68 °F, and 62.1 equals 100 km/h in miles per hour. 1000 m is 3280.8 ft, shown
        // as 3,281 with a grouping comma. 61 minutes is 1 h 1 min, and 1536 bytes is 1.5 × 1024.
        assertEquals("68 °F", imperial.createTemperatureFormatter().setTemperature(20).formatDefault())
        assertEquals("62.1 mph", imperial.createSlopeFormatter().setSlope(100.0).formatDefault())
        assertEquals("3,281 ft", imperial.createElevationFormatter().formatAltitude(1000))
        assertEquals("1 h 1 min", factory(UnitSystem.METRIC).createDurationFormatter().fromMinutes(61).formatShort())
        assertEquals("1.5 KB", factory(UnitSystem.METRIC).createDataSizeFormatter().createSize(1536).toMeasure())
    }

    @Test
    fun machineDatesKeepAsciiDigitsInANativeDigitLocale() {
        val previous = Locale.getDefault()
        // The default locale is changed for the whole JVM, so the finally block restores it to
        // keep later tests unaffected.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            val date = factory(UnitSystem.METRIC).createDateFormatter().dateFromMillis(1475691120000L)
            assertEquals("2016-10-05T18:12:00Z", date.isoDateTime)
            assertEquals("2016-10-05", date.formatDate())
        } finally {
            Locale.setDefault(previous)
        }
    }

    @Test
    fun latitudeTakesNorthSouthAndLongitudeEastWest() {
        val coordinates = factory(UnitSystem.METRIC).createCoordinateFormatter()
        assertEquals("50.648000N 13.453000E", coordinates.withCoordinates(50.648, 13.453).formatCoordinate())
        assertEquals("50.648000S 13.453000W", coordinates.withCoordinates(-50.648, -13.453).formatCoordinate())
        // withType is called on the same formatter, and the expected S and W show that it still
        // holds the last coordinates set. 50.648° gives 0.648 × 60 = 38.88′, which is 38′ plus
        // 0.88 × 60 = 52.8″.
        assertEquals("50°38'52.8\"S 13°27'10.8\"W", coordinates.withType(CoordinateFormat.GEOGRAPHIC).formatCoordinate())
    }
}
