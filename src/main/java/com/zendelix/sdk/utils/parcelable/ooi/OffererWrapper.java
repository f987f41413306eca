/*
 * Carries an Offerer through an Android Parcel as three strings: id, localId and name. writeParcel
 * writes them and readParcel reads them back in the same order into Offerer.builder();
 * OfferSnippetWrapper nests this wrapper to carry an offer's offerer.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Offerer;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * A parcelable wrapper for {@link Offerer}.
 */
class OffererWrapper extends BaseParcelableWrapper<Offerer> {

    OffererWrapper(Offerer object) {
        super(object);
    }

    private OffererWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(Offerer object, Parcel dest, int flags) {
        // id and localId come from the generic key lookup and are cast to String; if either is
        // null, writeString stores that and readString gives null back.
        String id = (String) object.get("id");
        String localId = (String) object.get("localId");

        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(object.getName());
    }

    @Override
    protected Offerer readParcel(Parcel in) {
        String id = in.readString();
        String localId = in.readString();
        String name = in.readString();

        // localId goes back in under the same key it was read from, which keeps this method
        // symmetric with writeParcel.
        return Offerer.builder()
            .id(id)
            .set("localId", localId)
            .name(name)
            .build();
    }

    public static final Parcelable.Creator<OffererWrapper> CREATOR = new Parcelable.Creator<OffererWrapper>() {
        public OffererWrapper createFromParcel(Parcel in) {
            return new OffererWrapper(in);
        }

        public OffererWrapper[] newArray(int size) {
            return new OffererWrapper[size];
        }
    };
}
