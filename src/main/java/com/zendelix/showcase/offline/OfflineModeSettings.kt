/*
 * Keeps a single offline-mode flag in the private "offline_settings" preferences file, read as
 * false when nothing is stored. Instances read, write and flip the flag, while the static helpers
 * build a fresh instance per call so callers can read the flag or attach and detach change
 * listeners on that same file.
 */
package com.zendelix.showcase.offline

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener

class OfflineModeSettings internal constructor(context: Context) {

  private val preferences: SharedPreferences =
    context.getSharedPreferences("offline_settings", Context.MODE_PRIVATE)

  fun isOfflineModeEnabled(): Boolean {
    return preferences.getBoolean("offline_mode_enabled", false)
  }

  fun setOfflineModeEnabled(enabled: Boolean) {
    // Returns early when the stored value already matches, so no edit is written.
    if (enabled == preferences.getBoolean("offline_mode_enabled", false)) {
      return
    }
    preferences.edit().putBoolean("offline_mode_enabled", enabled).apply()
  }

  fun toggleOfflineMode() {
    // Reads and then writes the opposite, so a stored false becomes true.
    setOfflineModeEnabled(!isOfflineModeEnabled())
  }

  companion object {

    @JvmStatic
    fun registerListener(
      context: Context,
      listener: OnSharedPreferenceChangeListener
    ) {
      OfflineModeSettings(context)
        .preferences
        .registerOnSharedPreferenceChangeListener(listener)
    }

    @JvmStatic
    fun isOfflineMode(context: Context): Boolean {
      return OfflineModeSettings(context).isOfflineModeEnabled()
    }

    @JvmStatic
    fun unregisterListener(
      context: Context,
      listener: OnSharedPreferenceChangeListener
    ) {
      OfflineModeSettings(context)
        .preferences
        .unregisterOnSharedPreferenceChangeListener(listener)
    }
  }
}
