// Stand-in for Couchbase Lite 2.x (com.couchbase.lite): the served couchbase-lite-android 2.1.2 ships only an
// Android-built native core that does not load on the JVM. Only the members the app calls, with a small store of its own.
package com.couchbase.lite;

import android.content.Context;

import java.io.File;

public final class CouchbaseLite {

    static File sDefaultDirectory;

    private CouchbaseLite() {
    }

    /** Databases opened without another directory are kept in the app's files directory. */
    public static synchronized void init(Context context) {
        sDefaultDirectory = context.getFilesDir();
    }
}
