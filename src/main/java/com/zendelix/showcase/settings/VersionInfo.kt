/*
 * Reports build and device details. It also tracks, in a private preferences file, which version
 * code last ran and which API server was chosen. currentVersionState compares the stored code with
 * the built-in one. updateStoredVersion then stores the built-in code, so later calls return
 * VersionUnchanged until a newer build runs. The API server is stored as one of three resource
 * strings and mapped back to a Configuration.ApiServer.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.Configuration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VersionInfo(context: Context) {

    companion object {

        // Version name followed by the version code
        private val versionName = "3.7.27 (2585602)"

        /**
         * Formatted once, when the companion loads, using the device's default locale.
         */
        private val buildDate = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date(1638361349396L))

        @JvmStatic
        fun getVersion() = versionName

        /**
         * Joins the app names, package, version, build date, fixed build lines, device model and
         * name, Android release and SDK level into newline-separated text.
         */
        @JvmStatic
        fun buildInfo(context: Context) = context.getString(R.string.app__display_name) + " (" +
            context.getString(R.string.app__name) + ")\n" +
            "com.zendelix.erzgebirge\n" +
            getVersion() + "\n" +
            buildDate + "\n" +
            "HEAD (3fbccc8cb)\n" +
            "fastlane_deploy_internal_aab\n" +
            "release (noFirebaseNoFacebookNoAdmobNoIap)\n" +
            "\n" +
            Build.MODEL + " (" + Build.DEVICE + ")\n" +
            "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")\n"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences("version_info_preferences", Context.MODE_PRIVATE)

    fun currentVersionState(): VersionState {
        // A value of -1 means no version has been stored yet.
        val lastVersionCode = prefs.getInt("app_version_code", -1)

        return when {
            lastVersionCode == -1 -> VersionInstall(2585602)
            // A stored code lower than the built-in one counts as an update; for example, a stored
            // 100 gives VersionUpdate(100, built-in code). An equal or higher code counts as
            // unchanged.
            lastVersionCode < 2585602 -> VersionUpdate(lastVersionCode, 2585602)
            else -> VersionUnchanged
        }
    }

    /**
     * Returns the current state and updates the stored version.
     */
    fun updateStoredVersion(): VersionState {
        val versionState = currentVersionState()

        // Store the new version code on install or update
        when (versionState) {
            is VersionInstall -> prefs.edit().putInt("app_version_code", versionState.versionCode).apply()
            is VersionUpdate -> prefs.edit().putInt("app_version_code", versionState.newVersionCode).apply()
            // Nothing is written here, so a stored code higher than the built-in one is kept.
            VersionUnchanged -> {
            }
        }

        return versionState
    }

    fun getStoredApiServer(context: Context): Configuration.ApiServer? {
        // Returns null if the value is absent or matches none of the three resource strings.
        val apiServer = prefs.getString("version_default_api_server", null) ?: return null

        val production = context.getString(R.string.preference_value_app_developer_api_server_production)
        val approval = context.getString(R.string.preference_value_app_developer_api_server_approval)
        val development = context.getString(R.string.preference_value_app_developer_api_server_development)

        return when (apiServer) {
            production -> Configuration.ApiServer.production()
            approval -> Configuration.ApiServer.approval()
            development -> Configuration.ApiServer.development()
            else -> null
        }
    }

    fun setStoredApiServer(context: Context, apiServer: Configuration.ApiServer) {
        val apiServerString: String? = when {
            apiServer.isProduction -> context.getString(R.string.preference_value_app_developer_api_server_production)
            apiServer.isApproval -> context.getString(R.string.preference_value_app_developer_api_server_approval)
            apiServer.isDevelopment -> context.getString(R.string.preference_value_app_developer_api_server_development)
            else -> null
        }

        // If the server has none of the three flags, the value is null, which SharedPreferences
        // treats as removing the key.
        prefs.edit().putString("version_default_api_server", apiServerString).apply()
    }
}
