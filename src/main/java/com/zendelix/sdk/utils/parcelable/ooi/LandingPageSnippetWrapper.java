/*
 * Parcels a LandingPageSnippet as seven positional values: id, local id, title, primary image,
 * meta, i18n and teaser text. Nested objects are written through their own wrappers and unwrapped
 * with value() when readParcel hands them to LandingPageSnippet.builder. The class and its value
 * constructor are package-private, so only code in this package can wrap a snippet, while CREATOR
 * stays public for unparceling.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * {@link Parcelable} wrapper for {@link LandingPageSnippet} objects.
 *
 * @see LandingPageSnippet
 */
class LandingPageSnippetWrapper extends BaseParcelableWrapper<LandingPageSnippet>
{
    LandingPageSnippetWrapper(LandingPageSnippet value)
    {
        super(value);
    }

    private LandingPageSnippetWrapper(Parcel in)
    {
        super(in);
    }

    @Override
    protected void writeParcel(LandingPageSnippet value, Parcel dest, int flags)
    {
        // Both ids are fetched by key and cast to String, so each key must hold a String or null.
        final String id = (String) value.get("id");
        final String localId = (String) value.get("localId");

        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(value.getTitle());
        dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        dest.writeParcelable(new I18nWrapper(value.getI18n()), flags);
        // Teaser text is written last and readParcel reads it last; a field added here needs a
        // matching read at the same position.
        dest.writeString(value.getTeaserText());
    }

    @Override
    protected LandingPageSnippet readParcel(Parcel in)
    {
        // Reads follow writeParcel exactly, since a Parcel is consumed in sequence with no field
        // names.
        final String id = in.readString();
        final String localId = in.readString();
        final String title = in.readString();
        final IdObjectWrapper primaryImage = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        final MetaWrapper meta = in.readParcelable(MetaWrapper.class.getClassLoader());
        final I18nWrapper i18n = in.readParcelable(I18nWrapper.class.getClassLoader());
        final String teaserText = in.readString();

        // localId goes back through the generic set call under the same key writeParcel used.
        return LandingPageSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .primaryImage(primaryImage.value())
                .meta(meta.value())
                .i18n(i18n.value())
                .teaserText(teaserText)
                .build();
    }

    /**
     * Android looks up this field by name; createFromParcel calls the private Parcel constructor.
     */
    public static final Creator<LandingPageSnippetWrapper> CREATOR = new Creator<LandingPageSnippetWrapper>()
    {
        @Override
        public LandingPageSnippetWrapper createFromParcel(Parcel in)
        {
            return new LandingPageSnippetWrapper(in);
        }

        @Override
        public LandingPageSnippetWrapper[] newArray(int size)
        {
            return new LandingPageSnippetWrapper[size];
        }
    };
}
