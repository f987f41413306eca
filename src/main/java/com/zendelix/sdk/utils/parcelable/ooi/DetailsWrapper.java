/*
 * Parcels a Details object as its color string and last-update string and rebuilds it with
 * Details.builder(), reading both strings back in the same order.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.Details;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class DetailsWrapper extends BaseParcelableWrapper<Details>
{
    public static final Creator<DetailsWrapper> CREATOR = new Creator<DetailsWrapper>()
    {
        @Override
        public DetailsWrapper createFromParcel( Parcel in )
        {
            return new DetailsWrapper( in );
        }

        @Override
        public DetailsWrapper[] newArray( int size )
        {
            return new DetailsWrapper[size];
        }
    };

    DetailsWrapper( Details value )
    {
        super( value );
    }

    private DetailsWrapper( Parcel in )
    {
        super( in );
    }

    @Override
    protected void writeParcel( Details value, Parcel dest, int flags )
    {
        dest.writeString( value.getColor() );
        dest.writeString( value.getLastUpdateAt() );
    }

    @Override
    protected Details readParcel( Parcel in )
    {
        // Both values are strings, so a swapped read would not fail but would silently exchange
        // color and last-update value.
        final String color = in.readString();
        final String lastUpdateAt = in.readString();

        // The last-update string goes to the builder's lastupdatedat method, the counterpart of
        // getLastUpdateAt on the write side.
        return Details.builder()
            .color( color )
            .lastupdatedat( lastUpdateAt )
            .build();
    }
}
