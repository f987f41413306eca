/*
 * Carries the criteria for reading objects from a sync object store: which typed properties to
 * return, paging values, typed equality, inequality, set-membership, range, pair-keyed containment
 * and regex filters, and an ordering property with a descending flag and a case flag. The nested
 * Builder collects each criterion through chained setters, and build() hands the builder to the
 * private constructor, which is the only way a query is created. newBuilder() runs the copying
 * Builder constructor, so a query can be turned back into a builder, changed and rebuilt. No step
 * copies or checks any collection, so the caller, the builders and the queries share the same Set
 * and Map instances.
 */
package com.zendelix.sdk.api.sync.store.objects;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import java.util.Map;
import java.util.Set;

/**
 * Every field is final and there are no setters, but only the references are fixed: the Sets and
 * Maps they point at stay as mutable as whatever the caller passed in, because nothing wraps or
 * copies them.
 */
public class SyncEngineObjectStoreQuery {

    /**
     * False unless the Builder was told otherwise; newBuilder() carries it over unchanged.
     */
    private final boolean mAllowDeletedObjects;

    /**
     * Property names to include, split into one set per value type. The four sets are kept apart
     * and nothing here merges or cross-checks them. Each is null when its builder setter was never
     * called.
     */
    private final Set<String> mSelectedStringProperties;
    private final Set<String> mSelectedDoubleProperties;
    private final Set<String> mSelectedIntegerProperties;
    private final Set<String> mSelectedLongProperties;
    /**
     * Paging values set through count() and startIndex(). Both start at -1 from the no-arg
     * Builder, and neither is range checked, so zero or any negative number passes straight
     * through to whoever reads getCount and getStartIndex.
     */
    private final int mCount;
    private final int mStartIndex;

    /**
     * Equality filters keyed by property name, one map per value type. Because they are maps, a
     * property holds at most one required value per type; putting the same key twice into the
     * caller's map keeps only the last value.
     */
    private final Map<String, String> mEqualStringProperties;
    private final Map<String, Double> mEqualDoubleProperties;
    private final Map<String, Integer> mEqualIntegerProperties;
    private final Map<String, Long> mEqualLongProperties;

    /**
     * Name-only conditions: the meaning comes from which set a name sits in, not from a stored
     * value. A name may also appear in the false-boolean or not-null set; the query keeps such
     * overlaps as given.
     */
    private final Set<String> mTrueBooleanProperties;
    private final Set<String> mNullOrMissingProperties;

    /**
     * Mirror of the equality maps, with the same key and value types per group.
     */
    private final Map<String, String> mNotEqualStringProperties;
    private final Map<String, Double> mNotEqualDoubleProperties;
    private final Map<String, Integer> mNotEqualIntegerProperties;
    private final Map<String, Long> mNotEqualLongProperties;

    /**
     * Counterparts of the true-boolean and null-or-missing sets, also holding names only and
     * equally unchecked against them.
     */
    private final Set<String> mFalseBooleanProperties;
    private final Set<String> mNotNullOrMissingProperties;

    /**
     * Each property maps to a set of candidate values of the group's type. An empty set is stored
     * like any other; the query neither rejects nor drops it.
     */
    private final Map<String, Set<String>> mAnyOfStringProperties;
    private final Map<String, Set<Double>> mAnyOfDoubleProperties;
    private final Map<String, Set<Integer>> mAnyOfIntegerProperties;
    private final Map<String, Set<Long>> mAnyOfLongProperties;

    /**
     * Same shape as the any-of maps: property name to a set of values, one map per value type,
     * stored unchanged.
     */
    private final Map<String, Set<String>> mNoneOfStringProperties;
    private final Map<String, Set<Double>> mNoneOfDoubleProperties;
    private final Map<String, Set<Integer>> mNoneOfIntegerProperties;
    private final Map<String, Set<Long>> mNoneOfLongProperties;

    /**
     * Lower bounds keyed by property name. Only double, integer and long maps exist here and in
     * the less-than group, with no string variant. Putting a property into both a greater-than and
     * a less-than map, say greater 5 and less 10, stores two separate entries that this class
     * never combines.
     */
    private final Map<String, Double> mGreaterThanDoubleProperties;
    private final Map<String, Integer> mGreaterThanIntegerProperties;
    private final Map<String, Long> mGreaterThanLongProperties;

    /**
     * Upper bounds, with the same three value types as the greater-than maps.
     */
    private final Map<String, Double> mLessThanDoubleProperties;
    private final Map<String, Integer> mLessThanIntegerProperties;
    private final Map<String, Long> mLessThanLongProperties;

    /**
     * Each entry maps a property name to an androidx Pair whose first element is a string and
     * whose second is a set of values of the group's type. The class never reads first or second;
     * it only passes the Pair along.
     */
    private final Map<String, androidx.core.util.Pair<String, Set<String>>> mContainedInStringProperties;
    private final Map<String, androidx.core.util.Pair<String, Set<Double>>> mContainedInDoubleProperties;
    private final Map<String, androidx.core.util.Pair<String, Set<Integer>>> mContainedInIntegerProperties;
    private final Map<String, androidx.core.util.Pair<String, Set<Long>>> mContainedInLongProperties;

    /**
     * Same Pair-valued shape as the contained-in maps, stored and passed on without inspection.
     */
    private final Map<String, androidx.core.util.Pair<String, Set<String>>> mNotContainedInStringProperties;
    private final Map<String, androidx.core.util.Pair<String, Set<Double>>> mNotContainedInDoubleProperties;
    private final Map<String, androidx.core.util.Pair<String, Set<Integer>>> mNotContainedInIntegerProperties;
    private final Map<String, androidx.core.util.Pair<String, Set<Long>>> mNotContainedInLongProperties;

    /**
     * A third Pair-valued group with the same key and value types as the two groups above it.
     */
    private final Map<String, androidx.core.util.Pair<String, Set<String>>> mAnyContainedInStringProperties;
    private final Map<String, androidx.core.util.Pair<String, Set<Double>>> mAnyContainedInDoubleProperties;
    private final Map<String, androidx.core.util.Pair<String, Set<Integer>>> mAnyContainedInIntegerProperties;
    private final Map<String, androidx.core.util.Pair<String, Set<Long>>> mAnyContainedInLongProperties;

    /**
     * Property name to pattern text. The string is never compiled here, so a malformed pattern
     * goes unnoticed when the query is built.
     */
    private final Map<String, String> mRegexProperties;

    /**
     * Single ordering key, null unless orderingProperty() was called. The two flags below are
     * primitives, so they always have a value and default to false.
     */
    private final String mOrderingProperty;
    private final boolean mOrderingDescending;
    private final boolean mOrderingLowercase;

    /**
     * if set, the result contains also objects that have been marked deleted
     *
     * @return the allowDeletedObjects
     */
    public boolean allowDeletedObjects() {
        return this.mAllowDeletedObjects;
    }

    /**
     * @return the selectedStrProperties
     */
    public Set<String> getSelectedStringProperties() {
        // Returns the builder's set itself, not a copy; null if selectedStringProperties was never
        // called.
        return this.mSelectedStringProperties;
    }

    /**
     * @return the selectedDblProperties
     */
    public Set<String> getSelectedDoubleProperties() {
        return this.mSelectedDoubleProperties;
    }

    /**
     * @return the selectedIntProperties
     */
    public Set<String> getSelectedIntegerProperties() {
        return this.mSelectedIntegerProperties;
    }

    /**
     * @return the selectedLngProperties
     */
    public Set<String> getSelectedLongProperties() {
        return this.mSelectedLongProperties;
    }

    /**
     * @return the count
     */
    public int getCount() {
        // -1 when count() was never called on the Builder that produced this query, and any int
        // the caller passed otherwise.
        return this.mCount;
    }

    /**
     * @return the startIndex
     */
    public int getStartIndex() {
        // -1 by default in the same way as getCount; the two values are stored independently with
        // no check that they fit together.
        return this.mStartIndex;
    }

    /**
     * @return the strEqualProperties
     */
    public Map<String, String> getEqualStringProperties() {
        // Hands out the map given to equalStringProperties, so a caller that edits the returned
        // map changes what this query reports.
        return this.mEqualStringProperties;
    }

    /**
     * @return the dblEqualProperties
     */
    public Map<String, Double> getEqualDoubleProperties() {
        return this.mEqualDoubleProperties;
    }

    /**
     * @return the intEqualProperties
     */
    public Map<String, Integer> getEqualIntegerProperties() {
        return this.mEqualIntegerProperties;
    }

    /**
     * @return the lngEqualProperties
     */
    public Map<String, Long> getEqualLongProperties() {
        return this.mEqualLongProperties;
    }

    /**
     * @return the trueBooleanProperties
     */
    public Set<String> getTrueBooleanProperties() {
        // Null when trueBooleanProperties was never set; callers reading it must handle null as
        // well as empty.
        return this.mTrueBooleanProperties;
    }

    /**
     * @return the nullProperties
     */
    public Set<String> getNullOrMissingProperties() {
        // The builder parameter behind this set is named nullProperties; the content is the same
        // set reference either way.
        return this.mNullOrMissingProperties;
    }

    /**
     * @return the strNotEqualProperties
     */
    public Map<String, String> getNotEqualStringProperties() {
        return this.mNotEqualStringProperties;
    }

    /**
     * @return the dblNotEqualProperties
     */
    public Map<String, Double> getNotEqualDoubleProperties() {
        return this.mNotEqualDoubleProperties;
    }

    /**
     * @return the intNotEqualProperties
     */
    public Map<String, Integer> getNotEqualIntegerProperties() {
        return this.mNotEqualIntegerProperties;
    }

    /**
     * @return the lngNotEqualProperties
     */
    public Map<String, Long> getNotEqualLongProperties() {
        return this.mNotEqualLongProperties;
    }

    /**
     * @return the falseBooleanProperties
     */
    public Set<String> getFalseBooleanProperties() {
        return this.mFalseBooleanProperties;
    }

    /**
     * @return the notNullProperties
     */
    public Set<String> getNotNullOrMissingProperties() {
        return this.mNotNullOrMissingProperties;
    }

    /**
     * @return the strAnyOfProperties
     */
    public Map<String, Set<String>> getAnyOfStringProperties() {
        // Same reference the builder's own getAnyOfStringProperties returns, so entries added
        // through either path show up here.
        return this.mAnyOfStringProperties;
    }

    /**
     * @return the dblAnyOfProperties
     */
    public Map<String, Set<Double>> getAnyOfDoubleProperties() {
        return this.mAnyOfDoubleProperties;
    }

    /**
     * @return the intAnyOfProperties
     */
    public Map<String, Set<Integer>> getAnyOfIntegerProperties() {
        return this.mAnyOfIntegerProperties;
    }

    /**
     * @return the lngAnyOfProperties
     */
    public Map<String, Set<Long>> getAnyOfLongProperties() {
        return this.mAnyOfLongProperties;
    }

    /**
     * @return the strNoneOfProperties
     */
    public Map<String, Set<String>> getNoneOfStringProperties() {
        return this.mNoneOfStringProperties;
    }

    /**
     * @return the dblNoneOfProperties
     */
    public Map<String, Set<Double>> getNoneOfDoubleProperties() {
        return this.mNoneOfDoubleProperties;
    }

    /**
     * @return the intNoneOfProperties
     */
    public Map<String, Set<Integer>> getNoneOfIntegerProperties() {
        return this.mNoneOfIntegerProperties;
    }

    /**
     * @return the lngNoneOfProperties
     */
    public Map<String, Set<Long>> getNoneOfLongProperties() {
        return this.mNoneOfLongProperties;
    }

    /**
     * @return the dblGreaterThanProperties
     */
    public Map<String, Double> getGreaterThanDoubleProperties() {
        // Null when no lower bounds were given; an empty map and a null map are kept distinct.
        return this.mGreaterThanDoubleProperties;
    }

    /**
     * @return the intGreaterThanProperties
     */
    public Map<String, Integer> getGreaterThanIntegerProperties() {
        return this.mGreaterThanIntegerProperties;
    }

    /**
     * @return the lngGreaterThanProperties
     */
    public Map<String, Long> getGreaterThanLongProperties() {
        return this.mGreaterThanLongProperties;
    }

    /**
     * @return the dblLessThanProperties
     */
    public Map<String, Double> getLessThanDoubleProperties() {
        return this.mLessThanDoubleProperties;
    }

    /**
     * @return the intLessThanProperties
     */
    public Map<String, Integer> getLessThanIntegerProperties() {
        return this.mLessThanIntegerProperties;
    }

    /**
     * @return the lngLessThanProperties
     */
    public Map<String, Long> getLessThanLongProperties() {
        return this.mLessThanLongProperties;
    }

    /**
     * @return the strContainedInProperties
     */
    public Map<String, Pair<String, Set<String>>> getContainedInStringProperties() {
        // Each Pair comes back exactly as it was put in; this class never looks inside it.
        return this.mContainedInStringProperties;
    }

    /**
     * @return the dblContainedInProperties
     */
    public Map<String, Pair<String, Set<Double>>> getContainedInDoubleProperties() {
        return this.mContainedInDoubleProperties;
    }

    /**
     * @return the intContainedInProperties
     */
    public Map<String, Pair<String, Set<Integer>>> getContainedInIntegerProperties() {
        return this.mContainedInIntegerProperties;
    }

    /**
     * @return the lngContainedInProperties
     */
    public Map<String, Pair<String, Set<Long>>> getContainedInLongProperties() {
        return this.mContainedInLongProperties;
    }

    /**
     * @return the strNotContainedInProperties
     */
    public Map<String, Pair<String, Set<String>>> getNotContainedInStringProperties() {
        return this.mNotContainedInStringProperties;
    }

    /**
     * @return the dblNotContainedInProperties
     */
    public Map<String, Pair<String, Set<Double>>> getNotContainedInDoubleProperties() {
        return this.mNotContainedInDoubleProperties;
    }

    /**
     * @return the intNotContainedInProperties
     */
    public Map<String, Pair<String, Set<Integer>>> getNotContainedInIntegerProperties() {
        return this.mNotContainedInIntegerProperties;
    }

    /**
     * @return the lngNotContainedInProperties
     */
    public Map<String, Pair<String, Set<Long>>> getNotContainedInLongProperties() {
        return this.mNotContainedInLongProperties;
    }

    /**
     * @return the anyStrContainedInProperties
     */
    public Map<String, Pair<String, Set<String>>> getAnyContainedInStringProperties() {
        // Returns the caller-supplied map unchanged, with the same Pair instances.
        return this.mAnyContainedInStringProperties;
    }

    /**
     * @return the anyDblContainedInProperties
     */
    public Map<String, Pair<String, Set<Double>>> getAnyContainedInDoubleProperties() {
        return this.mAnyContainedInDoubleProperties;
    }

    /**
     * @return the anyIntContainedInProperties
     */
    public Map<String, Pair<String, Set<Integer>>> getAnyContainedInIntegerProperties() {
        return this.mAnyContainedInIntegerProperties;
    }

    /**
     * @return the anyLngContainedInProperties
     */
    public Map<String, Pair<String, Set<Long>>> getAnyContainedInLongProperties() {
        return this.mAnyContainedInLongProperties;
    }

    /**
     * @return the regexProperties
     */
    public Map<String, String> getRegexProperties() {
        // Patterns come back as the raw strings that were given, still uncompiled.
        return this.mRegexProperties;
    }

    /**
     * @return the orderingProperty
     */
    public String getOrderingProperty() {
        // Null when no ordering was requested, in which case the two ordering flags still report
        // false unless set.
        return this.mOrderingProperty;
    }

    /**
     * @return the orderingDescending
     */
    public boolean isOrderingDescending() {
        return this.mOrderingDescending;
    }

    /**
     * @return whether the ordering by string property should be case-insensitive
     */
    public boolean isOrderingLowercase() {
        // Read alongside getOrderingProperty; the flag is stored even when no ordering property is
        // set.
        return this.mOrderingLowercase;
    }

    /**
     * Private, so build() is the only way in. Every Builder field is assigned to the matching
     * final field by reference. A setter called on the builder after build() only swaps the
     * builder's own field, so this query keeps its earlier values, but edits made inside a Map or
     * Set that was passed in do show up here.
     */
    private SyncEngineObjectStoreQuery(Builder builder) {
        mAllowDeletedObjects = builder.mAllowDeletedObjects;
        mSelectedStringProperties = builder.mSelectedStringProperties;
        mSelectedDoubleProperties = builder.mSelectedDoubleProperties;
        mSelectedIntegerProperties = builder.mSelectedIntegerProperties;
        mSelectedLongProperties = builder.mSelectedLongProperties;
        // Start index and count are assigned in the opposite order to their declarations; both are
        // independent primitives, so the order has no effect.
        mStartIndex = builder.mStartIndex;
        mCount = builder.mCount;

        mEqualStringProperties = builder.mEqualStringProperties;
        mEqualDoubleProperties = builder.mEqualDoubleProperties;
        mEqualIntegerProperties = builder.mEqualIntegerProperties;
        mEqualLongProperties = builder.mEqualLongProperties;

        mTrueBooleanProperties = builder.mTrueBooleanProperties;
        mNullOrMissingProperties = builder.mNullOrMissingProperties;

        mNotEqualStringProperties = builder.mNotEqualStringProperties;
        mNotEqualDoubleProperties = builder.mNotEqualDoubleProperties;
        mNotEqualIntegerProperties = builder.mNotEqualIntegerProperties;
        mNotEqualLongProperties = builder.mNotEqualLongProperties;

        mFalseBooleanProperties = builder.mFalseBooleanProperties;
        mNotNullOrMissingProperties = builder.mNotNullOrMissingProperties;

        mAnyOfStringProperties = builder.mAnyOfStringProperties;
        mAnyOfDoubleProperties = builder.mAnyOfDoubleProperties;
        mAnyOfIntegerProperties = builder.mAnyOfIntegerProperties;
        mAnyOfLongProperties = builder.mAnyOfLongProperties;

        mNoneOfStringProperties = builder.mNoneOfStringProperties;
        mNoneOfDoubleProperties = builder.mNoneOfDoubleProperties;
        mNoneOfIntegerProperties = builder.mNoneOfIntegerProperties;
        mNoneOfLongProperties = builder.mNoneOfLongProperties;

        mGreaterThanDoubleProperties = builder.mGreaterThanDoubleProperties;
        mGreaterThanIntegerProperties = builder.mGreaterThanIntegerProperties;
        mGreaterThanLongProperties = builder.mGreaterThanLongProperties;

        mLessThanDoubleProperties = builder.mLessThanDoubleProperties;
        mLessThanIntegerProperties = builder.mLessThanIntegerProperties;
        mLessThanLongProperties = builder.mLessThanLongProperties;

        mContainedInStringProperties = builder.mContainedInStringProperties;
        mContainedInDoubleProperties = builder.mContainedInDoubleProperties;
        mContainedInIntegerProperties = builder.mContainedInIntegerProperties;
        mContainedInLongProperties = builder.mContainedInLongProperties;

        mNotContainedInStringProperties = builder.mNotContainedInStringProperties;
        mNotContainedInDoubleProperties = builder.mNotContainedInDoubleProperties;
        mNotContainedInIntegerProperties = builder.mNotContainedInIntegerProperties;
        mNotContainedInLongProperties = builder.mNotContainedInLongProperties;

        mAnyContainedInStringProperties = builder.mAnyContainedInStringProperties;
        mAnyContainedInDoubleProperties = builder.mAnyContainedInDoubleProperties;
        mAnyContainedInIntegerProperties = builder.mAnyContainedInIntegerProperties;
        mAnyContainedInLongProperties = builder.mAnyContainedInLongProperties;

        // Ordering settings come last; the two booleans hold the Builder's false defaults if never
        // set.
        mRegexProperties = builder.mRegexProperties;
        mOrderingProperty = builder.mOrderingProperty;
        mOrderingDescending = builder.mOrderingDescending;
        mOrderingLowercase = builder.mOrderingLowercase;
    }

    /**
     * Returns a new Builder seeded from every field of this query. For example,
     * q.newBuilder().count(20).build() yields a second query with count 20 whose filter maps are
     * the very same instances q holds, so a later put into one of those maps affects both queries.
     */
    @NonNull
    public SyncEngineObjectStoreQuery.Builder newBuilder() {
        return new SyncEngineObjectStoreQuery.Builder(this);
    }

    /**
     * Same as new Builder(): count and start index at -1, every boolean false, and every
     * collection and the ordering property null.
     */
    @NonNull
    public static SyncEngineObjectStoreQuery.Builder builder() {
        return new SyncEngineObjectStoreQuery.Builder();
    }

    /**
     * Mutable and not synchronized. Every setter returns this so calls chain, and the fields
     * mirror the query's fields one for one. build() may be called more than once, each time
     * producing a new query from the builder's current state.
     */
    public static final class Builder {

        /**
         * Collection fields start null and stay null unless their setter runs; nothing here
         * allocates an empty default.
         */
        private boolean mAllowDeletedObjects;

        private Set<String> mSelectedStringProperties;
        private Set<String> mSelectedDoubleProperties;
        private Set<String> mSelectedIntegerProperties;
        private Set<String> mSelectedLongProperties;
        private int mCount;
        private int mStartIndex;

        private Map<String, String> mEqualStringProperties;
        private Map<String, Double> mEqualDoubleProperties;
        private Map<String, Integer> mEqualIntegerProperties;
        private Map<String, Long> mEqualLongProperties;

        private Set<String> mTrueBooleanProperties;
        private Set<String> mNullOrMissingProperties;

        private Map<String, String> mNotEqualStringProperties;
        private Map<String, Double> mNotEqualDoubleProperties;
        private Map<String, Integer> mNotEqualIntegerProperties;
        private Map<String, Long> mNotEqualLongProperties;

        private Set<String> mFalseBooleanProperties;
        private Set<String> mNotNullOrMissingProperties;

        private Map<String, Set<String>> mAnyOfStringProperties;
        private Map<String, Set<Double>> mAnyOfDoubleProperties;
        private Map<String, Set<Integer>> mAnyOfIntegerProperties;
        private Map<String, Set<Long>> mAnyOfLongProperties;

        private Map<String, Set<String>> mNoneOfStringProperties;
        private Map<String, Set<Double>> mNoneOfDoubleProperties;
        private Map<String, Set<Integer>> mNoneOfIntegerProperties;
        private Map<String, Set<Long>> mNoneOfLongProperties;

        private Map<String, Double> mGreaterThanDoubleProperties;
        private Map<String, Integer> mGreaterThanIntegerProperties;
        private Map<String, Long> mGreaterThanLongProperties;

        private Map<String, Double> mLessThanDoubleProperties;
        private Map<String, Integer> mLessThanIntegerProperties;
        private Map<String, Long> mLessThanLongProperties;

        private Map<String, androidx.core.util.Pair<String, Set<String>>> mContainedInStringProperties;
        private Map<String, androidx.core.util.Pair<String, Set<Double>>> mContainedInDoubleProperties;
        private Map<String, androidx.core.util.Pair<String, Set<Integer>>> mContainedInIntegerProperties;
        private Map<String, androidx.core.util.Pair<String, Set<Long>>> mContainedInLongProperties;

        private Map<String, androidx.core.util.Pair<String, Set<String>>> mNotContainedInStringProperties;
        private Map<String, androidx.core.util.Pair<String, Set<Double>>> mNotContainedInDoubleProperties;
        private Map<String, androidx.core.util.Pair<String, Set<Integer>>> mNotContainedInIntegerProperties;
        private Map<String, androidx.core.util.Pair<String, Set<Long>>> mNotContainedInLongProperties;

        private Map<String, androidx.core.util.Pair<String, Set<String>>> mAnyContainedInStringProperties;
        private Map<String, androidx.core.util.Pair<String, Set<Double>>> mAnyContainedInDoubleProperties;
        private Map<String, androidx.core.util.Pair<String, Set<Integer>>> mAnyContainedInIntegerProperties;
        private Map<String, androidx.core.util.Pair<String, Set<Long>>> mAnyContainedInLongProperties;

        private Map<String, String> mRegexProperties;

        private String mOrderingProperty;
        private boolean mOrderingDescending;
        private boolean mOrderingLowercase;

        /**
         * Only the primitive fields get explicit values. The -1 for count and startIndex is the
         * only non-zero default, and Java already leaves every reference field null.
         */
        public Builder() {
            mAllowDeletedObjects = false;
            mCount = -1;
            mStartIndex = -1;
            mOrderingDescending = false;
            mOrderingLowercase = false;
        }

        /**
         * Public, so callers can write new Builder(query) directly instead of calling
         * newBuilder(). Every field, collections included, is copied by reference, so the builder
         * starts out sharing its maps and sets with source. A null source throws
         * NullPointerException at the first field read.
         */
        public Builder(SyncEngineObjectStoreQuery source) {
            this.mAllowDeletedObjects = source.mAllowDeletedObjects;

            this.mSelectedStringProperties = source.mSelectedStringProperties;
            this.mSelectedDoubleProperties = source.mSelectedDoubleProperties;
            this.mSelectedIntegerProperties = source.mSelectedIntegerProperties;
            this.mSelectedLongProperties = source.mSelectedLongProperties;
            this.mCount = source.mCount;
            this.mStartIndex = source.mStartIndex;

            this.mEqualStringProperties = source.mEqualStringProperties;
            this.mEqualDoubleProperties = source.mEqualDoubleProperties;
            this.mEqualIntegerProperties = source.mEqualIntegerProperties;
            this.mEqualLongProperties = source.mEqualLongProperties;

            this.mTrueBooleanProperties = source.mTrueBooleanProperties;
            this.mNullOrMissingProperties = source.mNullOrMissingProperties;

            this.mNotEqualStringProperties = source.mNotEqualStringProperties;
            this.mNotEqualDoubleProperties = source.mNotEqualDoubleProperties;
            this.mNotEqualIntegerProperties = source.mNotEqualIntegerProperties;
            this.mNotEqualLongProperties = source.mNotEqualLongProperties;

            this.mFalseBooleanProperties = source.mFalseBooleanProperties;
            this.mNotNullOrMissingProperties = source.mNotNullOrMissingProperties;

            this.mAnyOfStringProperties = source.mAnyOfStringProperties;
            this.mAnyOfDoubleProperties = source.mAnyOfDoubleProperties;
            this.mAnyOfIntegerProperties = source.mAnyOfIntegerProperties;
            this.mAnyOfLongProperties = source.mAnyOfLongProperties;

            this.mNoneOfStringProperties = source.mNoneOfStringProperties;
            this.mNoneOfDoubleProperties = source.mNoneOfDoubleProperties;
            this.mNoneOfIntegerProperties = source.mNoneOfIntegerProperties;
            this.mNoneOfLongProperties = source.mNoneOfLongProperties;

            this.mGreaterThanDoubleProperties = source.mGreaterThanDoubleProperties;
            this.mGreaterThanIntegerProperties = source.mGreaterThanIntegerProperties;
            this.mGreaterThanLongProperties = source.mGreaterThanLongProperties;

            this.mLessThanDoubleProperties = source.mLessThanDoubleProperties;
            this.mLessThanIntegerProperties = source.mLessThanIntegerProperties;
            this.mLessThanLongProperties = source.mLessThanLongProperties;

            this.mContainedInStringProperties = source.mContainedInStringProperties;
            this.mContainedInDoubleProperties = source.mContainedInDoubleProperties;
            this.mContainedInIntegerProperties = source.mContainedInIntegerProperties;
            this.mContainedInLongProperties = source.mContainedInLongProperties;

            this.mNotContainedInStringProperties = source.mNotContainedInStringProperties;
            this.mNotContainedInDoubleProperties = source.mNotContainedInDoubleProperties;
            this.mNotContainedInIntegerProperties = source.mNotContainedInIntegerProperties;
            this.mNotContainedInLongProperties = source.mNotContainedInLongProperties;

            this.mAnyContainedInStringProperties = source.mAnyContainedInStringProperties;
            this.mAnyContainedInDoubleProperties = source.mAnyContainedInDoubleProperties;
            this.mAnyContainedInIntegerProperties = source.mAnyContainedInIntegerProperties;
            this.mAnyContainedInLongProperties = source.mAnyContainedInLongProperties;

            this.mRegexProperties = source.mRegexProperties;
            this.mOrderingProperty = source.mOrderingProperty;
            this.mOrderingDescending = source.mOrderingDescending;
            this.mOrderingLowercase = source.mOrderingLowercase;
        }

        /**
         * If true, the result contains also objects that have been marked deleted.
         *
         * @param allow defaults to false
         */
        @NonNull
        public Builder allowDeletedObjects(boolean allow) {
            this.mAllowDeletedObjects = allow;
            return this;
        }

        /**
         * Replaces rather than merges: a second call drops the set from the first, and passing
         * null returns this criterion to its unset state.
         */
        @NonNull
        public Builder selectedStringProperties(Set<String> selectedStrProperties) {
            this.mSelectedStringProperties = selectedStrProperties;
            return this;
        }

        /**
         * Kept separate from the string, integer and long selections; no name is checked against
         * the others.
         */
        @NonNull
        public Builder selectedDoubleProperties(Set<String> selectedDblProperties) {
            this.mSelectedDoubleProperties = selectedDblProperties;
            return this;
        }

        @NonNull
        public Builder selectedIntegerProperties(Set<String> selectedIntProperties) {
            this.mSelectedIntegerProperties = selectedIntProperties;
            return this;
        }

        @NonNull
        public Builder selectedLongProperties(Set<String> selectedLngProperties) {
            this.mSelectedLongProperties = selectedLngProperties;
            return this;
        }

        /**
         * No bounds check; 0, negative values and the -1 default are all stored as given.
         */
        @NonNull
        public Builder count(int count) {
            this.mCount = count;
            return this;
        }

        /**
         * Stored as given without comparing it to count; a start index larger than any result size
         * is accepted.
         */
        @NonNull
        public Builder startIndex(int startIndex) {
            this.mStartIndex = startIndex;
            return this;
        }

        /**
         * Keeps the caller's map itself, so edits to that map before or after build() are visible
         * through the built query.
         */
        @NonNull
        public Builder equalStringProperties(Map<String, String> strEqualProperties) {
            this.mEqualStringProperties = strEqualProperties;
            return this;
        }

        @NonNull
        public Builder equalDoubleProperties(Map<String, Double> dblEqualProperties) {
            this.mEqualDoubleProperties = dblEqualProperties;
            return this;
        }

        @NonNull
        public Builder equalIntegerProperties(Map<String, Integer> intEqualProperties) {
            this.mEqualIntegerProperties = intEqualProperties;
            return this;
        }

        @NonNull
        public Builder equalLongProperties(Map<String, Long> lngEqualProperties) {
            this.mEqualLongProperties = lngEqualProperties;
            return this;
        }

        /**
         * Names here are not checked against falseBooleanProperties; a name in both sets stays in
         * both.
         */
        @NonNull
        public Builder trueBooleanProperties(Set<String> trueBooleanProperties) {
            this.mTrueBooleanProperties = trueBooleanProperties;
            return this;
        }

        /**
         * The set replaces any earlier one rather than adding to it.
         */
        @NonNull
        public Builder nullOrMissingProperties(Set<String> nullProperties) {
            this.mNullOrMissingProperties = nullProperties;
            return this;
        }

        /**
         * Any earlier map is dropped, not combined with this one.
         */
        @NonNull
        public Builder notEqualStringProperties(Map<String, String> strNotEqualProperties) {
            this.mNotEqualStringProperties = strNotEqualProperties;
            return this;
        }

        @NonNull
        public Builder notEqualDoubleProperties(Map<String, Double> dblNotEqualProperties) {
            this.mNotEqualDoubleProperties = dblNotEqualProperties;
            return this;
        }

        @NonNull
        public Builder notEqualIntegerProperties(Map<String, Integer> intNotEqualProperties) {
            this.mNotEqualIntegerProperties = intNotEqualProperties;
            return this;
        }

        @NonNull
        public Builder notEqualLongProperties(Map<String, Long> lngNotEqualProperties) {
            this.mNotEqualLongProperties = lngNotEqualProperties;
            return this;
        }

        /**
         * Replaces the earlier set; null restores the unset default.
         */
        @NonNull
        public Builder falseBooleanProperties(Set<String> falseBooleanProperties) {
            this.mFalseBooleanProperties = falseBooleanProperties;
            return this;
        }

        @NonNull
        public Builder notNullOrMissingProperties(Set<String> notNullProperties) {
            this.mNotNullOrMissingProperties = notNullProperties;
            return this;
        }

        /**
         * Each value set is kept as given, so an empty set for a property stays an empty set in
         * the query.
         */
        @NonNull
        public Builder anyOfStringProperties(Map<String, Set<String>> strAnyOfProperties) {
            this.mAnyOfStringProperties = strAnyOfProperties;
            return this;
        }

        @NonNull
        public Builder anyOfDoubleProperties(Map<String, Set<Double>> dblAnyOfProperties) {
            this.mAnyOfDoubleProperties = dblAnyOfProperties;
            return this;
        }

        @NonNull
        public Builder anyOfIntegerProperties(Map<String, Set<Integer>> intAnyOfProperties) {
            this.mAnyOfIntegerProperties = intAnyOfProperties;
            return this;
        }

        @NonNull
        public Builder anyOfLongProperties(Map<String, Set<Long>> lngAnyOfProperties) {
            this.mAnyOfLongProperties = lngAnyOfProperties;
            return this;
        }

        /**
         * Stored by reference like the any-of maps; later edits by the caller carry through.
         */
        @NonNull
        public Builder noneOfStringProperties(Map<String, Set<String>> strNoneOfProperties) {
            this.mNoneOfStringProperties = strNoneOfProperties;
            return this;
        }

        @NonNull
        public Builder noneOfDoubleProperties(Map<String, Set<Double>> dblNoneOfProperties) {
            this.mNoneOfDoubleProperties = dblNoneOfProperties;
            return this;
        }

        @NonNull
        public Builder noneOfIntegerProperties(Map<String, Set<Integer>> intNoneOfProperties) {
            this.mNoneOfIntegerProperties = intNoneOfProperties;
            return this;
        }

        @NonNull
        public Builder noneOfLongProperties(Map<String, Set<Long>> lngNoneOfProperties) {
            this.mNoneOfLongProperties = lngNoneOfProperties;
            return this;
        }

        /**
         * Replaces the whole map; to add one bound to an existing query, put into the map first or
         * pass a new map that holds all the bounds.
         */
        @NonNull
        public Builder greaterThanDoubleProperties(Map<String, Double> dblGreaterThanProperties) {
            this.mGreaterThanDoubleProperties = dblGreaterThanProperties;
            return this;
        }

        @NonNull
        public Builder greaterThanIntegerProperties(Map<String, Integer> intGreaterThanProperties) {
            this.mGreaterThanIntegerProperties = intGreaterThanProperties;
            return this;
        }

        @NonNull
        public Builder greaterThanLongProperties(Map<String, Long> lngGreaterThanProperties) {
            this.mGreaterThanLongProperties = lngGreaterThanProperties;
            return this;
        }

        /**
         * Independent of the greater-than maps; nothing checks that a lower bound sits below an
         * upper bound for the same property.
         */
        @NonNull
        public Builder lessThanDoubleProperties(Map<String, Double> dblLessThanProperties) {
            this.mLessThanDoubleProperties = dblLessThanProperties;
            return this;
        }

        @NonNull
        public Builder lessThanIntegerProperties(Map<String, Integer> intLessThanProperties) {
            this.mLessThanIntegerProperties = intLessThanProperties;
            return this;
        }

        @NonNull
        public Builder lessThanLongProperties(Map<String, Long> lngLessThanProperties) {
            this.mLessThanLongProperties = lngLessThanProperties;
            return this;
        }

        /**
         * Each Pair is stored untouched; neither first nor second is read or checked here.
         */
        @NonNull
        public Builder containedInStringProperties(Map<String, Pair<String, Set<String>>> strContainedInProperties) {
            this.mContainedInStringProperties = strContainedInProperties;
            return this;
        }

        @NonNull
        public Builder containedInDoubleProperties(Map<String, Pair<String, Set<Double>>> dblContainedInProperties) {
            this.mContainedInDoubleProperties = dblContainedInProperties;
            return this;
        }

        @NonNull
        public Builder containedInIntegerProperties(Map<String, Pair<String, Set<Integer>>> intContainedInProperties) {
            this.mContainedInIntegerProperties = intContainedInProperties;
            return this;
        }

        @NonNull
        public Builder containedInLongProperties(Map<String, Pair<String, Set<Long>>> lngContainedInProperties) {
            this.mContainedInLongProperties = lngContainedInProperties;
            return this;
        }

        /**
         * Same rules as containedInStringProperties: the map reference and its Pairs pass through
         * unchanged.
         */
        @NonNull
        public Builder notContainedInStringProperties(Map<String, Pair<String, Set<String>>> strNotContainedInProperties) {
            this.mNotContainedInStringProperties = strNotContainedInProperties;
            return this;
        }

        @NonNull
        public Builder notContainedInDoubleProperties(Map<String, Pair<String, Set<Double>>> dblNotContainedInProperties) {
            this.mNotContainedInDoubleProperties = dblNotContainedInProperties;
            return this;
        }

        @NonNull
        public Builder notContainedInIntegerProperties(Map<String, Pair<String, Set<Integer>>> intNotContainedInProperties) {
            this.mNotContainedInIntegerProperties = intNotContainedInProperties;
            return this;
        }

        @NonNull
        public Builder notContainedInLongProperties(Map<String, Pair<String, Set<Long>>> lngNotContainedInProperties) {
            this.mNotContainedInLongProperties = lngNotContainedInProperties;
            return this;
        }

        /**
         * Takes the map as is; a null map clears this criterion back to its default.
         */
        @NonNull
        public Builder anyContainedInStringProperties(Map<String, Pair<String, Set<String>>> anyStrContainedIn) {
            this.mAnyContainedInStringProperties = anyStrContainedIn;
            return this;
        }

        @NonNull
        public Builder anyContainedInDoubleProperties(Map<String, Pair<String, Set<Double>>> anyDblContainedIn) {
            this.mAnyContainedInDoubleProperties = anyDblContainedIn;
            return this;
        }

        @NonNull
        public Builder anyContainedInIntegerProperties(Map<String, Pair<String, Set<Integer>>> anyIntContainedIn) {
            this.mAnyContainedInIntegerProperties = anyIntContainedIn;
            return this;
        }

        @NonNull
        public Builder anyContainedInLongProperties(Map<String, Pair<String, Set<Long>>> anyLngContainedIn) {
            this.mAnyContainedInLongProperties = anyLngContainedIn;
            return this;
        }

        /**
         * Patterns are kept as plain strings and not compiled until some reader of
         * getRegexProperties uses them.
         */
        @NonNull
        public Builder regexProperties(Map<String, String> regexProperties) {
            this.mRegexProperties = regexProperties;
            return this;
        }

        /**
         * Null by default; passing null again returns to that state, while the two flags keep
         * whatever values they already had.
         */
        @NonNull
        public Builder orderingProperty(String orderingProperty) {
            this.mOrderingProperty = orderingProperty;
            return this;
        }

        /**
         * Independent of orderingProperty; it can be set before or after it, or with no property
         * set at all.
         */
        @NonNull
        public Builder orderingDescending(boolean orderingDescending) {
            this.mOrderingDescending = orderingDescending;
            return this;
        }

        /**
         * Stored as a plain flag; no lowercase conversion happens here.
         */
        @NonNull
        public Builder orderingLowercase(boolean orderingLowercase) {
            this.mOrderingLowercase = orderingLowercase;
            return this;
        }

        /**
         * Performs no validation and does not reset the builder, so the same builder can go on to
         * build further queries. Those queries share every collection that was not replaced
         * between builds.
         */
        @NonNull
        public SyncEngineObjectStoreQuery build() {
            return new SyncEngineObjectStoreQuery(this);
        }

        /**
         * The builder's only getter. It returns the live map passed to anyOfStringProperties, so a
         * caller can add entries to it before build(), and it returns null if that setter was
         * never called.
         */
        public Map<String, Set<String>> getAnyOfStringProperties() {
            return this.mAnyOfStringProperties;
        }
    }
}
