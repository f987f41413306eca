/*
 * Serializes a CommunityInfo's rating figures into a Parcel and reads them back in the same order
 * to rebuild it with CommunityInfo.builder(). The rating is a double, the rating details travel
 * inside a nested RatingDetailsWrapper, and four counts are plain ints, one written before that
 * nested block and three after it.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class CommunityInfoWrapper extends BaseParcelableWrapper<CommunityInfo>
{
    public static final Creator<CommunityInfoWrapper> CREATOR = new Creator<CommunityInfoWrapper>()
    {
        @Override
        public CommunityInfoWrapper createFromParcel( Parcel in )
        {
            return new CommunityInfoWrapper( in );
        }

        @Override
        public CommunityInfoWrapper[] newArray( int size )
        {
            return new CommunityInfoWrapper[size];
        }
    };

    CommunityInfoWrapper( CommunityInfo value )
    {
        super( value );
    }

    private CommunityInfoWrapper( Parcel in )
    {
        super( in );
    }

    @Override
    protected void writeParcel( CommunityInfo value, Parcel dest, int flags )
    {
        dest.writeDouble( value.getRating() );
        dest.writeInt( value.getRatingCount() );
        // The nested wrapper writes its own data between the rating count and the starred count,
        // so readParcel must read it at that same point, before the remaining ints.
        dest.writeParcelable( new RatingDetailsWrapper( value.getRatingDetails() ), flags );
        dest.writeInt( value.getStarredCount() );
        dest.writeInt( value.getCommentCount() );
        dest.writeInt( value.getConditionCount() );
    }

    @Override
    protected CommunityInfo readParcel( Parcel in )
    {
        // Values come back in write order: one double, one int, the nested wrapper, then three
        // ints.
        final double rating = in.readDouble();
        final int ratingCount = in.readInt();
        final RatingDetailsWrapper ratingDetails = in.readParcelable( RatingDetailsWrapper.class.getClassLoader() );
        final int starredCount = in.readInt();
        final int commentCount = in.readInt();
        final int conditionCount = in.readInt();

        return CommunityInfo.builder()
            .rating( rating )
            .ratingCount( ratingCount )
            .ratingDetails( ratingDetails.value() )
            .starredCount( starredCount )
            .commentCount( commentCount )
            .conditionCount( conditionCount )
            .build();
    }
}
