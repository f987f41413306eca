// Stand-in for Couchbase Lite 2.x (com.couchbase.lite): the served couchbase-lite-android 2.1.2 ships only an
// Android-built native core that does not load on the JVM. Only the members the app calls, with a small store of its own.
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MutableDocument extends Document {

    public MutableDocument(String id) {
        this(id, new LinkedHashMap<>());
    }

    MutableDocument(String id, Map<String, Object> data) {
        super(id, data);
    }

    public MutableDocument setString(String key, String value) {
        return setValue(key, value);
    }

    public MutableDocument setInt(String key, int value) {
        return setValue(key, value);
    }

    public MutableDocument setLong(String key, long value) {
        return setValue(key, value);
    }

    public MutableDocument setValue(String key, Object value) {
        mData.put(key, copy(value));
        return this;
    }

    /** Replaces all properties. */
    public MutableDocument setData(Map<String, Object> data) {
        mData.clear();
        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                setValue(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public MutableDocument remove(String key) {
        mData.remove(key);
        return this;
    }
}
