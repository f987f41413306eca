/*
 * Defines the launch options that Skyline receives and flattens them into a Bundle. Subclasses
 * supply each value through protected getters, and only toBundle reads them. The companion keys
 * name the entries, so the receiving side reads the values back with the same strings.
 */
package com.zendelix.skyline

import android.os.Bundle

/**
 * Configuration options that are passed to Skyline as a [Bundle].
 */
abstract class SkylineLaunchConfig {

    /**
     * @return Whether imperial units are used.
     */
    protected abstract fun getUserLikesImperialUnits(): Boolean

    /**
     * @return Whether captured photos will be persistent.
     */
    protected abstract fun getPersistSkylinePhotos(): Boolean

    /**
     * @return The file provider authority.
     */
    protected abstract fun getFileProviderAuthority(): String

    /**
     * @return The floating action button color.
     */
    protected abstract fun getFabColor(): Int
    /**
     * These undocumented values follow the same pattern: each is read once per toBundle call and
     * stored unchanged.
     */
    protected abstract fun getTextColor(): Int
    protected abstract fun getIconOnWhiteColor(): Int
    protected abstract fun isDebugOptionEnabled(): Boolean
    protected abstract fun isFirebaseAnalyticsEnabled(): Boolean
    protected abstract fun getScreenshotWatermark(): Int

    /**
     * Builds a new Bundle on every call with nine entries: four booleans, four ints and one
     * string. The subclass getters run again on each call.
     */
    fun toBundle() = Bundle().apply {
        putBoolean(KEY_PERSIST_SKYLINE_PHOTOS, getPersistSkylinePhotos())
        putBoolean(KEY_IMPERIAL_UNITS, getUserLikesImperialUnits())
        putString(KEY_FILE_PROVIDER_AUTHORITY, getFileProviderAuthority())
        putInt(KEY_FAB_COLOR, getFabColor())
        putInt(KEY_TEXT_COLOR, getTextColor())
        putInt(KEY_ICON_ON_WHITE_COLOR, getIconOnWhiteColor())
        putBoolean(KEY_DEBUG_OPTION_ENABLED, isDebugOptionEnabled())
        putBoolean(KEY_FIREBASE_ANALYTICS_ENABLED, isFirebaseAnalyticsEnabled())
        putInt(KEY_SCREENSHOT_WATERMARK, getScreenshotWatermark())
    }

    /**
     * Writer and reader share these Bundle keys, so renaming one breaks reading of values stored
     * under the old name.
     */
    companion object {
        const val KEY_PERSIST_SKYLINE_PHOTOS = "persist_skyline_photos"
        const val KEY_IMPERIAL_UNITS = "imperial_units"
        const val KEY_FILE_PROVIDER_AUTHORITY = "file_provider_authority"
        const val KEY_FAB_COLOR = "fab_color"
        const val KEY_ICON_ON_WHITE_COLOR = "icon_on_white_color"
        const val KEY_DEBUG_OPTION_ENABLED = "debug_option_enabled"
        const val KEY_FIREBASE_ANALYTICS_ENABLED = "firebase_analytics_enabled"
        const val KEY_TEXT_COLOR = "text_color"
        const val KEY_SCREENSHOT_WATERMARK = "screenshot_watermark"
    }
}
