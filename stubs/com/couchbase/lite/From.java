// Stand-in for Couchbase Lite 2.x (com.couchbase.lite): the served couchbase-lite-android 2.1.2 ships only an
// Android-built native core that does not load on the JVM. Only the members the app calls, with a small store of its own.
package com.couchbase.lite;

public final class From extends AbstractQuery {

    public Where where(Expression expression) {
        final Where where = new Where();
        where.copy(this);
        where.mWhere = expression;
        return where;
    }
}
