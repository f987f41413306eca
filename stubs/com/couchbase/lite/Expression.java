// Stand-in for Couchbase Lite 2.x (com.couchbase.lite): the served couchbase-lite-android 2.1.2 ships only an
// Android-built native core that does not load on the JVM. Only the members the app calls, with a small store of its own.
package com.couchbase.lite;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

/**
 * A query expression, evaluated per document with the N1QL rules: a comparison with a missing
 * value is MISSING and with a null value is NULL, neither of which is true, and AND/OR/NOT keep
 * them (FALSE AND MISSING is FALSE, TRUE OR MISSING is TRUE). A WHERE clause keeps only TRUE.
 */
public abstract class Expression {

    static final Object MISSING = new Object() {
        @Override
        public String toString() {
            return "MISSING";
        }
    };

    /**
     * In this stub every expression is evaluated in Java, one document's Scope at a time, while
     * Couchbase Lite turns query expressions into a description that its native query engine runs.
     */
    abstract Object eval(Scope scope);

    boolean isAggregate() {
        return false;
    }

    /** The value over all matching rows; only aggregates differ from evaluating the first row. */
    Object aggregate(List<Scope> rows) {
        return rows.isEmpty() ? MISSING : eval(rows.get(0));
    }

    public static Expression property(String path) {
        return new Expression() {
            @Override
            Object eval(Scope scope) {
                return scope.property(path);
            }
        };
    }

    public static Expression string(String value) {
        return constant(value);
    }

    public static Expression intValue(int value) {
        return constant(value);
    }

    public static Expression longValue(long value) {
        return constant(value);
    }

    public static Expression doubleValue(double value) {
        return constant(value);
    }

    public static Expression booleanValue(boolean value) {
        return constant(value);
    }

    public static Expression not(Expression expression) {
        return negated(expression);
    }

    public static Expression negated(Expression expression) {
        return new Expression() {
            @Override
            Object eval(Scope scope) {
                final Object truth = truth(expression.eval(scope));
                return truth instanceof Boolean ? !(Boolean) truth : truth;
            }
        };
    }

    public Expression equalTo(Expression other) {
        return compare(other, c -> c == 0);
    }

    public Expression notEqualTo(Expression other) {
        return compare(other, c -> c != 0);
    }

    public Expression lessThan(Expression other) {
        return compare(other, c -> c < 0);
    }

    public Expression greaterThan(Expression other) {
        return compare(other, c -> c > 0);
    }

    public Expression and(Expression other) {
        final Expression self = this;
        return new Expression() {
            @Override
            Object eval(Scope scope) {
                final Object a = truth(self.eval(scope));
                final Object b = truth(other.eval(scope));
                if (Boolean.FALSE.equals(a) || Boolean.FALSE.equals(b)) return false;
                if (a == MISSING || b == MISSING) return MISSING;
                if (a == null || b == null) return null;
                return true;
            }
        };
    }

    public Expression or(Expression other) {
        final Expression self = this;
        return new Expression() {
            @Override
            Object eval(Scope scope) {
                final Object a = truth(self.eval(scope));
                final Object b = truth(other.eval(scope));
                if (Boolean.TRUE.equals(a) || Boolean.TRUE.equals(b)) return true;
                if (a == MISSING || b == MISSING) return MISSING;
                if (a == null || b == null) return null;
                return false;
            }
        };
    }

    /** True when the value equals one of the given ones; null entries match nothing. */
    public Expression in(Expression... expressions) {
        final Expression self = this;
        return new Expression() {
            @Override
            Object eval(Scope scope) {
                final Object value = self.eval(scope);
                if (value == MISSING || value == null) return value;
                if (expressions == null) return false;
                for (Expression expression : expressions) {
                    final Object candidate = expression == null ? null : expression.eval(scope);
                    if (candidate != MISSING && candidate != null && collate(value, candidate) == 0) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    public Expression isNullOrMissing() {
        final Expression self = this;
        return new Expression() {
            @Override
            Object eval(Scope scope) {
                final Object value = self.eval(scope);
                return value == MISSING || value == null;
            }
        };
    }

    /** True when the regular expression matches somewhere in the string. */
    public Expression regex(Expression pattern) {
        final Expression self = this;
        return new Expression() {
            @Override
            Object eval(Scope scope) {
                final Object value = self.eval(scope);
                final Object regex = pattern.eval(scope);
                if (value == MISSING || regex == MISSING) return MISSING;
                if (!(value instanceof String) || !(regex instanceof String)) return null;
                return Pattern.compile((String) regex).matcher((String) value).find();
            }
        };
    }

    private Expression compare(Expression other, IntPredicate test) {
        final Expression self = this;
        return new Expression() {
            @Override
            Object eval(Scope scope) {
                final Object a = self.eval(scope);
                final Object b = other.eval(scope);
                if (a == MISSING || b == MISSING) return MISSING;
                if (a == null || b == null) return null;
                return test.test(collate(a, b));
            }
        };
    }

    static Expression constant(Object value) {
        return new Expression() {
            @Override
            Object eval(Scope scope) {
                return value;
            }
        };
    }

    static Object lower(Object value) {
        if (value == MISSING) return MISSING;
        return value instanceof String ? ((String) value).toLowerCase(Locale.ROOT) : null;
    }

    /** TRUE, FALSE, null or MISSING. */
    static Object truth(Object value) {
        if (value == MISSING || value == null || value instanceof Boolean) return value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        if (value instanceof String) return !((String) value).isEmpty();
        if (value instanceof Collection) return !((Collection<?>) value).isEmpty();
        if (value instanceof Map) return !((Map<?, ?>) value).isEmpty();
        return true;
    }

    /** Order of values of any types: missing, null, booleans, numbers, strings, arrays, dictionaries. */
    static int collate(Object a, Object b) {
        final int rankA = rank(a);
        final int rankB = rank(b);
        if (rankA != rankB) return Integer.compare(rankA, rankB);
        switch (rankA) {
            case 2:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 3:
                if (isIntegral(a) && isIntegral(b)) {
                    return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
                }
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 4:
                return ((String) a).compareTo((String) b);
            case 5:
                final Iterator<?> itA = ((Collection<?>) a).iterator();
                final Iterator<?> itB = ((Collection<?>) b).iterator();
                while (itA.hasNext() && itB.hasNext()) {
                    final int c = collate(itA.next(), itB.next());
                    if (c != 0) return c;
                }
                return Boolean.compare(itA.hasNext(), itB.hasNext());
            case 6:
                return a.equals(b) ? 0 : a.toString().compareTo(b.toString());
            default:
                return 0;
        }
    }

    private static int rank(Object value) {
        if (value == MISSING) return 0;
        if (value == null) return 1;
        if (value instanceof Boolean) return 2;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        if (value instanceof Collection) return 5;
        if (value instanceof Map) return 6;
        return 7;
    }

    private static boolean isIntegral(Object value) {
        return value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte;
    }
}
