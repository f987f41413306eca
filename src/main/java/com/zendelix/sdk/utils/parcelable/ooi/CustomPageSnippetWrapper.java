/*
 * Moves a CustomPageSnippet through a Parcel as id, localId, title, three nested wrappers for
 * primary image, meta and i18n, and the teaser text, then rebuilds it with
 * CustomPageSnippet.builder(). The read side must follow the same sequence, since Parcel values
 * carry no names and each nested wrapper occupies its own block between the title and the teaser
 * text.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class CustomPageSnippetWrapper extends BaseParcelableWrapper<CustomPageSnippet>
{
    public static final Creator<CustomPageSnippetWrapper> CREATOR = new Creator<CustomPageSnippetWrapper>()
    {
        @Override
        public CustomPageSnippetWrapper createFromParcel( Parcel in )
        {
            return new CustomPageSnippetWrapper( in );
        }

        @Override
        public CustomPageSnippetWrapper[] newArray( int size )
        {
            return new CustomPageSnippetWrapper[size];
        }
    };

    CustomPageSnippetWrapper( CustomPageSnippet value )
    {
        super( value );
    }

    private CustomPageSnippetWrapper( Parcel in )
    {
        super( in );
    }

    @Override
    protected void writeParcel( CustomPageSnippet value, Parcel dest, int flags )
    {
        // id and localId come from the generic field map and are cast to String; on read, localId
        // is restored through the generic set call rather than a typed builder method.
        final String id = (String) value.get( "id" );
        final String localId = (String) value.get( "localId" );
        dest.writeString( id );
        dest.writeString( localId );
        dest.writeString( value.getTitle() );
        dest.writeParcelable( new IdObjectWrapper( value.getPrimaryImage() ), flags );
        dest.writeParcelable( new MetaWrapper( value.getMeta() ), flags );
        dest.writeParcelable( new I18nWrapper( value.getI18n() ), flags );
        dest.writeString( value.getTeaserText() );
    }

    @Override
    protected CustomPageSnippet readParcel( Parcel in )
    {
        // Reading in any other order would shift every following value into the wrong field.
        final String id = in.readString();
        final String localId = in.readString();
        final String title = in.readString();
        final IdObjectWrapper primaryImage = in.readParcelable( IdObjectWrapper.class.getClassLoader() );
        final MetaWrapper meta = in.readParcelable( MetaWrapper.class.getClassLoader() );
        final I18nWrapper i18n = in.readParcelable( I18nWrapper.class.getClassLoader() );
        final String teaserText = in.readString();

        return CustomPageSnippet.builder()
            .id( id )
            .set( "localId", localId )
            .title( title )
            .primaryImage( primaryImage.value() )
            .meta( meta.value() )
            .i18n( i18n.value() )
            .teaserText( teaserText )
            .build();
    }
}
