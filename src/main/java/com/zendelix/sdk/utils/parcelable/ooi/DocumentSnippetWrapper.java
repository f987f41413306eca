/*
 * Flattens a DocumentSnippet into an Android Parcel and rebuilds it: id, localId, title and url go
 * in as strings, then the location and meta go in through their own wrapper classes. writeParcel
 * and readParcel must keep the same field order, because a Parcel is read back by position and
 * carries no field names.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.DocumentSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * A wrapper to make {@link DocumentSnippet} parcelable.
 */
public class DocumentSnippetWrapper extends BaseParcelableWrapper<DocumentSnippet> {

    /**
     * Android calls this creator to rebuild a wrapper, which passes the Parcel to the private
     * constructor; newArray only allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<DocumentSnippetWrapper> CREATOR = new Parcelable.Creator<DocumentSnippetWrapper>() {
        @Override
        public DocumentSnippetWrapper createFromParcel(Parcel in) {
            return new DocumentSnippetWrapper(in);
        }

        @Override
        public DocumentSnippetWrapper[] newArray(int size) {
            return new DocumentSnippetWrapper[size];
        }
    };

    public DocumentSnippetWrapper(DocumentSnippet object) {
        super(object);
    }

    private DocumentSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(DocumentSnippet object, Parcel parcel, int flags) {
        // id and localId come from the generic get lookup and are cast to String, so a value of
        // another type stored under either key throws ClassCastException here.
        parcel.writeString((String) object.get("id"));
        parcel.writeString((String) object.get("localId"));
        parcel.writeString(object.getTitle());
        parcel.writeString(object.getUrl());
        parcel.writeParcelable(new ApiLocationWrapper(object.getPoint()), flags);
        parcel.writeParcelable(new MetaWrapper(object.getMeta()), flags);
    }

    @Override
    protected DocumentSnippet readParcel(Parcel parcel) {
        String id = parcel.readString();
        String localId = parcel.readString();
        String title = parcel.readString();
        String url = parcel.readString();
        // Each nested wrapper is read with its own class's loader so that its CREATOR can be
        // found; value() then unwraps the inner object for the builder.
        ApiLocationWrapper apiLocationWrapper = parcel.readParcelable(ApiLocationWrapper.class.getClassLoader());
        MetaWrapper metaWrapper = parcel.readParcelable(MetaWrapper.class.getClassLoader());

        // The builder calls may come in any order; only the Parcel reads above have to follow the
        // write order.
        return DocumentSnippet.builder()
            .id(id)
            .point(apiLocationWrapper.value())
            .set("localId", localId)
            .title(title)
            .meta(metaWrapper.value())
            .url(url)
            .build();
    }
}
