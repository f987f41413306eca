// Stand-in for Couchbase Lite 2.x (com.couchbase.lite): the served couchbase-lite-android 2.1.2 ships only an
// Android-built native core that does not load on the JVM. Only the members the app calls, with a small store of its own.
package com.couchbase.lite;

import java.util.Collection;

/** ANY variable IN array SATISFIES condition. */
public final class ArrayExpression {

    private ArrayExpression() {
    }

    /** A variable bound by any(); "NAME.path" reads a property of the bound element. */
    public static Expression variable(String name) {
        return new Variable(name);
    }

    public static In any(Expression variable) {
        return new In(((Variable) variable).mName);
    }

    private static final class Variable extends Expression {

        final String mName;

        Variable(String name) {
            mName = name;
        }

        @Override
        Object eval(Scope scope) {
            return scope.variable(mName);
        }
    }

    public static final class In {

        private final String mVariable;
        private Expression mArray;

        In(String variable) {
            mVariable = variable;
        }

        public In in(Expression array) {
            mArray = array;
            return this;
        }

        /** True when one element satisfies the condition; MISSING for a missing array, null for a non-array. */
        public Expression satisfies(Expression condition) {
            final String variable = mVariable;
            final Expression array = mArray;
            return new Expression() {
                @Override
                Object eval(Scope scope) {
                    final Object items = array.eval(scope);
                    if (items == MISSING) return MISSING;
                    if (!(items instanceof Collection)) return null;
                    for (Object item : (Collection<?>) items) {
                        if (Boolean.TRUE.equals(truth(condition.eval(scope.with(variable, item))))) return true;
                    }
                    return false;
                }
            };
        }
    }
}
