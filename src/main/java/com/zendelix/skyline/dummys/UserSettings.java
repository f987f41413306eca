/*
 * Holds launch settings in a lazily created shared instance. Defaults come from the field
 * initialisers, and readConfigBundle overwrites them from a Bundle's keys. Plain getters read
 * those fields, and the SkylineLaunchConfig overrides expose unit preference, the debug option,
 * the analytics flag and the watermark from the same state.
 */
package com.zendelix.skyline.dummys;

import android.graphics.Color;
import android.os.Bundle;

import com.zendelix.skyline.SkylineLaunchConfig;

public class UserSettings extends SkylineLaunchConfig {
    private static UserSettings sInstance;

    /**
     * mLengthType can be either units.CENTIMETERS or units.FTINCH
     */
    private int mLengthType = 0;
    private boolean mPersistSkylinePhotos = false;
    private String mFileProviderAuthority = null;
    private int mFabColor = Color.RED;
    private int mTextColor = Color.BLACK;
    private int mIconOnWhiteColor = Color.BLACK;
    private boolean mDebugSettingsEnabled = false;
    private boolean mFirebaseAnalyticsEnabled = false;
    private int screenshotWatermark;

    /**
     * Creates the instance on the first call and returns the same one afterwards, so config read
     * into it is seen by every later caller.
     */
    public static UserSettings getInstance() {
        if (sInstance == null) {
            sInstance = new UserSettings();
        }
        return sInstance;
    }

    public int getLengthType() {
        return mLengthType;
    }

    @Override
    protected boolean getUserLikesImperialUnits() {
        // Imperial is signalled by mLengthType 1, which readConfigBundle sets when imperial_units
        // is true; the initial 0 means metric.
        return mLengthType == 1;
    }

    public boolean isSkylineFocusModeEnabled(){
    	return true;
	}

    public int getArrivalAlarmDistance(){
    	return 50;
	}

    /**
     * A null bundle leaves every field untouched. The imperial flag can only switch units on: a
     * false or missing value keeps an earlier mLengthType of 1.
     */
    public void readConfigBundle(Bundle config) {
        if (config == null) {
        	return;
        }

        if (config.getBoolean("imperial_units", false)) {
            mLengthType = 1;
        }
        mPersistSkylinePhotos = config.getBoolean("persist_skyline_photos", false);
        mFileProviderAuthority = config.getString("file_provider_authority", null);
        mFabColor = config.getInt("fab_color", Color.RED);
        mTextColor = config.getInt("text_color", Color.BLACK);
        mIconOnWhiteColor = config.getInt("icon_on_white_color", Color.BLACK);
        mDebugSettingsEnabled = config.getBoolean("debug_option_enabled", false);
        // These two keys are read without an explicit default, so a missing key sets the field to
        // false or 0.
        mFirebaseAnalyticsEnabled = config.getBoolean("firebase_analytics_enabled");
        screenshotWatermark = config.getInt("screenshot_watermark");
    }

    public boolean getPersistSkylinePhotos() {
        return mPersistSkylinePhotos;
    }

    public String getFileProviderAuthority() {
        return mFileProviderAuthority;
    }

    public int getFabColor() {
        return mFabColor;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public int getIconOnWhiteColor() {
        return mIconOnWhiteColor;
    }

    @Override
    public boolean isDebugOptionEnabled() {
        return mDebugSettingsEnabled;
    }

    @Override
    public boolean isFirebaseAnalyticsEnabled() {
        return mFirebaseAnalyticsEnabled;
    }

    @Override
    public int getScreenshotWatermark() {
        return screenshotWatermark;
    }
}
