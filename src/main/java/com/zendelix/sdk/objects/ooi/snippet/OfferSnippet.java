/*
 * Holds an offer snippet: duration, offer end, price info, offerer and booking link, added to the
 * fields kept by Ooi. An OfferSnippet is made only through OfferBaseBuilder subclasses; the
 * builder's no-argument constructor presets the type to OFFER, and Jackson fills it from the JSON
 * keys named on its setters. Every offer field is passed through unchanged in both directions, so
 * a snippet and a builder made by newBuilder share the same PriceInfo and Offerer objects.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Offerer;
import com.zendelix.sdk.objects.ooi.PriceInfo;

/**
 * An OOI snippet object of the type OFFER.
 *
 */
@JsonDeserialize(builder = OfferSnippet.Builder.class)
public class OfferSnippet extends Ooi {

    /**
     * This is a primitive, so an offer built without a duration reports 0.0 rather than signalling
     * that the value is absent.
     */
    private final double mDuration;

    /**
     * Kept as the raw string from the builder; nothing here parses or checks its date format.
     */
    private final String mOfferEnd;

    private final PriceInfo mPriceInfo;

    private final Offerer mOfferer;

    private final String mBookingUrl;

    /**
     * The duration of the offer.
     *
     * @return Duration.
     */
    public double getDuration() {
        return mDuration;
    }

    /**
     * The end date of the offer.
     *
     * @return the offer end
     */
    public String getOfferEnd() {
        return mOfferEnd;
    }

    /**
     * The price information of the offer.
     *
     * @return the price information
     */
    public PriceInfo getPriceInfo() {
        return mPriceInfo;
    }

    /**
     * The offerer of the offer.
     *
     * @return an offerer
     */
    public Offerer getOfferer() {
        return mOfferer;
    }

    /**
     * Link for booking the offer.
     *
     * @return the booking URL
     */
    public String getBookingUrl() {
        return mBookingUrl;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Hands this to the action's handle overload chosen for OfferSnippet at compile time.
        action.handle(this);
    }

    // ----------------------------------------------------------------------

    protected OfferSnippet(OfferBaseBuilder<?, ? extends OfferSnippet> builder) {
        super(builder);

        // Plain field-by-field assignment with no defaults: any value left unset in the builder
        // stays null, or 0.0 for the duration.
        mDuration = builder.mDuration;
        mOfferEnd = builder.mOfferEnd;
        mPriceInfo = builder.mPriceInfo;
        mOfferer = builder.mOfferer;
        mBookingUrl = builder.mBookingUrl;
    }

    public static OfferBaseBuilder<?, ? extends OfferSnippet> builder() {
        return new Builder();
    }

    @Override
    public OfferBaseBuilder<?, ? extends OfferSnippet> newBuilder() {
        return new Builder(this);
    }

    // Nested base builder class

    public static abstract class OfferBaseBuilder<T extends OfferBaseBuilder<T, V>, V extends OfferSnippet>
            extends Ooi.OoiBaseBuilder<T, V> {

        private double mDuration;
        private String mOfferEnd;
        private PriceInfo mPriceInfo;
        private Offerer mOfferer;
        private String mBookingUrl;

        protected OfferBaseBuilder() {
            // Presetting the type here makes every builder created through builder() produce an
            // OFFER snippet unless type is called again.
            type(OoiType.OFFER);
        }

        protected OfferBaseBuilder(OfferSnippet source) {
            // super(source) takes over the Ooi fields first; this constructor then adds the five
            // offer fields, which newBuilder relies on to start from all of the snippet's values.
            super(source);

            this.mDuration = source.mDuration;
            this.mOfferEnd = source.mOfferEnd;
            this.mPriceInfo = source.mPriceInfo;
            this.mOfferer = source.mOfferer;
            this.mBookingUrl = source.mBookingUrl;
        }

        @JsonProperty("duration")
        public T duration(double duration) {
            this.mDuration = duration;
            return self();
        }

        @JsonProperty("offerEnd")
        public T offerEnd(String offerEnd) {
            this.mOfferEnd = offerEnd;
            return self();
        }

        @JsonProperty("priceInfo")
        public T priceInfo(PriceInfo priceInfo) {
            this.mPriceInfo = priceInfo;
            return self();
        }

        @JsonProperty("offerer")
        public T offerer(Offerer offerer) {
            this.mOfferer = offerer;
            return self();
        }

        @JsonProperty("bookingUrl")
        public T bookingUrl(String bookingUrl) {
            this.mBookingUrl = bookingUrl;
            return self();
        }
    }

    // Nested builder class

    public static final class Builder extends OfferBaseBuilder<Builder, OfferSnippet> {
        public Builder() {}

        public Builder(OfferSnippet source) {
            super(source);
        }

        @Override
        public OfferSnippet build() {
            return new OfferSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

}
