/*
 * Builds an anonymous SkylineLaunchConfig with fixed values and writes them with toBundle. The
 * UserSettings instance then reads them back with readConfigBundle. Each assertion pairs one
 * overridden getter with the UserSettings accessor that must return the same value.
 */
package com.zendelix.skyline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.zendelix.skyline.dummys.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The map hands the skyline its settings as a bundle; the skyline reads them back under the same
 * keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SkylineLaunchConfigTest {

    @Test
    public void settingsWrittenByTheLauncherAreReadBySkyline() {
        // The getters return distinct values (blue, white and gray differ), so a key mixed up
        // between two settings fails an assertion.
        SkylineLaunchConfig config = new SkylineLaunchConfig() {
            @Override protected boolean getUserLikesImperialUnits() { return true; }
            @Override protected boolean getPersistSkylinePhotos() { return true; }
            @Override protected String getFileProviderAuthority() { return "com.zendelix.erzgebirge.files"; }
            @Override protected int getFabColor() { return Color.BLUE; }
            @Override protected int getTextColor() { return Color.WHITE; }
            @Override protected int getIconOnWhiteColor() { return Color.GRAY; }
            @Override protected boolean isDebugOptionEnabled() { return true; }
            @Override protected boolean isFirebaseAnalyticsEnabled() { return false; }
            @Override protected int getScreenshotWatermark() { return 7; }
        };

        UserSettings settings = UserSettings.getInstance();
        settings.readConfigBundle(config.toBundle());

        // Imperial units set to true arrive as a length type of 1, not as a boolean.
        assertEquals(1, settings.getLengthType());
        assertTrue(settings.getPersistSkylinePhotos());
        assertEquals("com.zendelix.erzgebirge.files", settings.getFileProviderAuthority());
        assertEquals(Color.BLUE, settings.getFabColor());
        assertEquals(Color.WHITE, settings.getTextColor());
        assertEquals(Color.GRAY, settings.getIconOnWhiteColor());
        assertTrue(settings.isDebugOptionEnabled());
        assertEquals(7, settings.getScreenshotWatermark());
    }
}
