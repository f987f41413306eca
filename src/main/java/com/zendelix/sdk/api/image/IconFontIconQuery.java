/*
 * Describes a GET query for an icon-font icon as string parameters keyed by the ParameterName raw
 * values. Builder methods turn typed input into strings and store each value with set. The getters
 * read the same keys back through getStringValue. newBuilder hands this query to a new Builder so
 * it can be changed and built again.
 */
package com.zendelix.sdk.api.image;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.objects.platformdata.IconFontIcon;

public class IconFontIconQuery extends GetQuery {

    public enum ParameterName {

        NAME("name"),
        DENSITY("density"),
        HEIGHT("height"),
        COLOR("color"),
        COLOR_NAME("colorName");

        public final String mRawValue;

        ParameterName(String rawValue) {
            mRawValue = rawValue;
        }
    }

    public enum Density {

        DEFAULT("1x"),
        XDPI("2x"),
        XXDPI("3x"),
        XXXDPI("4x");

        public String mRawValue;

        Density(String rawValue) {
            mRawValue = rawValue;
        }

    }

    /**
     * See {@link Builder#name(String)}
     */
    public String getName() {
        return getStringValue(ParameterName.NAME.mRawValue);
    }


    /**
     * See {@link Builder#density(Density)}
     */
    public String getDensity() {
        return getStringValue(ParameterName.DENSITY.mRawValue);
    }


    /**
     * See {@link Builder#height(String)}
     */
    public String getHeight() {
        return getStringValue(ParameterName.HEIGHT.mRawValue);
    }


    /**
     * See {@link Builder#color(String)}
     */
    public String getColor() {
        return getStringValue(ParameterName.COLOR.mRawValue);
    }


    /**
     * See {@link Builder#colorName(String)}
     */
    public String getColorName() {
        return getStringValue(ParameterName.COLOR_NAME.mRawValue);
    }

    private IconFontIconQuery(Builder builder) {
        super(builder);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Create a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends GetQueryBuilder<Builder, IconFontIconQuery> {

        public Builder() {
        }

        public Builder(IconFontIconQuery iconFontIconQuery) {
            super(iconFontIconQuery);
        }

        /**
         * A null icon throws NullPointerException at icon.getName(). Density and height are not
         * touched here.
         */
        public Builder icon(IconFontIcon icon) {

            name(icon.getName());
            color(icon.getColor());
            colorName(icon.getColorName());

            return this;
        }

        public Builder name(String name) {
            return set(ParameterName.NAME.mRawValue, name);
        }

        /**
         * Accepts any density text, whereas density(Density) is limited to the raw values 1x to
         * 4x.
         */
        public Builder densityString(String density) {
            return set(ParameterName.DENSITY.mRawValue, density);
        }

        public Builder density(Density density) {
            // A null Density throws NullPointerException when mRawValue is read.
            return set(ParameterName.DENSITY.mRawValue, density.mRawValue);
        }

        public Builder height(int height) {
            return set(ParameterName.HEIGHT.mRawValue, String.valueOf(height));
        }

        public Builder height(String height) {
            return set(ParameterName.HEIGHT.mRawValue, height);
        }

        public Builder color(int color) {
            // Integer.toHexString gives lowercase hex with no padding and no '#'. For example,
            // 0xFF00FF00 gives "ff00ff00", and 0x0000FF gives "ff", not "0000ff".
            return color(Integer.toHexString(color));
        }

        public Builder color(String color) {
            // Every '#' is removed, so "#A1B2C3" is stored as "A1B2C3"; a null color is passed to
            // set unchanged.
            return set(ParameterName.COLOR.mRawValue, color != null ? color.replace("#", "") : null);
        }

        public Builder colorName(String colorName) {
            return set(ParameterName.COLOR_NAME.mRawValue, colorName);
        }

        @Override
        public IconFontIconQuery build() {
            return new IconFontIconQuery(this);
        }

        @Override
        protected Builder self() {
            // Gives the generic GetQueryBuilder this concrete Builder to return, which is why
            // name() and the other setters can return set(...) directly and keep chaining.
            return this;
        }
    }

}
