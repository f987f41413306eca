/*
 * Checks through Robolectric's application that offline mode starts off and flips on each toggle.
 * It also checks that a registered preference listener hears about a key only when the stored
 * value really changes. Every step uses a new OfflineModeSettings instance, so the state has to
 * live in shared preferences rather than in any one object.
 */
package com.zendelix.showcase.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The map's offline button (job B6): toggling switches offline tiles on and off, and only a real
 * change reaches the map's listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OfflineModeSettingsTest {

    @Test
    public void toggleSwitchesOfflineModeAndNotifiesOnlyRealChanges() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> changes = new ArrayList<>();
        // Records each changed key, so the list's size counts the notifications.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> changes.add(key);
        OfflineModeSettings.registerListener(app, listener);

        assertFalse(OfflineModeSettings.isOfflineMode(app));
        new OfflineModeSettings(app).toggleOfflineMode();
        assertTrue(OfflineModeSettings.isOfflineMode(app));

        // Setting true while offline mode is already on must not notify, so the count stays at the
        // 1 from the first toggle.
        new OfflineModeSettings(app).setOfflineModeEnabled(true);
        assertEquals(1, changes.size());

        new OfflineModeSettings(app).toggleOfflineMode();
        assertFalse(OfflineModeSettings.isOfflineMode(app));
        assertEquals(2, changes.size());

        // Unregistered at the end so the listener does not outlive this test.
        OfflineModeSettings.unregisterListener(app, listener);
    }
}
