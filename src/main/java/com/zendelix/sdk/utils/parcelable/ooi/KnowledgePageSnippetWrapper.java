/*
 * Parcels a KnowledgePageSnippet as a flat sequence: ids and title, primary image, meta and i18n
 * wrappers, then name, teaser title, teaser text, teaser image and finally the label set.
 * readParcel consumes the same eleven values in the same order and passes them to the builder,
 * unwrapping each nested wrapper with value(). The first six values follow the same layout as
 * LandingPageSnippetWrapper.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

/**
 * {@link Parcelable} wrapper for {@link KnowledgePageSnippet} objects.
 *
 * @see KnowledgePageSnippet
 */
public class KnowledgePageSnippetWrapper extends BaseParcelableWrapper<KnowledgePageSnippet>
{
    public KnowledgePageSnippetWrapper(KnowledgePageSnippet value)
    {
        super(value);
    }

    private KnowledgePageSnippetWrapper(Parcel in)
    {
        super(in);
    }

    @Override
    protected void writeParcel(KnowledgePageSnippet value, Parcel dest, int flags)
    {
        // Both ids are read by key and cast to String, so each key must hold a String or null.
        final String id = (String) value.get("id");
        final String localId = (String) value.get("localId");

        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(value.getTitle());
        // Primary and teaser images are both written as IdObjectWrapper, so on reading only
        // position tells them apart: the first IdObjectWrapper read is the primary image, the
        // second the teaser image.
        dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        dest.writeParcelable(new I18nWrapper(value.getI18n()), flags);
        dest.writeString(value.getName());
        dest.writeString(value.getTeaserTitle());
        dest.writeString(value.getTeaserText());
        dest.writeParcelable(new IdObjectWrapper(value.getTeaserImage()), flags);
        // Labels are encoded as an int array by ParcelableUtils and decoded in readParcel by
        // setFromIntArray with Label.class.
        dest.writeIntArray(ParcelableUtils.asIntArray(value.getLabels()));
    }

    @Override
    protected KnowledgePageSnippet readParcel(Parcel in)
    {
        final String id = in.readString();
        final String localId = in.readString();
        final String title = in.readString();
        final IdObjectWrapper primaryImage = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        final MetaWrapper meta = in.readParcelable(MetaWrapper.class.getClassLoader());
        final I18nWrapper i18n = in.readParcelable(I18nWrapper.class.getClassLoader());
        // Name, teaser title and teaser text are all plain strings, so misordering these three
        // reads would swap their values without any error.
        final String name = in.readString();
        final String teaserTitle = in.readString();
        final String teaserText = in.readString();
        final IdObjectWrapper teaserImage = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        final Set<Label> labels = ParcelableUtils.setFromIntArray(in.createIntArray(), Label.class);

        // localId is restored through the generic set call under the same key it was read from,
        // while id uses its own builder method.
        return KnowledgePageSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .primaryImage(primaryImage.value())
                .meta(meta.value())
                .i18n(i18n.value())
                .name(name)
                .teaserTitle(teaserTitle)
                .teaserText(teaserText)
                .teaserImage(teaserImage.value())
                .labels(labels)
                .build();
    }

    /**
     * Android finds this public static field by name; createFromParcel calls the private Parcel
     * constructor and newArray sizes typed arrays.
     */
    public static final Creator<KnowledgePageSnippetWrapper> CREATOR = new Creator<KnowledgePageSnippetWrapper>()
    {
        @Override
        public KnowledgePageSnippetWrapper createFromParcel(Parcel in)
        {
            return new KnowledgePageSnippetWrapper(in);
        }

        @Override
        public KnowledgePageSnippetWrapper[] newArray(int size)
        {
            return new KnowledgePageSnippetWrapper[size];
        }
    };
}
