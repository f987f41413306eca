// Stand-in for Couchbase Lite 2.x (com.couchbase.lite): the served couchbase-lite-android 2.1.2 ships only an
// Android-built native core that does not load on the JVM. Only the members the app calls, with a small store of its own.
package com.couchbase.lite;

public final class Select extends AbstractQuery {

    Select(SelectResult[] results) {
        mSelect = results;
    }

    public From from(DataSource dataSource) {
        final From from = new From();
        from.copy(this);
        from.mDatabase = dataSource.mDatabase;
        return from;
    }
}
