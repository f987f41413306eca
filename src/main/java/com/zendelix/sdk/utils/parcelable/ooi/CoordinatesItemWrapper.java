/*
 * Parcels a CoordinatesItem as its title, its value string and the ordinal of its Type enum, then
 * rebuilds it with CoordinatesItem.builder() from the same three values read in the same order.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class CoordinatesItemWrapper extends BaseParcelableWrapper<CoordinatesItem>
{
    public static final Creator<CoordinatesItemWrapper> CREATOR = new Creator<CoordinatesItemWrapper>()
    {
        @Override
        public CoordinatesItemWrapper createFromParcel( Parcel in )
        {
            return new CoordinatesItemWrapper( in );
        }

        @Override
        public CoordinatesItemWrapper[] newArray( int size )
        {
            return new CoordinatesItemWrapper[size];
        }
    };

    public CoordinatesItemWrapper( CoordinatesItem value )
    {
        super( value );
    }

    public CoordinatesItemWrapper( Parcel in )
    {
        super( in );
    }

    @Override
    protected void writeParcel( CoordinatesItem value, Parcel dest, int flags )
    {
        dest.writeString( value.getTitle() );
        dest.writeString( value.getValue() );
        // Storing the ordinal ties the parcel to the enum's declaration order: a type declared
        // third is written as 2 and read back as values()[2].
        dest.writeInt( value.getType().ordinal() );
    }

    @Override
    protected CoordinatesItem readParcel( Parcel in )
    {
        final String title = in.readString();
        final String aValue = in.readString();
        final int typeOrdinal = in.readInt();

        return CoordinatesItem.builder()
            .title( title )
            .value( aValue )
            .type( CoordinatesItem.Type.values()[typeOrdinal] )
            .build();
    }

    /**
     * A return of 0 declares that the parcel contents hold no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }
}
