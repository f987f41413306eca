/*
 * Describes a ski pass by title, a child-free threshold kept as text, slope length, lift count and
 * a list of TicketPriceInfo entries, built through a fluent Builder that Jackson fills by property
 * name. The price list passes through CollectionUtils.safeCopy both at build() and when
 * newBuilder() seeds a builder. The other fields are plain values or references. Only the title
 * decides validity.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A ski pass with its {@link TicketPriceInfo} entries.
 */
@SuppressWarnings("WeakerAccess")
@JsonDeserialize(builder = SkiPass.Builder.class)
public class SkiPass
        implements Validatable {

    private final String mTitle;
    /**
     * Stored as a String with no parsing, so getChildFreeUntil returns whatever format the source
     * sent, unchanged.
     */
    private final String mChildFreeUntil;
    /**
     * A primitive int, so an absent "slopeLength" reads as 0 and cannot be told apart from a real
     * zero; the same holds for the lift count.
     */
    private final int mSlopeLength;
    private final int mLiftCount;
    private final List<TicketPriceInfo> mTicketPriceInfo;

    public String getTitle() { return mTitle; }

    public String getChildFreeUntil() { return mChildFreeUntil; }

    public int getSlopeLength() { return mSlopeLength; }

    public int getLiftCount() { return mLiftCount; }

    public List<TicketPriceInfo> getTicketPriceInfo() { return mTicketPriceInfo; }

    @Override
    public boolean isValid() {
        // A pass with a title but no price entries, zero slope length and zero lifts counts as
        // valid, while one with prices but no title does not.
        return mTitle != null;
    }

    private SkiPass(final Builder builder) {
        mTitle = builder.mTitle;
        mChildFreeUntil = builder.mChildFreeUntil;
        mSlopeLength = builder.mSlopeLength;
        mLiftCount = builder.mLiftCount;
        mTicketPriceInfo = CollectionUtils.safeCopy(builder.mTicketPriceInfo);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Enables the creation of instances with a fluent interface.
     */
    public static final class Builder {

        private String mTitle;
        private String mChildFreeUntil;
        private int mSlopeLength;
        private int mLiftCount;
        private List<TicketPriceInfo> mTicketPriceInfo;

        public Builder() {}

        public Builder(final SkiPass original) {
            mTitle = original.mTitle;
            mChildFreeUntil = original.mChildFreeUntil;
            mSlopeLength = original.mSlopeLength;
            mLiftCount = original.mLiftCount;
            mTicketPriceInfo = CollectionUtils.safeCopy(original.mTicketPriceInfo);
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("childFreeUntil")
        public Builder childFreeUntil(String childFreeUntil) {
            mChildFreeUntil = childFreeUntil;
            return this;
        }

        @JsonProperty("slopeLength")
        public Builder slopeLength(int slopeLength) {
            mSlopeLength = slopeLength;
            return this;
        }

        @JsonProperty("liftCount")
        public Builder liftCount(int liftCount) {
            mLiftCount = liftCount;
            return this;
        }

        @JsonProperty("ticketPriceInfo")
        public Builder ticketPriceInfo(List<TicketPriceInfo> ticketPriceInfo) {
            // Stores the caller's list reference, which reaches the built instance only through
            // safeCopy in the constructor.
            mTicketPriceInfo = ticketPriceInfo;
            return this;
        }

        public SkiPass build() {
            return new SkiPass(this);
        }

    }

}
