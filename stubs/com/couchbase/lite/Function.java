// Stand-in for Couchbase Lite 2.x (com.couchbase.lite): the served couchbase-lite-android 2.1.2 ships only an
// Android-built native core that does not load on the JVM. Only the members the app calls, with a small store of its own.
package com.couchbase.lite;

import java.util.List;

public final class Function {

    private Function() {
    }

    public static Expression lower(Expression expression) {
        return new Expression() {
            @Override
            Object eval(Scope scope) {
                return Expression.lower(expression.eval(scope));
            }
        };
    }

    /** Aggregate: the number of matching rows where the expression is neither null nor missing. */
    public static Expression count(Expression expression) {
        return new Expression() {
            @Override
            Object eval(Scope scope) {
                final Object value = expression.eval(scope);
                return value == MISSING || value == null ? 0 : 1;
            }

            @Override
            boolean isAggregate() {
                return true;
            }

            @Override
            Object aggregate(List<Scope> rows) {
                int count = 0;
                for (Scope row : rows) {
                    count += (Integer) eval(row);
                }
                return count;
            }
        };
    }
}
