/*
 * Writes a DangerLevels as three ints, altitude, bottom and top, and reads them back in that order
 * to rebuild the object with DangerLevels.builder().
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.DangerLevels;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class DangerLevelsWrapper extends BaseParcelableWrapper<DangerLevels>
{
    public static final Creator<DangerLevelsWrapper> CREATOR = new Creator<DangerLevelsWrapper>()
    {
        @Override
        public DangerLevelsWrapper createFromParcel( Parcel in )
        {
            return new DangerLevelsWrapper( in );
        }

        @Override
        public DangerLevelsWrapper[] newArray( int size )
        {
            return new DangerLevelsWrapper[size];
        }
    };

    /**
     * This constructor is public while the Parcel constructor is private, so callers can wrap a
     * DangerLevels for parceling; DangerWrapper uses it for its nested levels.
     */
    public DangerLevelsWrapper( DangerLevels value )
    {
        super( value );
    }

    private DangerLevelsWrapper( Parcel in )
    {
        super( in );
    }

    @Override
    protected void writeParcel( DangerLevels value, Parcel dest, int flags )
    {
        dest.writeInt( value.getAltitude() );
        dest.writeInt( value.getBottom() );
        dest.writeInt( value.getTop() );
    }

    @Override
    protected DangerLevels readParcel( Parcel in )
    {
        // Swapping any two reads would silently exchange values, since all three are ints and
        // nothing checks them.
        final int altitude = in.readInt();
        final int bottom = in.readInt();
        final int top = in.readInt();

        return DangerLevels.builder()
            .altitude( altitude )
            .bottom( bottom )
            .top( top )
            .build();
    }
}
