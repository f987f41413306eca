/*
 * Describes one element spanning from a from value to a to value, with a WayType and a title,
 * deserialized by Jackson through the nested Builder. The positions are stored as boxed Doubles so
 * an absent key stays null. isValid checks that all four fields are present. The primitive getters
 * unbox those positions, so callers should read them only from an instance that passed isValid.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.geojson.edit.WayType;

@JsonDeserialize(builder = Element.Builder.class)
public class Element implements Validatable {
    private final Double mFrom;
    private final Double mTo;
    private final WayType mType;
    private final String mTitle;

    /** The from value. */
    public double getFrom() {
        // Unboxing a null mFrom here throws NullPointerException, which is why isValid must pass
        // first; getTo behaves the same way.
        return mFrom;
    }

    /** The to value. */
    public double getTo() {
        return mTo;
    }

    /** The way type, see {@link WayType}. */
    public WayType getType() {
        return mType;
    }

    /** The title of the element. */
    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isValid() {
        // Does not compare from with to, so an element whose from exceeds its to is still valid.
        return mType != null && mTitle != null && mFrom != null && mTo != null;
    }

    private Element(Builder builder) {
        mFrom = builder.mFrom;
        mTo = builder.mTo;
        mType = builder.mType;
        mTitle = builder.mTitle;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private Double mFrom;
        private Double mTo;
        private WayType mType;
        private String mTitle;

        public Builder() {
        }

        public Builder(Element element) {
            mFrom = element.mFrom;
            mTo = element.mTo;
            mType = element.mType;
            mTitle = element.mTitle;
        }

        @JsonProperty("from")
        public Builder from(Double from) {
            mFrom = from;
            return this;
        }

        @JsonProperty("to")
        public Builder to(Double to) {
            mTo = to;
            return this;
        }

        @JsonProperty("type")
        public Builder type(WayType type) {
            mType = type;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        public Element build() {
            return new Element(this);
        }
    }

}
