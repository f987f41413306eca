/*
 * Holds one query result as four typed maps of property values, string, double, integer and long,
 * assembled through a fluent Builder. Getters return null both when a key is absent and when that
 * type's map was never set, so callers cannot tell the two apart. The Builder either takes whole
 * maps or creates a HashMap on the first single-property call for that type.
 */
package com.zendelix.sdk.api.sync.store.objects;

import java.util.HashMap;
import java.util.Map;

/**
 * An object that holds property values from a query
 */
public class SyncEngineObjectStoreQueryResult {

    private final Map<String, String> mStringProperties;
    private final Map<String, Double> mDoubleProperties;
    private final Map<String, Integer> mIntegerProperties;
    private final Map<String, Long> mLongProperties;

    /**
     * The maps are taken by reference, not copied, so a builder used again after build() still
     * writes into the maps of results it already built.
     */
    private SyncEngineObjectStoreQueryResult(Builder builder) {
        mStringProperties = builder.mStringProperties;
        mDoubleProperties = builder.mDoubleProperties;
        mIntegerProperties = builder.mIntegerProperties;
        mLongProperties = builder.mLongProperties;
    }

    /**
     * For example, a result built with only integerProperty("n", 3) returns null here for every
     * key, because its string map stays null.
     */
    public String getString(String key) {
        return (mStringProperties != null) ? mStringProperties.get(key) : null;
    }

    public Double getDouble(String key) {
        return (mDoubleProperties != null) ? mDoubleProperties.get(key) : null;
    }

    public Integer getInteger(String key) {
        return (mIntegerProperties != null) ? mIntegerProperties.get(key) : null;
    }

    public Long getLong(String key) {
        return (mLongProperties != null) ? mLongProperties.get(key) : null;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The new builder shares this result's maps, so adding a property through it also changes this
     * result whenever that type's map already existed.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public final static class Builder {

        private Map<String, String> mStringProperties;
        private Map<String, Double> mDoubleProperties;
        private Map<String, Integer> mIntegerProperties;
        private Map<String, Long> mLongProperties;

        public Builder() {
        }

        public Builder(SyncEngineObjectStoreQueryResult instance) {
            this.mStringProperties = instance.mStringProperties;
            this.mDoubleProperties = instance.mDoubleProperties;
            this.mIntegerProperties = instance.mIntegerProperties;
            this.mLongProperties = instance.mLongProperties;
        }

        /**
         * Replaces any map set earlier, dropping properties added before through stringProperty;
         * later single-property calls write into the passed map when it is non-null.
         */
        public Builder stringProperties(Map<String, String> stringProperties) {
            mStringProperties = stringProperties;
            return this;
        }

        public Builder doubleProperties(Map<String, Double> doubleProperties) {
            mDoubleProperties = doubleProperties;
            return this;
        }

        public Builder integerProperties(Map<String, Integer> integerProperties) {
            mIntegerProperties = integerProperties;
            return this;
        }

        public Builder longProperties(Map<String, Long> longProperties) {
            mLongProperties = longProperties;
            return this;
        }

        /**
         * The map is created only on first use, so types never set stay null and their getters
         * return null.
         */
        public Builder stringProperty(String key, String value) {
            if (mStringProperties == null) {
                mStringProperties = new HashMap<>();
            }
            mStringProperties.put(key, value);
            return this;
        }

        public Builder doubleProperty(String key, Double value) {
            if (mDoubleProperties == null) {
                mDoubleProperties = new HashMap<>();
            }
            mDoubleProperties.put(key, value);
            return this;
        }

        public Builder integerProperty(String key, Integer value) {
            if (mIntegerProperties == null) {
                mIntegerProperties = new HashMap<>();
            }
            mIntegerProperties.put(key, value);
            return this;
        }

        public Builder longProperty(String key, Long value) {
            if (mLongProperties == null) {
                mLongProperties = new HashMap<>();
            }
            mLongProperties.put(key, value);
            return this;
        }

        public SyncEngineObjectStoreQueryResult build() {
            return new SyncEngineObjectStoreQueryResult(this);
        }
    }

}
