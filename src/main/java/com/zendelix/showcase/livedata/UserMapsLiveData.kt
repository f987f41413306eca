/*
 * Combines the user profile LiveData and an inner map configuration LiveData into one
 * OfflineMapSelector value. The user source decides whether to load or force-reload the
 * configuration by comparing the membership level with the level persisted in UserCache. The
 * configuration source builds the selector and refreshes offline maps, and once that refresh
 * completes it stores the new level and clears the map layer selection. userLoaded must be true
 * before any configuration work, since load, reload and the configuration callback throw
 * otherwise. Failed loads are retried on a main-looper Handler.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.zendelix.framework.display.SingletonHolder
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.DebugLog
import com.zendelix.showcase.map.offline.MapLayerPreferences
import com.zendelix.showcase.map.offline.OfflineMapSelector
import com.zendelix.showcase.offline.OfflineUtils

/**
 * This livedata combines the current user and the map configuration
 * and reloads the configuration when the user's pro level changes.
 *
 * The values this LiveData provides:
 * OfflineMapSelector - built from the current user and the loaded map configuration.
 */
internal class UserMapsLiveData private constructor(application: Application) :
        CompositeLiveData<OfflineMapSelector>(application) {

    /**
     * Assigned as the first step of init, before either source is registered.
     */
    @Suppress("JoinDeclarationAndAssignment")
    private val userCache: UserCache

    private val userLiveData = UserProfileLiveData.getOrCreate(application)

    private val mapConfigLiveData = MapConfigurationLiveData(application)

    /**
     * Set by the user callback just before it starts the first load; guards every configuration
     * path.
     */
    private var userLoaded = false

    /**
     * Counts short retries. It is never reset in the code below, so the ten short retries are
     * shared across all failures for this instance.
     */
    private var retryCount = 0
    /**
     * Delays are in milliseconds for postDelayed: 5 s for up to 10 retries while online, otherwise
     * 15 s.
     */
    private val retryDelay = 5000
    private val retryMaxCount = 10
    private val longRetryDelay = 15000

    /**
     * Posts to the main looper; removeCallbacksAndMessages(null) on it drops every pending retry
     * at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {
        userCache = UserCache(application)
        addSource(userLiveData) { user ->
            val userLevel = user?.membership?.level ?: -1
            DebugLog.logDebug(MODULE, "UserLiveData callback: userLevel:$userLevel")
            val lastKnownUserLevel = userCache.userProLevel
            // A missing user or membership counts as level -1.
            val currentUserLevel = user?.membership?.level ?: -1
            val developerSettings = OAApplication.getDeveloperSettings(application)
            // The first matching case wins: a level change, then the developer setting, then the
            // first load. With an unchanged level, no developer flag and userLoaded already true,
            // nothing is loaded.
            when {
                // With nothing cached the stored level reads Int.MIN_VALUE, which never equals -1
                // or a real level, so the first callback always forces a reload.
                lastKnownUserLevel != currentUserLevel -> {
                    DebugLog.logDebug(
                            MODULE, "UserLiveData callback: userLevelChanged:"
                            + " currentUserLevel:$currentUserLevel, lastKnownUserLevel=$lastKnownUserLevel"
                    )
                    userLoaded = true
                    mapConfigLiveData.reload(currentUserLevel)
                }
                developerSettings != null && developerSettings.isDoNotCacheMapConfiguration -> {
                    DebugLog.logDebug(
                            MODULE, "UserLiveData callback:"
                            + " Force reload via developer settings with user level:$currentUserLevel"
                    )
                    userLoaded = true
                    mapConfigLiveData.reload(currentUserLevel)
                }
                !userLoaded -> {
                    DebugLog.logDebug(MODULE, "UserLiveData callback: !userLoaded")
                    userLoaded = true
                    // The first plain load uses load's default caching (stale up to 86400,
                    // background update) rather than the forced options of reload.
                    mapConfigLiveData.load(userProLevel = currentUserLevel)
                }
            }
        }
        addSource(mapConfigLiveData) { configuration ->
            if (!userLoaded) {
                throw IllegalStateException(
                        "loadConfiguration was called"
                                + " although user was not loaded"
                )
            }
            DebugLog.logDebug(MODULE, "Configuration callback")
            if (configuration != null) {
                // A successful configuration cancels any retry still scheduled.
                handler.removeCallbacksAndMessages(null)
                DebugLog.logDebug(MODULE, "Configuration callback: userLoaded and configuration!=nil")
                // The selector takes the user as currently held, which may be null.
                val selector = OfflineMapSelector(userLiveData.value, configuration)
                value = selector
                // Check if user has changed by comparing with cache
                val lastKnownUserLevel = userCache.userProLevel
                val currentUserLevel = userLiveData.value?.membership?.level ?: -1
                // The cached level is written only inside the refresh completion, so until it
                // runs, later user callbacks still see a level change and force reloads.
                OfflineUtils.refreshOfflineMaps(application, selector, lastKnownUserLevel,
                        currentUserLevel) {
                    if (lastKnownUserLevel != currentUserLevel) {
                        userCache.userProLevel = currentUserLevel
                        // clear selection when user level changed
                        MapLayerPreferences.getInstance(application)
                                .clearSelection()
                        DebugLog.logDebug(
                                MAPCONFIG_MODULE, "async-callback: userLevelChanged:"
                                + " currentUserLevel:$currentUserLevel,"
                                + " lastKnownUserLevel=$lastKnownUserLevel"
                        )
                    } // else do nothing - user level did not change
                }
            } else {
                DebugLog.logError(MODULE, "Configuration callback: failed to load mapConfiguration: nil")
                // This local shadows the retryDelay field. For example, online with retryCount 3
                // it becomes 4 and waits 5000 ms; offline, or after 10 retries, it waits 15000 ms.
                val retryDelay =
                        if (ConnectivityUtils.isNetworkAvailable(application) && retryCount < retryMaxCount) {
                            retryCount++
                            retryDelay
                        } else {
                            longRetryDelay
                        }
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({
                    // The level is read when the retry fires, not when it is scheduled.
                    val userProLevel = userLiveData.value?.membership?.level ?: -1
                    mapConfigLiveData.reload(userProLevel)
                }, retryDelay.toLong())
            }
        }
    }

    /**
     * After clearing, userProLevel reads Int.MIN_VALUE, so the next user callback treats the level
     * as changed.
     */
    fun clearUserCache() {
        userCache.clear()
    }

    /**
     * The constructor is private, so instances come only through this companion.
     */
    companion object : SingletonHolder<UserMapsLiveData, Application>(::UserMapsLiveData) {
        private const val MODULE = "UserMapsLiveData"

        private const val MAPCONFIG_MODULE = "MapConfigurationLiveData"
    }

    /**
     * Inner, so its load and reload can check the outer userLoaded flag.
     */
    private inner class MapConfigurationLiveData(
            private val application: Application
    ) : MutableLiveData<MapConfiguration>() {

        /**
         * userProLevel is only logged; the request itself does not use it.
         */
        fun load(
                cachingOptions: CachingOptions = CachingOptions.builder()
                        .maxStale(24 * 60 * 60)
                        .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                        .build(), userProLevel: Int
        ) {
            if (!userLoaded) {
                throw IllegalStateException(
                        "loadConfiguration was called"
                                + " although user was not loaded"
                )
            }
            DebugLog.logDebug(MAPCONFIG_MODULE, "loadConfiguration: userProLevel?$userProLevel")
            client.cancel()
            client.projectX()
                    .mapConfiguration(cachingOptions)
                    .async {
                        DebugLog.logDebug(
                                MAPCONFIG_MODULE, "loadConfiguration async-callback: userProLevel?$userProLevel"
                                + ", config!=null?" + (it != null)
                        )
                        // A null result keeps the old configuration and sets it again, so the
                        // outer callback only sees null, and schedules a retry, when no
                        // configuration was ever loaded.
                        value = it ?: value
                    }
        }

        /**
         * Forces a fresh fetch with maxStale -1 and the UPDATE policy.
         */
        fun reload(userProLevel: Int) {
            if (!userLoaded) {
                throw IllegalStateException(
                        "loadConfiguration was called"
                                + " although user was not loaded"
                )
            }
            DebugLog.logDebug(MAPCONFIG_MODULE, "reloadConfiguration: userProLevel $userProLevel")
            load(
                    CachingOptions.builder()
                            .maxStale(-1)
                            .policy(CachingOptions.Policy.UPDATE)
                            .build(), userProLevel
            )
        }

    }

    private class UserCache(context: Context) {

        private val preferences: SharedPreferences = context.getSharedPreferences(
                USER_CACHE_SETTINGS,
                Context.MODE_PRIVATE
        )

        /**
         * Int.MIN_VALUE is returned when nothing was stored, which differs from the -1 used for a
         * missing user.
         */
        var userProLevel: Int
            get() = preferences.getInt(USER_PRO_LEVEL, Int.MIN_VALUE)
            set(value) = preferences.edit().putInt(USER_PRO_LEVEL, value).apply()

        /**
         * Removes every key in this preferences file, not only the level.
         */
        fun clear(): Unit = preferences.edit().clear().apply()

        companion object {
            const val USER_PRO_LEVEL: String = "user_pro_level"

            private const val USER_CACHE_SETTINGS = "user_cache_settings"
        }

    }

}
