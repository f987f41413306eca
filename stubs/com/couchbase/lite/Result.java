// Stand-in for Couchbase Lite 2.x (com.couchbase.lite): the served couchbase-lite-android 2.1.2 ships only an
// Android-built native core that does not load on the JVM. Only the members the app calls, with a small store of its own.
package com.couchbase.lite;

import java.util.List;

/** One row of a query: the selected columns, read by name or by position. */
public final class Result {

    private final List<String> mNames;
    private final List<Object> mValues;

    Result(List<String> names, List<Object> values) {
        mNames = names;
        mValues = values;
    }

    public String getString(String key) {
        return Dictionary.asString(value(mNames.indexOf(key)));
    }

    public String getString(int index) {
        return Dictionary.asString(value(index));
    }

    public int getInt(String key) {
        return Dictionary.asNumber(value(mNames.indexOf(key))).intValue();
    }

    public int getInt(int index) {
        return Dictionary.asNumber(value(index)).intValue();
    }

    public long getLong(String key) {
        return Dictionary.asNumber(value(mNames.indexOf(key))).longValue();
    }

    public double getDouble(String key) {
        return Dictionary.asNumber(value(mNames.indexOf(key))).doubleValue();
    }

    public Dictionary getDictionary(String key) {
        return Dictionary.asDictionary(value(mNames.indexOf(key)));
    }

    private Object value(int index) {
        return index < 0 || index >= mValues.size() ? null : mValues.get(index);
    }
}
