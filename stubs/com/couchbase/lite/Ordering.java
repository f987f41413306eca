// Stand-in for Couchbase Lite 2.x (com.couchbase.lite): the served couchbase-lite-android 2.1.2 ships only an
// Android-built native core that does not load on the JVM. Only the members the app calls, with a small store of its own.
package com.couchbase.lite;

/** Sorts rows by an expression's value in the collation order of Expression (missing and null first). */
public class Ordering {

    final Expression mExpression;
    final boolean mDescending;

    Ordering(Expression expression, boolean descending) {
        mExpression = expression;
        mDescending = descending;
    }

    public static SortOrder property(String property) {
        return new SortOrder(Expression.property(property));
    }

    public static SortOrder expression(Expression expression) {
        return new SortOrder(expression);
    }

    /** Ascending unless descending() is asked for. */
    public static final class SortOrder extends Ordering {

        SortOrder(Expression expression) {
            super(expression, false);
        }

        public Ordering ascending() {
            return new Ordering(mExpression, false);
        }

        public Ordering descending() {
            return new Ordering(mExpression, true);
        }
    }
}
