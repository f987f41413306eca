/*
 * Parcels a verbose Image using the same field sequence as ImageSnippetWrapper, with the Image's
 * texts appended as a final nested TextsWrapper. writeParcel writes id, local id, title,
 * relations, location, meta, video info, audio info and texts. readParcel consumes them in that
 * exact order and hands them to Image.builder. The relation set is decoded as
 * ImageSnippet.Relation, the type the snippet uses as well.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

/**
 * {@link Parcelable} wrapper for {@link Image} objects.
 *
 * @see Image
 * @see ImageSnippet
 */
public class ImageWrapper extends BaseParcelableWrapper<Image>
{
    /**
     * Wraps an existing Image for writing; the private Parcel constructor below is the path
     * CREATOR uses when reading back.
     */
    public ImageWrapper(Image value)
    {
        super(value);
    }

    private ImageWrapper(Parcel in)
    {
        super(in);
    }

    @Override
    protected void writeParcel(Image value, Parcel dest, int flags)
    {
        // Both ids are pulled by key and cast to String, so whatever is stored under "id" and
        // "localId" must be a String or null.
        final String id = (String) value.get("id");
        final String localId = (String) value.get("localId");

        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(value.getTitle());
        dest.writeIntArray(ParcelableUtils.asIntArray(value.getRelations()));
        dest.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        dest.writeParcelable(new VideoInfoWrapper(value.getVideoInfo()), flags);
        dest.writeParcelable(new AudioInfoWrapper(value.getAudioInfo()), flags);
        // Texts are written last and readParcel reads them last, so any field added later needs
        // its write and read placed at matching positions.
        dest.writeParcelable(new TextsWrapper(value.getTexts()), flags);
    }

    @Override
    protected Image readParcel(Parcel in)
    {
        final String id = in.readString();
        final String localId = in.readString();
        final String title = in.readString();
        // Reads mirror writeParcel one for one, because a Parcel carries no field names and only
        // position tells one string or wrapper from the next.
        final Set<ImageSnippet.Relation> relations = ParcelableUtils.setFromIntArray(in.createIntArray(), ImageSnippet.Relation.class);
        final ApiLocationWrapper point = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
        final MetaWrapper meta = in.readParcelable(MetaWrapper.class.getClassLoader());
        final VideoInfoWrapper videoInfo = in.readParcelable(VideoInfoWrapper.class.getClassLoader());
        final AudioInfoWrapper audioInfo = in.readParcelable(AudioInfoWrapper.class.getClassLoader());
        final TextsWrapper texts = in.readParcelable(TextsWrapper.class.getClassLoader());

        // Each nested wrapper is unwrapped with value() before being handed to the builder, and
        // localId goes back through the generic set call under its original key.
        return Image.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .relations(relations)
                .point(point.value())
                .meta(meta.value())
                .videoInfo(videoInfo.value())
                .audioInfo(audioInfo.value())
                .texts(texts.value())
                .build();
    }

    /**
     * Android finds this public static field by name; createFromParcel calls the private Parcel
     * constructor and newArray sizes typed arrays.
     */
    public static final Creator<ImageWrapper> CREATOR = new Creator<ImageWrapper>()
    {
        @Override
        public ImageWrapper createFromParcel(Parcel in)
        {
            return new ImageWrapper(in);
        }

        @Override
        public ImageWrapper[] newArray(int size)
        {
            return new ImageWrapper[size];
        }
    };
}
