/*
 * Parcels a related region as id, local id, type ordinal and title, and reads the four back in
 * that order to rebuild it through the builder. The type may be absent, so it is encoded with a
 * sentinel instead of a plain ordinal.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class RelatedRegionWrapper extends BaseParcelableWrapper<RelatedRegion> {

    RelatedRegionWrapper(RelatedRegion relatedRegion) {
        super(relatedRegion);
    }

    @Override
    protected void writeParcel(RelatedRegion relatedRegion, Parcel partialDest, int flags) {
        final String id = relatedRegion.get("id");
        final String localId = relatedRegion.get("localId");

        partialDest.writeString(id);
        partialDest.writeString(localId);
        // -1 marks a missing type
        partialDest.writeInt(relatedRegion.getType() != null ? relatedRegion.getType().ordinal() : -1);
        partialDest.writeString(relatedRegion.getTitle());
    }

    @Override
    protected RelatedRegion readParcel(Parcel parcel) {
        final String id = parcel.readString();
        final String localId = parcel.readString();
        final int typeOrdinal = parcel.readInt();
        // Only an ordinal within the current range of RelatedRegion.Type maps to a constant. Both
        // the -1 written for a null type and a value such as 5 when fewer constants exist come
        // back as null, so a region with no type round-trips as no type.
        final RelatedRegion.Type type = typeOrdinal >= 0 && typeOrdinal < RelatedRegion.Type.values().length
            ? RelatedRegion.Type.values()[typeOrdinal]
            : null;
        final String title = parcel.readString();

        return RelatedRegion.builder()
            .id(id)
            .set("localId", localId)
            .type(type)
            .title(title)
            .build();
    }

    public static final Parcelable.Creator<RelatedRegionWrapper> CREATOR = new Parcelable.Creator<RelatedRegionWrapper>() {

        @Override
        public RelatedRegionWrapper createFromParcel(Parcel source) {
            return new RelatedRegionWrapper(source);
        }

        @Override
        public RelatedRegionWrapper[] newArray(int size) {
            return new RelatedRegionWrapper[size];
        }
    };

    private RelatedRegionWrapper(Parcel parcel) {
        super(parcel);
    }
}
