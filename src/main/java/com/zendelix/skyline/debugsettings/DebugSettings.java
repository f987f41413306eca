/*
 * Gives the rest of the app its debug switches through one lazily created instance. Getters that
 * read the default shared preferences first check UserSettings. When the debug option is off they
 * return false or null without touching preferences. The remaining getters return fixed values.
 */
package com.zendelix.skyline.debugsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zendelix.location3.GeoPoint;
import com.zendelix.skyline.dummys.UserSettings;

import java.util.List;

/**
 * Debug settings
 */
public class DebugSettings {

    private static DebugSettings sInstance = null;

    /**
     * The instance is created on the first call and shared after that.
     */
    public static DebugSettings getInstance() {

        if (null == sInstance) {
            sInstance = new DebugSettings();
        }

        return sInstance;
    }

    public boolean getVEShowCrossHair(Context context) {

        if (!UserSettings.getInstance().isDebugOptionEnabled()) {
            return false;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("debugsetting_skyline_show_crosshair", false);
    }

    /**
     * This and the next three getters return constants and ignore both preferences and the debug
     * option.
     */
    public boolean getVEFPSCounter() {
        return false;
    }

    public boolean getVEShowCompass(Context context) {

        if (!UserSettings.getInstance().isDebugOptionEnabled()) {
            return false;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("debugsetting_skyline_show_compass", false);
    }

    public boolean getVEShowArrowInScreenshot() {
        return false;
    }

    public boolean getVEShowLabelPos() {
        return false;
    }

    public int getVEOcclusionValue() {
        return 5;
    }

    public List<GeoPoint> getDebugPOI(Context context) {

        if (!UserSettings.getInstance().isDebugOptionEnabled()) {
            return null;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The two-point JSON default applies only when the key has never been stored. Any
        // exception from Gson parsing leaves the result null.
        String debugPrefSettingsSkylinePoiJson = sharedPreferences.getString("debugsetting_skyline_poi_json", "[{'name':'debugPOI','latitude':52.24546,'longitude':0.14988}, {'name':'debugPOI2','latitude':50.9044,'longitude':6.985}]");
        List<GeoPoint> geoPoints = null;
        try {
            Gson gson = new Gson();
            geoPoints = gson.fromJson(debugPrefSettingsSkylinePoiJson, new TypeToken<List<GeoPoint>>() {}.getType());
        } catch (Exception ex) {
            // Ignore exception, pois will be null;
        }

        return geoPoints;
    }

    /**
     * Returns null when the debug option is off or no provider has been stored.
     */
    public String getOrientationProvider(Context context) {

        if (!UserSettings.getInstance().isDebugOptionEnabled()) {
            return null;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("debugsetting_skyline_orientation_provider", null);
    }
}
