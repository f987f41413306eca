// Stand-in for Couchbase Lite 2.x (com.couchbase.lite): the served couchbase-lite-android 2.1.2 ships only an
// Android-built native core that does not load on the JVM. Only the members the app calls, with a small store of its own.
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

public final class ResultSet implements Iterable<Result> {

    private final List<Result> mResults;

    ResultSet(List<Result> results) {
        mResults = results;
    }

    @Override
    public Iterator<Result> iterator() {
        return mResults.iterator();
    }
}
