/*
 * Flattens a Document into a Parcel and back. It writes id, localId, title, url, the location and
 * meta in the same sequence as the snippet wrapper, then appends the texts through TextsWrapper.
 * readParcel consumes each value in the exact order writeParcel produced it, because a Parcel
 * holds values by position and not by name.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * A wrapper to make {@link Document} parcelable.
 */
public class DocumentWrapper extends BaseParcelableWrapper<Document> {

    public static final Parcelable.Creator<DocumentWrapper> CREATOR = new Parcelable.Creator<DocumentWrapper>() {
        @Override
        public DocumentWrapper createFromParcel(Parcel parcel) {
            return new DocumentWrapper(parcel);
        }

        @Override
        public DocumentWrapper[] newArray(int size) {
            return new DocumentWrapper[size];
        }
    };

    public DocumentWrapper(Document object) {
        super(object);
    }

    private DocumentWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(Document object, Parcel parcel, int flags) {
        // The generic get results are cast to String, so a non-String value under "id" or
        // "localId" throws ClassCastException while writing.
        parcel.writeString((String) object.get("id"));
        parcel.writeString((String) object.get("localId"));
        parcel.writeString(object.getTitle());
        parcel.writeString(object.getUrl());
        parcel.writeParcelable(new ApiLocationWrapper(object.getPoint()), flags);
        parcel.writeParcelable(new MetaWrapper(object.getMeta()), flags);
        // Texts are written last and so must be read last; a new field has to be added at the same
        // position in both writeParcel and readParcel.
        parcel.writeParcelable(new TextsWrapper(object.getTexts()), flags);
    }

    @Override
    protected Document readParcel(Parcel parcel) {
        String id = parcel.readString();
        String localId = parcel.readString();
        String title = parcel.readString();
        String url = parcel.readString();
        // Passing the wrapper's class loader lets the Parcel resolve the matching CREATOR for each
        // nested wrapper.
        ApiLocationWrapper apiLocationWrapper = parcel.readParcelable(ApiLocationWrapper.class.getClassLoader());
        MetaWrapper metaWrapper = parcel.readParcelable(MetaWrapper.class.getClassLoader());
        TextsWrapper textsWrapper = parcel.readParcelable(TextsWrapper.class.getClassLoader());

        // Builder call order is free, so texts can be set after url even though the reads are
        // strictly positional.
        return Document.builder()
            .id(id)
            .point(apiLocationWrapper.value())
            .set("localId", localId)
            .title(title)
            .meta(metaWrapper.value())
            .url(url)
            .texts(textsWrapper.value())
            .build();
    }
}
