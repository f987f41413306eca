package com.zendelix.framework

import android.content.Context
import androidx.preference.PreferenceManager
import com.zendelix.units.CoordinateFormat

object FrameworkSettings {

    const val KEY_COORDINATE_FORMAT = "coordinate_format"

    /** The coordinate format chosen in the settings; geographic when none or an unknown one is stored. */
    @JvmStatic
    fun coordinateFormat(context: Context): CoordinateFormat {
        val stored = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_COORDINATE_FORMAT, null)
        return CoordinateFormat.values().firstOrNull { it.name == stored } ?: CoordinateFormat.GEOGRAPHIC
    }
}
