/*
 * At creation, keeps the shared offline-maps live data registered and observed when offline
 * support is enabled. When community features are enabled and the stored device language differs
 * from the app's default, it resets and syncs in the background and then stores the default as the
 * device language. onVersionChanged logs the user out when an update crosses a fixed version code.
 * onCleared cancels the OAX instance and undoes the offline-maps registration and observer.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Observer
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.livedata.OfflineMapsLiveData
import com.zendelix.showcase.map.overlay.OfflineMapOverlay
import com.zendelix.showcase.settings.VersionState
import com.zendelix.showcase.settings.VersionUpdate

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val oax: OAX = OAX(application)
    /**
     * The same instance must be passed to removeObserver in onCleared, because removal matches the
     * observer object.
     */
    private val languageObserver: VersionChangeObserver = VersionChangeObserver()

    init {
        val resources = application.resources
        if (resources.getBoolean(R.bool.offline__enabled)) {
            val loadedOfflineMaps = OfflineMapsLiveData.getOrCreate(application)
            loadedOfflineMaps.register()
            // observeForever has no lifecycle owner, so only the explicit removal in onCleared
            // detaches this observer.
            loadedOfflineMaps.observeForever(languageObserver)
        }
        if (resources.getBoolean(R.bool.community__enabled) && isLanguageChanged) {
            oax.util()
                .block<Void?>({
                    SyncViewModel2.resetAndSync(application)
                    null
                })
                .async({ _: Void? ->
                    val languageSettings = LanguageSettings(application)
                    // Storing the default makes isLanguageChanged false on later creations, so the
                    // reset runs once for each language change.
                    languageSettings.setDeviceLanguage(languageSettings.defaultLanguage)
                })
        }
    }

    fun onVersionChanged(versionEvent: VersionState) {
        if (crossesVersionThreshold(versionEvent))
            // No callback is passed to async, so the result of the logout is not handled here.
            RepositoryManager.instance(getApplication<Application>())
                .logoutUser()
                .async(null)
    }

    // True when an update moves the app from this version code or older to a newer one.
    private fun crossesVersionThreshold(versionEvent: VersionState): Boolean {
        // With a previous code of 849126 and a new code of 849127, this returns true. With a
        // previous code of 849127 it returns false. Events that are not a VersionUpdate never
        // match.
        return versionEvent is VersionUpdate &&
                versionEvent.previousVersionCode <= ONLY_NOTIFY_VERSION_CODE
                && versionEvent.newVersionCode > ONLY_NOTIFY_VERSION_CODE
    }

    private val isLanguageChanged: Boolean
        get() {
            // A new LanguageSettings on each read means the preferences are read fresh every time.
            val languageSettings = LanguageSettings(getApplication<Application>())
            return languageSettings.deviceLanguage != languageSettings.defaultLanguage
        }

    override fun onCleared() {
        super.onCleared()
        oax.cancel()
        // The flag is read again and the instance is fetched through getOrCreate, mirroring the
        // registration done in init.
        if (getApplication<Application>().resources
                .getBoolean(R.bool.offline__enabled)
        ) {
            val loadedOfflineMaps = OfflineMapsLiveData.getOrCreate(getApplication<Application>())
            loadedOfflineMaps.removeObserver(languageObserver)
            loadedOfflineMaps.unregister()
        }
    }

    private class VersionChangeObserver : Observer<OfflineMapOverlay> {
        override fun onChanged(offlineMapOverlay: OfflineMapOverlay) {
            // The value is ignored; observing only keeps the live data active.
        }
    }

    private class LanguageSettings(context: Context) {
        val defaultLanguage: String = context.getString(R.string.app__system_language_code)
        private val preferences: SharedPreferences =
            context.getSharedPreferences(DEVICE_LANGUAGE_SETTINGS, Context.MODE_PRIVATE)

        val deviceLanguage: String
            get() = preferences.getString(DEVICE_LANGUAGE, defaultLanguage) ?: defaultLanguage

        fun setDeviceLanguage(newLanguage: String) {
            // apply updates the in-memory preferences at once and writes them to disk
            // asynchronously.
            preferences.edit().putString(DEVICE_LANGUAGE, newLanguage).apply()
        }

        companion object {
            private const val DEVICE_LANGUAGE_SETTINGS = "device_language_settings"
            private const val DEVICE_LANGUAGE = "device_language"
        }
    }

    companion object {
        private const val ONLY_NOTIFY_VERSION_CODE = 849126
    }
}
