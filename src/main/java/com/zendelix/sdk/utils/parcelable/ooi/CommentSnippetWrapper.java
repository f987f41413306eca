/*
 * Carries a CommentSnippet across an Android Parcel by writing its fields one after another and
 * rebuilding it through CommentSnippet.builder(). writeParcel and readParcel share one fixed field
 * order: id and localId strings, four nested wrappers (primary image, meta, i18n, related ooi),
 * teaser text, the assessment double, the experience string and the label int array. Each nested
 * object goes through its own wrapper, which adds its own block to the same stream.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

class CommentSnippetWrapper extends BaseParcelableWrapper<CommentSnippet>
{
    /**
     * Android looks up this public static field to rebuild the wrapper when a parcel is read, and
     * calls newArray when a typed array of wrappers is needed.
     */
    public static final Creator<CommentSnippetWrapper> CREATOR = new Creator<CommentSnippetWrapper>()
    {
        @Override
        public CommentSnippetWrapper createFromParcel( Parcel in )
        {
            return new CommentSnippetWrapper( in );
        }

        @Override
        public CommentSnippetWrapper[] newArray( int size )
        {
            return new CommentSnippetWrapper[size];
        }
    };

    CommentSnippetWrapper( CommentSnippet value )
    {
        super( value );
    }

    private CommentSnippetWrapper( Parcel in )
    {
        super( in );
    }

    @Override
    protected void writeParcel( CommentSnippet value, Parcel dest, int flags )
    {
        // id and localId come from the generic field map rather than typed getters, and the casts
        // expect each entry to be a String or null.
        final String id = (String) value.get( "id" );
        final String localId = (String) value.get( "localId" );
        dest.writeString( id );
        dest.writeString( localId );
        dest.writeParcelable( new IdObjectWrapper( value.getPrimaryImage() ), flags );
        dest.writeParcelable( new MetaWrapper( value.getMeta() ), flags );
        dest.writeParcelable( new I18nWrapper( value.getI18n() ), flags );
        dest.writeParcelable( new RelatedOoiWrapper( value.getFor() ), flags );
        dest.writeString( value.getTeaserText() );
        dest.writeDouble( value.getAssessment() );
        dest.writeString( value.getExperiencedAt() );
        // ParcelableUtils turns the labels into an int array, and readParcel turns that array back
        // into a Label set with the matching helper.
        dest.writeIntArray( ParcelableUtils.asIntArray( value.getLabels() ) );
    }

    @Override
    protected CommentSnippet readParcel( Parcel in )
    {
        // Reads must follow the write order exactly because a Parcel stores no field names;
        // swapping two lines here shifts every later value.
        final String id = in.readString();
        final String localId = in.readString();
        final IdObjectWrapper primaryImage = in.readParcelable( IdObjectWrapper.class.getClassLoader() );
        final MetaWrapper meta = in.readParcelable( MetaWrapper.class.getClassLoader() );
        final I18nWrapper i18n = in.readParcelable( I18nWrapper.class.getClassLoader() );
        final RelatedOoiWrapper normalizedFor = in.readParcelable( RelatedOoiWrapper.class.getClassLoader() );
        final String teaserText = in.readString();
        final double assessment = in.readDouble();
        final String experiencedAt = in.readString();
        final int[] labels = in.createIntArray();

        return CommentSnippet.builder()
            .id( id )
            .set( "localId", localId )
            .primaryImage( primaryImage.value() )
            .meta( meta.value() )
            .i18n( i18n.value() )
            .forOoi( normalizedFor.value() )
            .teaserText( teaserText )
            .assessment( assessment )
            .labels( ParcelableUtils.setFromIntArray( labels, Label.class ) )
            .experiencedAt( experiencedAt )
            .build();
    }
}
