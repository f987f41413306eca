/*
 * Parcels LiftsInfo as fourteen ints: the overall total and open counts, then six per-type totals
 * and six per-type open counts in the order railway, cabin, gondola, chair, drag and conveyor
 * belt. readParcel reads them back in the same order into LiftsInfo.builder. Because every value
 * is an int, a mismatch between write and read order would not fail but would silently move counts
 * between fields.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.LiftsInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * {@link Parcelable} wrapper for {@link LiftsInfo} objects.
 *
 * @see LiftsInfo
 */
class LiftsInfoWrapper extends BaseParcelableWrapper<LiftsInfo>
{
    LiftsInfoWrapper(LiftsInfo value)
    {
        super(value);
    }

    private LiftsInfoWrapper(Parcel in)
    {
        super(in);
    }

    @Override
    protected void writeParcel(LiftsInfo value, Parcel dest, int flags)
    {
        // Overall figures come first; for example total 12 and open 9 fill the first two slots and
        // come back as total 12 and open 9.
        dest.writeInt(value.getTotal());
        dest.writeInt(value.getOpen());
        dest.writeInt(value.getRailwayTotal());
        dest.writeInt(value.getCabinTotal());
        dest.writeInt(value.getGondolaTotal());
        dest.writeInt(value.getChairTotal());
        dest.writeInt(value.getDragTotal());
        dest.writeInt(value.getConveyorBeltTotal());
        // Open counts repeat the type order used for the totals, so railwayOpen is the ninth int
        // written and cabinOpen the tenth.
        dest.writeInt(value.getRailwayOpen());
        dest.writeInt(value.getCabinOpen());
        dest.writeInt(value.getGondolaOpen());
        dest.writeInt(value.getChairOpen());
        dest.writeInt(value.getDragOpen());
        dest.writeInt(value.getConveyorBeltOpen());
    }

    @Override
    protected LiftsInfo readParcel(Parcel in)
    {
        // Each read takes the next int in sequence, so this list must stay aligned with the writes
        // in writeParcel.
        final int total = in.readInt();
        final int open = in.readInt();
        final int railwayTotal = in.readInt();
        final int cabinTotal = in.readInt();
        final int gondolaTotal = in.readInt();
        final int chairTotal = in.readInt();
        final int dragTotal = in.readInt();
        final int conveyorBeltTotal = in.readInt();
        final int railwayOpen = in.readInt();
        final int cabinOpen = in.readInt();
        final int gondolaOpen = in.readInt();
        final int chairOpen = in.readInt();
        final int dragOpen = in.readInt();
        final int conveyorBeltOpen = in.readInt();

        return LiftsInfo.builder()
                .total(total)
                .open(open)
                .railwayTotal(railwayTotal)
                .cabinTotal(cabinTotal)
                .gondolaTotal(gondolaTotal)
                .chairTotal(chairTotal)
                .dragTotal(dragTotal)
                .conveyorBeltTotal(conveyorBeltTotal)
                .railwayOpen(railwayOpen)
                .cabinOpen(cabinOpen)
                .gondolaOpen(gondolaOpen)
                .chairOpen(chairOpen)
                .dragOpen(dragOpen)
                .conveyorBeltOpen(conveyorBeltOpen)
                .build();
    }

    /**
     * Returning 0 reports that the parcelled content holds no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Android finds this public static field by name; createFromParcel calls the private Parcel
     * constructor and newArray sizes typed arrays.
     */
    public static final Creator<LiftsInfoWrapper> CREATOR = new Creator<LiftsInfoWrapper>()
    {
        @Override
        public LiftsInfoWrapper createFromParcel(Parcel in)
        {
            return new LiftsInfoWrapper(in);
        }

        @Override
        public LiftsInfoWrapper[] newArray(int size)
        {
            return new LiftsInfoWrapper[size];
        }
    };

}
