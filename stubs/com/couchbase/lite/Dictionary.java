// Stand-in for Couchbase Lite 2.x (com.couchbase.lite): the served couchbase-lite-android 2.1.2 ships only an
// Android-built native core that does not load on the JVM. Only the members the app calls, with a small store of its own.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Read-only view of a map of properties (strings, numbers, booleans, nulls, lists and nested maps). */
public class Dictionary {

    final Map<String, Object> mData;

    Dictionary(Map<String, Object> data) {
        mData = data;
    }

    public String getString(String key) {
        return asString(mData.get(key));
    }

    public int getInt(String key) {
        return asNumber(mData.get(key)).intValue();
    }

    public long getLong(String key) {
        return asNumber(mData.get(key)).longValue();
    }

    public Dictionary getDictionary(String key) {
        return asDictionary(mData.get(key));
    }

    public boolean contains(String key) {
        return mData.containsKey(key);
    }

    public List<String> getKeys() {
        return new ArrayList<>(mData.keySet());
    }

    /** A fresh, mutable copy of all properties. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> toMap() {
        return (Map<String, Object>) copy(mData);
    }

    static String asString(Object value) {
        return value instanceof String ? (String) value : null;
    }

    static Number asNumber(Object value) {
        if (value instanceof Number) return (Number) value;
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        return 0;
    }

    @SuppressWarnings("unchecked")
    static Dictionary asDictionary(Object value) {
        return value instanceof Map ? new Dictionary((Map<String, Object>) copy(value)) : null;
    }

    /** Deep copy of a property value; maps keep their key order. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            final Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Iterable) {
            final List<Object> list = new ArrayList<>();
            for (Object item : (Iterable<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        if (value instanceof Object[]) {
            return copy(java.util.Arrays.asList((Object[]) value));
        }
        return value;
    }
}
