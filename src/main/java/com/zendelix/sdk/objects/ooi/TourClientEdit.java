/*
 * Carries a tour edit that holds only metrics. Jackson reads it through the Builder, and it is
 * written out as a tree built by hand. Serializer calls createData, which copies just the positive
 * values from the Metrics into nested metrics, duration and elevation objects, so a zero or
 * negative value leaves its key out instead of sending it. isValid only asks that a Metrics object
 * is present and does not inspect the values inside it.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.Validatable;

import java.io.IOException;

/**
 * Partial tour updates.
 */
@JsonDeserialize(builder = TourClientEdit.Builder.class)
@JsonSerialize(using = TourClientEdit.Serializer.class)
public class TourClientEdit implements Validatable {

    /**
     * Null when the builder never received metrics; createData then returns an empty object and
     * isValid reports false.
     */
    private final Metrics mMetrics;

    public Metrics getMetrics() {
        return mMetrics;
    }

    private TourClientEdit(Builder builder) {
        mMetrics = builder.mMetrics;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        // The new builder starts with this instance's Metrics reference, so build() without
        // changes yields an edit holding that same Metrics object.
        return new Builder(TourClientEdit.this);
    }

    @Override
    public boolean isValid() {
        return mMetrics != null;
    }

    // Only positive metric values are written
    private ObjectNode createData() {
        ObjectNode data = ObjectMappers.getSharedMapper().createObjectNode();

        if (mMetrics != null) {
            // The metrics object is added as soon as mMetrics is non-null, so metrics with length
            // 0, no duration and no elevation still serialize as {"metrics":{}}.
            ObjectNode metrics = data.putObject("metrics");

            if (mMetrics.getLength() > 0) {
                metrics.put("length", mMetrics.getLength());
            }

            if (mMetrics.getDuration() != null) {
                // A duration whose minimal is 0.0 adds no duration key at all, because the
                // duration object is only created after this check passes.
                if (mMetrics.getDuration().getMinimal() > 0.0) {
                    ObjectNode duration = metrics.putObject("duration");

                    duration.put("minimal", mMetrics.getDuration().getMinimal());
                }
            }

            if (mMetrics.getElevation() != null) {
                // Unlike duration, elevation is added whenever it is present, so ascent 0 with
                // descent 0 yields an empty elevation object. Example: length 12000, ascent 300
                // and descent 0 write length plus an elevation holding only ascent.
                ObjectNode elevation = metrics.putObject("elevation");

                if (mMetrics.getElevation().getAscent() > 0) {
                    elevation.put("ascent", mMetrics.getElevation().getAscent());
                }

                if (mMetrics.getElevation().getDescent() > 0) {
                    elevation.put("descent", mMetrics.getElevation().getDescent());
                }
            }
        }

        return data;
    }

    static class Serializer extends StdSerializer<TourClientEdit> {

        public Serializer() {
            super(TourClientEdit.class);
        }

        @Override
        public void serialize(TourClientEdit value, JsonGenerator generator, SerializerProvider provider)
            throws IOException {
            // The ObjectNode keeps insertion order, so keys come out as createData added them:
            // length, then duration, then elevation.
            generator.writeObject(value.createData());
        }

    }

    public static final class Builder {

        private Metrics mMetrics;

        public Builder() {
        }

        public Builder(TourClientEdit value) {
            mMetrics = value.mMetrics;
        }

        /**
         * @see TourClientEdit#getMetrics()
         */
        @JsonProperty("metrics")
        public Builder metrics(Metrics metrics) {
            mMetrics = metrics;
            return this;
        }

        public TourClientEdit build() {
            return new TourClientEdit(this);
        }

    }

}
