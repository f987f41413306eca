/*
 * Writes a ConditionSnippet into a Parcel and rebuilds it through ConditionSnippet.builder(), with
 * writeParcel and readParcel sharing one fixed sequence of fifteen values. Plain strings carry id,
 * localId, title, teaser text, inspection day and validity start; category, point, primary image,
 * meta, region, community info, i18n and bounding box each go through their own wrapper, which
 * appends its data to the same stream. The today-validity flag is stored as a single byte.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class ConditionSnippetWrapper extends BaseParcelableWrapper<ConditionSnippet>
{
    /**
     * Android uses this public static field to rebuild the wrapper from a Parcel and to create
     * typed arrays of it.
     */
    public static final Creator<ConditionSnippetWrapper> CREATOR = new Creator<ConditionSnippetWrapper>()
    {
        @Override
        public ConditionSnippetWrapper createFromParcel( Parcel in )
        {
            return new ConditionSnippetWrapper( in );
        }

        @Override
        public ConditionSnippetWrapper[] newArray( int size )
        {
            return new ConditionSnippetWrapper[size];
        }
    };

    ConditionSnippetWrapper( ConditionSnippet value )
    {
        super( value );
    }

    private ConditionSnippetWrapper( Parcel in )
    {
        super( in );
    }

    @Override
    protected void writeParcel( ConditionSnippet value, Parcel dest, int flags )
    {
        // id and localId are taken from the generic field map and cast to String, so each entry is
        // expected to hold a String or null.
        final String id = (String) value.get( "id" );
        final String localId = (String) value.get( "localId" );
        dest.writeString( id );
        dest.writeString( localId );
        dest.writeString( value.getTitle() );
        dest.writeParcelable( new CategoryWrapper( value.getCategory() ), flags );
        dest.writeParcelable( new ApiLocationWrapper( value.getPoint() ), flags );
        dest.writeParcelable( new IdObjectWrapper( value.getPrimaryImage() ), flags );
        dest.writeParcelable( new MetaWrapper( value.getMeta() ), flags );
        dest.writeParcelable( new RelatedRegionWrapper( value.getPrimaryRegion() ), flags );
        dest.writeParcelable( new CommunityInfoWrapper( value.getCommunityInfo() ), flags );
        dest.writeParcelable( new I18nWrapper( value.getI18n() ), flags );
        dest.writeString( value.getTeaserText() );
        dest.writeString( value.getDayOfInspection() );
        dest.writeString( value.getValidFrom() );
        // The flag is encoded as a byte, 1 for true and 0 for false.
        dest.writeByte( (byte) ( value.isValidToday() ? 1 : 0 ) );
        dest.writeParcelable( new BoundingBoxWrapper( value.getBbox() ), flags );
    }

    @Override
    protected ConditionSnippet readParcel( Parcel in )
    {
        // Each read matches the write at the same position; adding or moving a field on only one
        // side would misalign every read after it.
        final String id = in.readString();
        final String localId = in.readString();
        final String title = in.readString();
        final CategoryWrapper category = in.readParcelable( CategoryWrapper.class.getClassLoader() );
        final ApiLocationWrapper point = in.readParcelable( ApiLocationWrapper.class.getClassLoader() );
        final IdObjectWrapper primaryImage = in.readParcelable( IdObjectWrapper.class.getClassLoader() );
        final MetaWrapper meta = in.readParcelable( MetaWrapper.class.getClassLoader() );
        final RelatedRegionWrapper primaryRegion = in.readParcelable( RelatedRegionWrapper.class.getClassLoader() );
        final CommunityInfoWrapper communityInfo = in.readParcelable( CommunityInfoWrapper.class.getClassLoader() );
        final I18nWrapper i18n = in.readParcelable( I18nWrapper.class.getClassLoader() );
        final String teaserText = in.readString();
        final String dayOfInspection = in.readString();
        final String validFrom = in.readString();
        // Any nonzero byte counts as true, so the 1 written for a true flag comes back as true.
        final boolean isValidToday = in.readByte() != 0;
        final BoundingBoxWrapper bbox = in.readParcelable( BoundingBoxWrapper.class.getClassLoader() );

        return ConditionSnippet.builder()
            .id( id )
            .set( "localId", localId )
            .title( title )
            .category( category.value() )
            .point( point.value() )
            .primaryImage( primaryImage.value() )
            .meta( meta.value() )
            .primaryRegion( primaryRegion.value() )
            .communityInfo( communityInfo.value() )
            .i18n( i18n.value() )
            .teaserText( teaserText )
            .dayOfInspection( dayOfInspection )
            .validFrom( validFrom )
            .isValidToday( isValidToday )
            .bbox( bbox.value() )
            .build();
    }
}
