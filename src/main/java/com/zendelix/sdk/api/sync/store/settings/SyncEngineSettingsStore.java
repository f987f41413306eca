package com.zendelix.sdk.api.sync.store.settings;

/**
 * Key-value persistence for sync engine settings; every write reports success as a boolean rather
 * than throwing.
 */
public interface SyncEngineSettingsStore {

    /**
     * Delete all settings
     *
     * @return true if the operation was successful, false otherwise
     */
    boolean clearSettings();

    /**
     * Return a String for the given key
     */
    String getString(String key);

    /**
     * Store a String for the given key
     *
     * @return true if the operation was successful, false otherwise
     */
    boolean putString(String key, String value);

    /**
     * Return an Int for the given key
     */
    int getInt(String key, int defaultValue);

    /**
     * Store an Int for the given key
     *
     * @return true if the operation was successful, false otherwise
     */
    boolean putInt(String key, int value);

    /**
     * Return a timestamp
     */
    String getTimestamp(String key);

    /**
     * Store a timestamp
     *
     * @return true if the operation was successful, false otherwise
     */
    boolean putTimestamp(String key, String timestamp);

    /**
     * Remove the setting for the given key
     *
     * @return true if the operation was successful, false otherwise
     */
    boolean removeSetting(String key);

}
