package com.zendelix.sdk.api.sync.store.keyvalue;

/**
 * One entry of the key/value cache, such as a backend id with its last known timestamp.
 */
public class KeyValuePair {

    private final String mKey;
    private final String mValue;

    public KeyValuePair(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}
