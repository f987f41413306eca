/*
 * Holds the settings for a list divider: inset, margin, end inset, thickness, gravity, colour and
 * the drawLast flag. Callers set values in dp on the Builder. build(Context) converts the inset,
 * the thickness and a positive margin to pixels once, and reads the colour resource. The built
 * object is immutable and travels through a Parcel, so the field order in writeToParcel and in the
 * Parcel constructor must stay identical.
 */
package com.zendelix.showcase.framework;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;

import androidx.annotation.Dimension;
import androidx.core.content.ContextCompat;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;

@SuppressWarnings("WeakerAccess")
public class DividerConfig implements Parcelable {

    @SuppressWarnings("NullableProblems")
    public static final Parcelable.Creator<DividerConfig> CREATOR = new Parcelable.Creator<DividerConfig>() {
        @Override
        public DividerConfig createFromParcel(Parcel source) {
            return new DividerConfig(source);
        }

        @Override
        public DividerConfig[] newArray(int size) {
            return new DividerConfig[size];
        }
    };
    private final int inset;
    private final boolean drawLast;
    private final int margin;
    private final int gravity;
    private final int endInset;
    private final int thickness;
    private final int color;

    /**
     * Reads in the same order writeToParcel writes; any byte other than 0 means drawLast is true.
     */
    protected DividerConfig(Parcel in) {
        inset = in.readInt();
        drawLast = in.readByte() != 0;
        margin = in.readInt();
        gravity = in.readInt();
        endInset = in.readInt();
        thickness = in.readInt();
        color = in.readInt();
    }

    public int getInset() {
        return inset;
    }

    public boolean isDrawLast() {
        return drawLast;
    }

    public boolean getDrawLast() {
        return drawLast;
    }

    public int getMargin() {
        return margin;
    }

    public int getGravity() {
        return gravity;
    }

    public int getEndInset() {
        return endInset;
    }

    public int getThickness() {
        return thickness;
    }

    public int getColor() {
        return color;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(inset);
        // The boolean goes out as one byte, 1 for true and 0 for false.
        dest.writeByte(drawLast ? (byte) 1 : (byte) 0);
        dest.writeInt(margin);
        dest.writeInt(gravity);
        dest.writeInt(endInset);
        dest.writeInt(thickness);
        dest.writeInt(color);
    }

    private DividerConfig(Context context, Builder builder) {
        // The inset always goes through DisplayUtils.dpToPixelSize, so the builder's value is
        // taken as dp.
        this.inset = DisplayUtils.dpToPixelSize(context, builder.inset);
        this.drawLast = builder.drawLast;
        // Only a positive margin is converted; zero, or a negative margin such as -4, is stored
        // unchanged rather than as a pixel size.
        this.margin = builder.margin > 0 ? DisplayUtils.dpToPixelSize(context, builder.margin) : builder.margin;
        this.gravity = builder.gravity;
        // The end inset is stored as given, without the dp conversion the inset and margin get, so
        // getEndInset returns the builder's number unchanged.
        this.endInset = builder.endInset;
        // Thickness is 1 dp unless the builder sets it; the color is always the divider gray.
        this.thickness = DisplayUtils.dpToPixelSize(context, builder.thickness);
        this.color = ContextCompat.getColor(context, R.color.oa_gray_divider);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns 0 because nothing written to the parcel is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Collects divider settings in dp before a Context is available. Defaults: 16 dp inset,
     * drawLast false, no margin, centre gravity, no end inset and 1 dp thickness. Each setter
     * returns this so calls can be chained.
     */
    public static class Builder {

        @Dimension(unit = Dimension.DP)
        private int inset = 16;
        private boolean drawLast = false;
        @Dimension(unit = Dimension.DP)
        private int margin = 0;
        private int gravity = Gravity.CENTER;
        @Dimension(unit = Dimension.DP)
        private int endInset = 0;
        /**
         * Kept as a float, though setThickness accepts only whole dp values.
         */
        @Dimension(unit = Dimension.DP)
        private float thickness = 1.0f;

        public Builder setThickness(@Dimension(unit = Dimension.DP) int thickness) {
            this.thickness = thickness;
            return this;
        }

        public Builder setInset(@Dimension(unit = Dimension.DP) int inset) {
            this.inset = inset;
            return this;
        }

        public Builder setDrawLast(boolean drawLast) {
            this.drawLast = drawLast;
            return this;
        }

        public Builder setMargin(@Dimension(unit = Dimension.DP) int margin) {
            this.margin = margin;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setEndInset(@Dimension(unit = Dimension.DP) int endInset) {
            this.endInset = endInset;
            return this;
        }

        // The names the screens call: the size of the gap (inset), whether the line is drawn
        // (drawLast), its margin, the end inset and the gravity.
        public Builder size(int size) { return setInset(size); }
        public Builder height(int height) { return setInset(height); }
        public Builder setStartInset(int inset) { return setInset(inset); }
        public Builder drawDivider(boolean draw) { return setDrawLast(draw); }
        public Builder lineVisible(boolean visible) { return setDrawLast(visible); }
        public Builder setInsetEnabled(boolean enabled) { return setDrawLast(enabled); }
        public Builder margin(int margin) { return setMargin(margin); }
        public Builder padding(int padding) { return setEndInset(padding); }
        public Builder gravity(int gravity) { return setGravity(gravity); }

        /**
         * The Context supplies the dp conversions and the divider colour; each call builds a new
         * object from the builder's current values.
         */
        public DividerConfig build(Context context) {
            return new DividerConfig(context, this);
        }

    }

}
