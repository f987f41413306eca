/*
 * Stores a Duration as five doubles in a fixed order: minimal, moving, flat, downhill and uphill.
 * The four optional values travel as NaN when absent and turn back into null on read, so the
 * format needs no separate presence flags.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Duration;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class DurationWrapper extends BaseParcelableWrapper<Duration> {

    public static final Parcelable.Creator<DurationWrapper> CREATOR = new Parcelable.Creator<DurationWrapper>() {
        @Override
        public DurationWrapper createFromParcel(Parcel in) {
            return new DurationWrapper(in);
        }

        @Override
        public DurationWrapper[] newArray(int size) {
            return new DurationWrapper[size];
        }
    };

    DurationWrapper(Duration object) {
        super(object);
    }

    private DurationWrapper(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected void writeParcel(Duration object, Parcel parcel, int flags) {
        // NaN marks a missing optional value
        parcel.writeDouble(object.getMinimal());
        // For example, a null moving is written as NaN and read back as null, while 12.5
        // round-trips as 12.5. A real NaN value would also come back as null.
        parcel.writeDouble(object.getMoving() != null ? object.getMoving() : Double.NaN);
        parcel.writeDouble(object.getFlat() != null ? object.getFlat() : Double.NaN);
        parcel.writeDouble(object.getDownHill() != null ? object.getDownHill() : Double.NaN);
        parcel.writeDouble(object.getUpHill() != null ? object.getUpHill() : Double.NaN);
    }

    @Override
    protected Duration readParcel(Parcel parcel) {
        // minimal goes to the builder unchanged, so unlike the other four it never becomes null on
        // read.
        double minimal = parcel.readDouble();
        double moving = parcel.readDouble();
        double flat = parcel.readDouble();
        double downhill = parcel.readDouble();
        // These five reads consume exactly the five doubles written, in the same order; if one
        // read is skipped, every later value shifts into the wrong field.
        double uphill = parcel.readDouble();
        return Duration.builder()
            .minimal(minimal)
            .moving(Double.isNaN(moving) ? null : moving)
            .flat(Double.isNaN(flat) ? null : flat)
            .downHill(Double.isNaN(downhill) ? null : downhill)
            .upHill(Double.isNaN(uphill) ? null : uphill)
            .build();
    }
}
