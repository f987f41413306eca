/*
 * Checks three settings paths. Defaults from the app's preferences XML must parse as the enum or
 * number their readers expect. The temperature unit setting must change the text FormatterFactory
 * produces. DialogSettings must remember a suppressed dialog by name. All values go through the
 * default shared preferences, so what one step writes is seen by later steps and by new
 * DialogSettings instances.
 */
package com.zendelix.showcase.settings

import android.content.Context
import androidx.preference.PreferenceManager
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.objects.ooi.TranslationPreference
import com.zendelix.units2.UnitSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsDefaultsTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    @Test
    fun settingsDefaultsAreValuesTheirReadersAccept() {
        // With readAgain false, defaults are written only for keys not yet set. Each check below
        // then reads the stored string and parses it, throwing if it is not a valid name or
        // integer.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false)

        val units = prefs.getString(context.getString(R.string.preference_key_app_general_distance_unit_system), null)
        // valueOf throws on an unknown name, so this also checks the spelling of the default.
        assertEquals(UnitSystem.DEFAULT, UnitSystem.valueOf(units!!))
        val filter = prefs.getString(context.getString(R.string.preference_key_app_general_language_filter), null)
        assertEquals(TranslationPreference.SHOW_UNTRANSLATED, TranslationPreference.valueOf(filter!!))
        val priority = prefs.getString(context.getString(R.string.preference_key_app_developer_log_priority), null)
        assertEquals(2, priority!!.toInt())
    }

    @Test
    fun temperatureSettingReachesTheFormatter() {
        val key = context.getString(R.string.preference_key_app_general_temperature_unit_system)
        // commit writes synchronously, so the formatter built on the next line already sees the
        // new unit.
        prefs.edit().putString(key, UnitSystem.IMPERIAL.name).commit()
        // The same input, 100, is formatted under each unit system. Converted to imperial it
        // becomes 100 × 9/5 + 32 = 212.
        val imperial = FormatterFactory.fromContext(context).createTemperatureFormatter().setTemperature(100).formatTemperature()
        prefs.edit().putString(key, UnitSystem.METRIC.name).commit()
        val metric = FormatterFactory.fromContext(context).createTemperatureFormatter().setTemperature(100).formatTemperature()

        // The formatted text is passed as the message so a failure shows what was actually
        // produced.
        assertTrue(imperial, imperial.contains("212"))
        assertTrue(metric, metric.contains("100"))
    }

    @Test
    fun aSuppressedDialogStaysHiddenUntilUnsuppressed() {
        val settings = DialogSettings(context)
        assertTrue(settings.shouldShowDialog("memory_low_dialog"))

        settings.suppressDialog("memory_low_dialog")
        // A new DialogSettings still reports the dialog as suppressed, so suppression is stored
        // rather than kept in the instance.
        assertFalse(DialogSettings(context).shouldShowDialog("memory_low_dialog"))
        // Suppression is per name, so another dialog is unaffected.
        assertTrue(settings.shouldShowDialog("memory_register_dialog"))

        settings.unsuppressDialog("memory_low_dialog")
        assertTrue(settings.shouldShowDialog("memory_low_dialog"))
    }
}
