/*
 * Writes a Difficulty into a Parcel as five strings, id, localId, type, title and value, followed
 * by the normalized int, and rebuilds it with Difficulty.builder() from reads in that same order.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.Difficulty;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class DifficultyWrapper extends BaseParcelableWrapper<Difficulty>
{
    public static final Creator<DifficultyWrapper> CREATOR = new Creator<DifficultyWrapper>()
    {
        @Override
        public DifficultyWrapper createFromParcel( Parcel in )
        {
            return new DifficultyWrapper( in );
        }

        @Override
        public DifficultyWrapper[] newArray( int size )
        {
            return new DifficultyWrapper[size];
        }
    };

    DifficultyWrapper( Difficulty value )
    {
        super( value );
    }

    private DifficultyWrapper( Parcel in )
    {
        super( in );
    }

    @Override
    protected void writeParcel( Difficulty value, Parcel dest, int flags )
    {
        // id and localId are read from the generic field map and cast to String; on read, localId
        // goes back through set("localId") next to the typed id call.
        final String id = (String) value.get( "id" );
        final String localId = (String) value.get( "localId" );
        dest.writeString( id );
        dest.writeString( localId );
        dest.writeString( value.getType() );
        dest.writeString( value.getTitle() );
        dest.writeString( value.getValue() );
        dest.writeInt( value.getNormalized() );
    }

    @Override
    protected Difficulty readParcel( Parcel in )
    {
        // Five consecutive string reads mean a misordered line would go unnoticed, with values
        // landing in the wrong fields instead of failing.
        final String id = in.readString();
        final String localId = in.readString();
        final String type = in.readString();
        final String title = in.readString();
        final String aValue = in.readString();
        final int normalized = in.readInt();

        return Difficulty.builder()
            .id( id )
            .set( "localId", localId )
            .type( type )
            .title( title )
            .value( aValue )
            .normalized( normalized )
            .build();
    }
}
