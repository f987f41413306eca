// Stand-in for Couchbase Lite 2.x (com.couchbase.lite): the served couchbase-lite-android 2.1.2 ships only an
// Android-built native core that does not load on the JVM. Only the members the app calls, with a small store of its own.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * SELECT columns FROM database [WHERE condition] [ORDER BY orderings] [LIMIT n OFFSET m], run over
 * the database's documents in id order. With an aggregate column (count) it gives one row.
 */
public abstract class AbstractQuery implements Query {

    SelectResult[] mSelect;
    Database mDatabase;
    Expression mWhere;
    Ordering[] mOrderings;
    Expression mLimit;
    Expression mOffset;

    void copy(AbstractQuery other) {
        mSelect = other.mSelect;
        mDatabase = other.mDatabase;
        mWhere = other.mWhere;
        mOrderings = other.mOrderings;
        mLimit = other.mLimit;
        mOffset = other.mOffset;
    }

    @Override
    public ResultSet execute() throws CouchbaseLiteException {
        if (mDatabase == null) {
            throw new CouchbaseLiteException("The query has no data source");
        }
        final List<Scope> rows = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : mDatabase.snapshot().entrySet()) {
            final Scope scope = new Scope(document.getKey(), document.getValue());
            if (mWhere == null || Boolean.TRUE.equals(Expression.truth(mWhere.eval(scope)))) {
                rows.add(scope);
            }
        }
        if (mOrderings != null) {
            rows.sort((a, b) -> {
                for (Ordering ordering : mOrderings) {
                    final int c = Expression.collate(ordering.mExpression.eval(a), ordering.mExpression.eval(b));
                    if (c != 0) return ordering.mDescending ? -c : c;
                }
                return 0;
            });
        }

        final List<String> names = new ArrayList<>();
        boolean aggregate = false;
        for (int i = 0; i < mSelect.length; i++) {
            names.add(mSelect[i].mAlias != null ? mSelect[i].mAlias : "$" + (i + 1));
            aggregate |= mSelect[i].mExpression.isAggregate();
        }
        final List<Result> results = new ArrayList<>();
        if (aggregate) {
            final List<Object> values = new ArrayList<>();
            for (SelectResult column : mSelect) {
                values.add(column.mExpression.aggregate(rows));
            }
            results.add(new Result(names, values));
            return new ResultSet(results);
        }
        final int offset = mOffset == null ? 0 : Math.max(0, valueOf(mOffset));
        final int limit = mLimit == null ? Integer.MAX_VALUE : valueOf(mLimit);
        for (int i = offset; i < rows.size() && results.size() < limit; i++) {
            final List<Object> values = new ArrayList<>();
            for (SelectResult column : mSelect) {
                values.add(column.mExpression.eval(rows.get(i)));
            }
            results.add(new Result(names, values));
        }
        return new ResultSet(results);
    }

    private static int valueOf(Expression expression) {
        return Dictionary.asNumber(expression.eval(new Scope(null, Collections.emptyMap()))).intValue();
    }
}
