// Stand-in for Couchbase Lite 2.x (com.couchbase.lite): the served couchbase-lite-android 2.1.2 ships only an
// Android-built native core that does not load on the JVM. Only the members the app calls, with a small store of its own.
package com.couchbase.lite;

import java.util.HashMap;
import java.util.Map;

/** One document as a query sees it, with the array variables bound so far. */
final class Scope {

    final String mId;
    final Map<String, Object> mData;
    private final Map<String, Object> mVariables;

    Scope(String id, Map<String, Object> data) {
        this(id, data, new HashMap<>());
    }

    private Scope(String id, Map<String, Object> data, Map<String, Object> variables) {
        mId = id;
        mData = data;
        mVariables = variables;
    }

    Scope with(String variable, Object value) {
        final Map<String, Object> variables = new HashMap<>(mVariables);
        variables.put(variable, value);
        return new Scope(mId, mData, variables);
    }

    /** A dotted path such as "json.meta.id" into the document; MISSING where it leads nowhere. */
    Object property(String path) {
        return walk(mData, path.split("\\."), 0);
    }

    /** A path whose first part names a bound variable, such as "OBJECT.id". */
    Object variable(String path) {
        final String[] parts = path.split("\\.");
        if (!mVariables.containsKey(parts[0])) return Expression.MISSING;
        return walk(mVariables.get(parts[0]), parts, 1);
    }

    private static Object walk(Object value, String[] parts, int from) {
        for (int i = from; i < parts.length; i++) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(parts[i])) {
                return Expression.MISSING;
            }
            value = ((Map<?, ?>) value).get(parts[i]);
        }
        return value;
    }
}
