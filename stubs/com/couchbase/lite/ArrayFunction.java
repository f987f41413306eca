// Stand-in for Couchbase Lite 2.x (com.couchbase.lite): the served couchbase-lite-android 2.1.2 ships only an
// Android-built native core that does not load on the JVM. Only the members the app calls, with a small store of its own.
package com.couchbase.lite;

import java.util.Collection;

public final class ArrayFunction {

    private ArrayFunction() {
    }

    /** True when the array holds the value; MISSING for a missing array, null for a non-array. */
    public static Expression contains(Expression array, Expression value) {
        return new Expression() {
            @Override
            Object eval(Scope scope) {
                final Object items = array.eval(scope);
                final Object item = value.eval(scope);
                if (items == MISSING) return MISSING;
                if (!(items instanceof Collection) || item == MISSING || item == null) return null;
                for (Object candidate : (Collection<?>) items) {
                    if (candidate != null && collate(candidate, item) == 0) return true;
                }
                return false;
            }
        };
    }
}
