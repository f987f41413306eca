/*
 * Stores a related object's id, local id, title and type into a Parcel, and reads the four back in
 * the same order to rebuild it. The type travels as its enum ordinal. Unlike the other wrappers in
 * this package, this class and its value constructor are public, so code outside the package can
 * parcel related objects.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class RelatedOoiWrapper extends BaseParcelableWrapper<RelatedOoi> {

    public RelatedOoiWrapper(RelatedOoi relatedOoi) {
        super(relatedOoi);
    }

    @Override
    protected void writeParcel(RelatedOoi relatedOoi, Parcel partialDest, int flags) {
        final String id = relatedOoi.get("id");
        final String localId = relatedOoi.get("localId");

        partialDest.writeString(id);
        partialDest.writeString(localId);
        partialDest.writeString(relatedOoi.getTitle());
        // The ordinal depends on the declaration order of OoiType, so reordering or inserting
        // constants changes which type a stored int decodes to. A type must be set, since
        // ordinal() is called on it directly.
        partialDest.writeInt(relatedOoi.getType().ordinal());
    }

    @Override
    protected RelatedOoi readParcel(Parcel parcel) {
        final String id = parcel.readString();
        final String localId = parcel.readString();
        final String title = parcel.readString();
        // The ordinal is decoded by index into OoiType.values(); for example, a stored 1 becomes
        // the second declared constant.
        final OoiType type = OoiType.values()[parcel.readInt()];

        return RelatedOoi.builder()
            .id(id)
            .set("localId", localId)
            .title(title)
            .type(type)
            .build();
    }

    public static final Parcelable.Creator<RelatedOoiWrapper> CREATOR = new Parcelable.Creator<RelatedOoiWrapper>() {

        @Override
        public RelatedOoiWrapper createFromParcel(Parcel source) {
            return new RelatedOoiWrapper(source);
        }

        @Override
        public RelatedOoiWrapper[] newArray(int size) {
            return new RelatedOoiWrapper[size];
        }
    };

    protected RelatedOoiWrapper(Parcel parcel) {
        super(parcel);
    }
}
