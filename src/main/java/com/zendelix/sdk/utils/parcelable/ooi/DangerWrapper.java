/*
 * Parcels a Danger as the ordinal of its Daytime, an int array of Exposition ordinals and a nested
 * DangerLevelsWrapper, then rebuilds it with Danger.builder() by reading the same three parts in
 * the same order.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.Danger;
import com.zendelix.sdk.objects.ooi.Daytime;
import com.zendelix.sdk.objects.ooi.Exposition;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class DangerWrapper extends BaseParcelableWrapper<Danger>
{
    public static final Creator<DangerWrapper> CREATOR = new Creator<DangerWrapper>()
    {
        @Override
        public DangerWrapper createFromParcel( Parcel in )
        {
            return new DangerWrapper( in );
        }

        @Override
        public DangerWrapper[] newArray( int size )
        {
            return new DangerWrapper[size];
        }
    };

    DangerWrapper( Danger value )
    {
        super( value );
    }

    private DangerWrapper( Parcel in )
    {
        super( in );
    }

    @Override
    protected void writeParcel( Danger value, Parcel dest, int flags )
    {
        dest.writeInt( value.getDaytime().ordinal() );
        // The exposition collection is copied into a list so each element can be reached by index
        // while its ordinal is stored; constants with ordinals 0 and 2 become the array [0, 2].
        final List<Exposition> expositions = new ArrayList<>( value.getExposition() );
        final int sizeOfExpositions = expositions.size();
        final int[] expositionIds = new int[sizeOfExpositions];
        for ( int i = 0; i < sizeOfExpositions; i++ ) {
            expositionIds[i] = expositions.get( i ).ordinal();
        }
        dest.writeIntArray( expositionIds );
        dest.writeParcelable( new DangerLevelsWrapper( value.getDangerLevels() ), flags );
    }

    @Override
    protected Danger readParcel( Parcel in )
    {
        // Ordinals follow the declaration order of Daytime and Exposition, so reordering those
        // enums changes what a parcel decodes to, and an ordinal beyond values() throws.
        final Daytime daytime = Daytime.values()[in.readInt()];
        // createIntArray reads back the length-prefixed array from writeIntArray; the HashSet
        // keeps no order and drops any repeated ordinal.
        final int[] expositionIds = in.createIntArray();
        final Set<Exposition> expositions = new HashSet<>();
        for ( int expositionId : expositionIds ) {
            expositions.add( Exposition.values()[expositionId] );
        }
        final DangerLevelsWrapper dangerLevels = in.readParcelable( DangerLevelsWrapper.class.getClassLoader() );

        return Danger.builder()
            .daytime( daytime )
            .exposition( expositions )
            .dangerLevels( dangerLevels.value() )
            .build();
    }
}
