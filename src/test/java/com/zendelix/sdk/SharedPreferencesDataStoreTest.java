package com.zendelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK keeps module values (device id, credentials) in preferences, one key space per module.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SharedPreferencesDataStoreTest {

    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
        .getSharedPreferences("oasdk_data_store", Context.MODE_PRIVATE);

    @Test
    public void keepsModulesApartAndClearsOnlyTheGivenOne() {
        final DataStore store = new SharedPreferencesDataStore(preferences);
        store.setValue("a", "k", "1");
        store.setValue("ab", "k", "2");
        final Map<String, String> values = new HashMap<>();
        values.put("x", "3");
        values.put("y", null);
        store.setValues("a", values);

        assertEquals("1", store.getValue("a", "k"));
        assertEquals("2", store.getValue("ab", "k"));
        assertEquals("3", preferences.getString("a.x", null));

        // A null value removes the key.
        store.setValue("a", "x", null);
        assertNull(store.getValue("a", "x"));

        // Clearing module "a" leaves module "ab", although its name starts the same.
        store.clear("a");
        assertNull(store.getValue("a", "k"));
        assertEquals("2", store.getValue("ab", "k"));

        // A null module clears everything.
        store.clear(null);
        assertNull(store.getValue("ab", "k"));
    }

    @Test
    public void storeWithoutPreferencesDoesNothing() {
        // The encrypted store hands out no preferences when the key store fails.
        final DataStore store = new SharedPreferencesDataStore(() -> null);
        store.setValue("a", "k", "1");
        assertNull(store.getValue("a", "k"));
    }
}
