/*
 * Pairs a legend list with an element list. Both are set on the Builder and passed through
 * CollectionUtils.safeCopy when an instance or a copy builder is made. There is no validity check,
 * so an instance with neither list set can still be built.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Way type information.
 */
@JsonDeserialize(builder = WayTypeInfo.Builder.class)
public class WayTypeInfo {

    private final List<LegendEntry> mLegend;
    private final List<Element> mElements;

    /**
     * Returns the stored field as is, with no further wrapping in this class.
     */
    public List<LegendEntry> getLegend() {
        return mLegend;
    }

    public List<Element> getElements() {
        return mElements;
    }

    private WayTypeInfo(Builder builder) {
        // The setters store each list reference exactly as passed; the safeCopy calls here and in
        // the copy constructor are the only places the lists are processed.
        mLegend = CollectionUtils.safeCopy(builder.mLegend);
        mElements = CollectionUtils.safeCopy(builder.mElements);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(WayTypeInfo.this);
    }

    public static final class Builder {

        private List<LegendEntry> mLegend;
        private List<Element> mElements;

        public Builder() {
        }

        public Builder(WayTypeInfo value) {
            mLegend = CollectionUtils.safeCopy(value.mLegend);
            mElements = CollectionUtils.safeCopy(value.mElements);
        }

        /**
         * @see WayTypeInfo#getLegend()
         */
        @JsonProperty("legend")
        public Builder legend(List<LegendEntry> legend) {
            mLegend = legend;
            return this;
        }

        /**
         * @see WayTypeInfo#getElements()
         */
        @JsonProperty("elements")
        public Builder elements(List<Element> elements) {
            mElements = elements;
            return this;
        }

        public WayTypeInfo build() {
            return new WayTypeInfo(Builder.this);
        }

    }

}
