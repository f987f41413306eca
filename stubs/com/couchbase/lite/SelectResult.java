// Stand-in for Couchbase Lite 2.x (com.couchbase.lite): the served couchbase-lite-android 2.1.2 ships only an
// Android-built native core that does not load on the JVM. Only the members the app calls, with a small store of its own.
package com.couchbase.lite;

public class SelectResult {

    final Expression mExpression;
    final String mAlias;

    private SelectResult(Expression expression, String alias) {
        mExpression = expression;
        mAlias = alias;
    }

    public static SelectResult expression(Expression expression) {
        return new SelectResult(expression, null);
    }

    /** The name the column is read back by; without one it can be read by position. */
    public SelectResult as(String alias) {
        return new SelectResult(mExpression, alias);
    }
}
