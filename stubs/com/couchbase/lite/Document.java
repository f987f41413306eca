// Stand-in for Couchbase Lite 2.x (com.couchbase.lite): the served couchbase-lite-android 2.1.2 ships only an
// Android-built native core that does not load on the JVM. Only the members the app calls, with a small store of its own.
package com.couchbase.lite;

import java.util.Map;

public class Document extends Dictionary {

    final String mId;

    Document(String id, Map<String, Object> data) {
        super(data);
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public MutableDocument toMutable() {
        return new MutableDocument(mId, toMap());
    }
}
