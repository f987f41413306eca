// Stand-in for Couchbase Lite 2.x (com.couchbase.lite): the served couchbase-lite-android 2.1.2 ships only an
// Android-built native core that does not load on the JVM. Only the members the app calls, with a small store of its own.
package com.couchbase.lite;

public final class OrderBy extends AbstractQuery {

    /** At most limit rows, skipping the first offset ones. */
    public AbstractQuery limit(Expression limit, Expression offset) {
        final OrderBy limited = new OrderBy();
        limited.copy(this);
        limited.mLimit = limit;
        limited.mOffset = offset;
        return limited;
    }
}
