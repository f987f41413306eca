package com.zendelix.showcase

import android.content.Context
import com.zendelix.framework.display.SingletonHolder

/**
 * Every lookup here has a fixed result. No config is ever fetched, and no key ever has a value.
 */
class ShowcaseConfig(private val context: Context) {

    enum class LayoutType(private val rawValue: String) {
        CAROUSEL("carousel");

        fun getRawValue() = rawValue
    }

    enum class ConfigParam(private val value: String) {
        PAYWALL("paywallStyle")
    }

    /**
     * Requests the config.
     *
     * @param callback The callback with the config string, or null if it failed.
     */
    fun requestConfig(callback: (String?) -> Unit) {
        // This always reports failure, so callers must handle the null path.
        callback(null)
    }

    /**
     * Returns the config value for the given key.
     *
     * @param configParam The key to get the config value for.
     *
     * @return The config value or null.
     */
    fun getConfigValue(configParam: ConfigParam): String? = null

    /**
     * isSupported always returns false, so gate any use of this class on it.
     */
    companion object : SingletonHolder<ShowcaseConfig, Context>(::ShowcaseConfig) {
        /**
         * Checks if the showcase config system is supported on the device.
         *
         * @return `true` if the showcase config system is supported on the device
         */
        @JvmStatic
        fun isSupported(context: Context) = false
    }
}
