/*
 * Reads developer-mode options from the default shared preferences for the rest of the app, and
 * most getters are gated on the developer-mode flag, so they read as off, or -1 for the frame
 * rate, while that flag is unset. The write-log flag and the log priority are cached in static
 * fields so that loggers can read them without a context. The constructor loads those two values
 * and the change listener reloads them when their keys change. Secret codes switch on developer
 * mode or sync logging by writing preference flags.
 */
package com.zendelix.showcase;

import android.app.Application;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.framework.LayoutBuilder;

/**
 * Encapsulates reading from the {@link androidx.preference.PreferenceManager} developer mode settings for easier access
 */
public class DeveloperSettings implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Two codes: isSecretCode matches prefixes of them, while handleSecretCode acts only on exact
     * values.
     */
    private static final String CHUCK_NORRIS_SECRET_CODE = "#Chuck#Norris";
    private static final String SYNC_SECRET_CODE = "$syncdebug";

    private final Application application;

    private final SharedPreferences preferences;

    /**
     * Static so that logger suppliers can read them through static methods. They stay false and 0
     * until an instance loads them, and each new instance overwrites them.
     */
    private static boolean writeLogEnabled;
    private static int logPriority;

    DeveloperSettings(Application application) {
        this.application = application;

        preferences = PreferenceManager.getDefaultSharedPreferences(application);
        // The listener is registered before the first load, so later edits to the two cached keys
        // refresh the static fields.
        preferences.registerOnSharedPreferenceChangeListener(this);

        loadSettings();
    }

    public static boolean isWriteLogEnabled() {
        return writeLogEnabled;
    }

    public static int getLogPriority() {
        return logPriority;
    }

    /**
     * True when the query is a non-empty prefix of either code, so a partly typed code already
     * counts. For example, the first three characters of either code match. A string longer than a
     * code, a null query or an empty query does not match.
     */
    public static boolean isSecretCode(String query) {
        return query != null && !query.isEmpty() && (
                CHUCK_NORRIS_SECRET_CODE.startsWith(query) ||
                        SYNC_SECRET_CODE.startsWith(query)
        );
    }

    private void loadSettings() {
        loadWriteLogSetting();
        loadLogPrioritySetting();
    }

    private void loadWriteLogSetting() {
        // Needs both developer mode and its own flag. The result is computed at load time and
        // recomputed only when the write-log key changes.
        writeLogEnabled = isDeveloperMode() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_write_log), false);
    }

    private void loadLogPrioritySetting() {
        // The priority is stored as a string, and a missing or unparsable value leaves it at 0.
        // For example, "4" gives 4, while "abc" prints the stack trace and gives 0. Unlike the
        // write-log flag, it is not gated on developer mode.
        String priorityString = preferences.getString(application.getString(R.string.preference_key_app_developer_log_priority), null);

        int priority = 0;
        if (priorityString != null) {
            try {
                priority = Integer.parseInt(priorityString);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        logPriority = priority;
    }

    /**
     * Only full, exact codes act here. Each one persists a flag, shows a toast and returns true.
     * Any other input, null included, returns false with no side effects.
     */
    public boolean handleSecretCode(String secretCode) {
        if (secretCode != null && secretCode.equals(CHUCK_NORRIS_SECRET_CODE)) {
            preferences.edit().putBoolean(application.getString(R.string.preference_key_app_developer_mode_active), true).apply();
            Toast.makeText(application, "Welcome, Chuck Norris", Toast.LENGTH_SHORT).show();
            return true;
        } else if (secretCode != null && secretCode.equals(SYNC_SECRET_CODE)) {
            preferences.edit().putBoolean(application.getString(R.string.preference_key_app_general_activate_sync_debug), true).apply();
            // Besides the app preference, the sync code turns on file logging in the repository
            // manager and writes a first entry to its sync logger.
            RepositoryManager.instance(application.getApplicationContext()).set(RepositoryManager.BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE, true);
            RepositoryManager.instance(application.getApplicationContext()).getSyncLogger().d(this.getClass().getSimpleName(), "SyncLog enabled");
            Toast.makeText(application, "Sync-Log enabled", Toast.LENGTH_SHORT).show();
            return true;
        }

        return false;
    }

    /**
     * Read fresh on each call, so enabling developer mode through a code affects the uncached
     * getters at once.
     */
    public boolean isDeveloperMode() {
        return preferences.getBoolean(application.getString(R.string.preference_key_app_developer_mode_active), false);
    }

    public boolean shouldHideAdvertising() {
        // Unlike the other flags, this one defaults to true, so in developer mode an unset key
        // hides advertising.
        return isDeveloperMode() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_hide_advertising), true);
    }

    public boolean shouldShowOoiIds() {
        return isDeveloperMode() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_show_ooi_ids), false);
    }

    public boolean isWebViewDebugging() {
        return isDeveloperMode() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_web_view_debugging), false);
    }

    public boolean isForceSplitScreen() {
        return isDeveloperMode() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_force_split_screen), false);
    }

    public boolean isSuppressSplitScreen() {
        return isDeveloperMode() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_suppress_split_screen), false);
    }

    public boolean isForceWeather() {
        return isDeveloperMode() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_force_weather), false);
    }

    public boolean isForceNavigation() {
        return isDeveloperMode() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_force_enable_navigation), false);
    }

    public boolean isSkipNavigationSnapToNetwork() {
        return isDeveloperMode() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_skip_navigation_snap_to_network), false);
    }

    public boolean isDisableRouteMatching() {
        return isDeveloperMode() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_disable_navigation_route_matching), false);
    }

    public boolean isShowMapInformation() {
        return isDeveloperMode() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_show_map_information), false);
    }

    public boolean isShowUnchangeableMapLayers() {
        return isDeveloperMode() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_show_unchangeable_map_layers), false);
    }

    /**
     * Returns the stored frame rate only in developer mode and only when the value is not the
     * disabled value, which is compared ignoring case. The disabled value, a missing key or a
     * non-numeric string each give -1, while a stored "30" returns 30.
     */
    public int getCustomMapViewFps() {
        if (isDeveloperMode()) {
            String disabled = application.getString(R.string.preference_key_app_developer_custom_map_view_fps_disabled_value);

            String fpsPreference = preferences.getString(application.getString(R.string.preference_key_app_developer_custom_map_view_fps), disabled);
            if (!disabled.equalsIgnoreCase(fpsPreference)) {
                try {
                    return Integer.parseInt(fpsPreference);
                } catch (Exception e) {
                    e.printStackTrace();
                    // no such number format
                }
            }
        }

        return -1;
    }

    public boolean isDoNotCacheMapConfiguration() {
        return isDeveloperMode() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_do_not_cache_map_configuration), false);
    }

    public boolean isDarkMapTheme() {
        if (!isDeveloperMode()) {
            return false;
        }

        // A missing theme, or any value other than the dark or system value, gives false. The
        // system value follows the device dark mode via LayoutBuilder.
        String mapTheme = preferences.getString(application.getString(R.string.preference_key_app_developer_map_theme), null);
        if (mapTheme == null) {
            return false;
        }

        if (mapTheme.equalsIgnoreCase(application.getString(R.string.preference_key_app_developer_map_theme_dark_value))) {
            return true;
        }

        if (mapTheme.equalsIgnoreCase(application.getString(R.string.preference_key_app_developer_map_theme_system_value))) {
            return LayoutBuilder.isDarkMode(application);
        }

        return false;
    }

    public boolean isPremiumPointOfSale() {
        return isDeveloperMode() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_enable_premium_point_of_sale), false);
    }

    public boolean isProPointOfSale() {
        return isDeveloperMode() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_enable_pro_point_of_sale), false);
    }

    public boolean isAudioDebugging() {
        return isDeveloperMode() && preferences.getBoolean(application.getString(R.string.preference_kay_app_developer_audio_debugging), false);
    }

    /**
     * OnSharedPreferenceChangeListener
     */

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Maintain the settings cache for important values
        if (key.equals(application.getString(R.string.preference_key_app_developer_write_log))) {
            // Only the two cached values need reloading, because every other getter reads the
            // preferences on each call.
            loadWriteLogSetting();
        } else if (key.equals(application.getString(R.string.preference_key_app_developer_log_priority))) {
            loadLogPrioritySetting();
        }
    }

}
