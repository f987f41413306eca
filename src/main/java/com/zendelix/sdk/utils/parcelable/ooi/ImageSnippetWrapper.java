/*
 * Converts an ImageSnippet to and from an Android Parcel so it can be passed between components.
 * writeParcel flattens the id, local id, title, relation set and four nested values, wrapping each
 * nested value in its own wrapper. readParcel reads the same fields back in the identical order
 * and rebuilds the snippet through its builder. The private Parcel constructor is reached through
 * CREATOR when Android unparcels a wrapper.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

/**
 * {@link Parcelable} wrapper for {@link ImageSnippet} objects.
 *
 * @see ImageSnippet
 */
public class ImageSnippetWrapper extends BaseParcelableWrapper<ImageSnippet>
{
    public ImageSnippetWrapper(ImageSnippet value)
    {
        super(value);
    }

    private ImageSnippetWrapper(Parcel in)
    {
        super(in);
    }

    @Override
    protected void writeParcel(ImageSnippet value, Parcel dest, int flags)
    {
        // Both ids are fetched by key through the generic get accessor and cast to String, so each
        // key must hold a String or null.
        final String id = (String) value.get("id");
        final String localId = (String) value.get("localId");

        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(value.getTitle());
        // The relation set travels as an int array produced by ParcelableUtils; readParcel turns
        // it back into a set with setFromIntArray and the Relation class.
        dest.writeIntArray(ParcelableUtils.asIntArray(value.getRelations()));
        dest.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        dest.writeParcelable(new VideoInfoWrapper(value.getVideoInfo()), flags);
        dest.writeParcelable(new AudioInfoWrapper(value.getAudioInfo()), flags);
    }

    @Override
    protected ImageSnippet readParcel(Parcel in)
    {
        final String id = in.readString();
        final String localId = in.readString();
        final String title = in.readString();
        // Parcel reads are positional, so every read here must match the write order above;
        // swapping two lines would feed one field's bytes into another.
        final Set<ImageSnippet.Relation> relations = ParcelableUtils.setFromIntArray(in.createIntArray(), ImageSnippet.Relation.class);
        final ApiLocationWrapper point = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
        final MetaWrapper meta = in.readParcelable(MetaWrapper.class.getClassLoader());
        final VideoInfoWrapper videoInfo = in.readParcelable(VideoInfoWrapper.class.getClassLoader());
        final AudioInfoWrapper audioInfo = in.readParcelable(AudioInfoWrapper.class.getClassLoader());

        // The id goes back through its own builder method, while localId is stored through the
        // generic set call under the same "localId" key writeParcel read it from.
        return ImageSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .relations(relations)
                .point(point.value())
                .meta(meta.value())
                .videoInfo(videoInfo.value())
                .audioInfo(audioInfo.value())
                .build();
    }

    /**
     * Android looks up this public static field by name to recreate wrappers; createFromParcel
     * delegates to the private Parcel constructor, and newArray backs typed-array reads.
     */
    public static final Creator<ImageSnippetWrapper> CREATOR = new Creator<ImageSnippetWrapper>()
    {
        @Override
        public ImageSnippetWrapper createFromParcel(Parcel in)
        {
            return new ImageSnippetWrapper(in);
        }

        @Override
        public ImageSnippetWrapper[] newArray(int size)
        {
            return new ImageSnippetWrapper[size];
        }
    };
}
