/*
 * Writes an IdObject's id and localId strings to a Parcel and reads them back in the same order.
 * It rebuilds the object with the builder's id() for the first string and the generic set for
 * localId. It is public and has a protected Parcel constructor, unlike the package-private
 * wrappers here.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Wrapper class for {@link Parcelable} serialization of {@link IdObject} instances.
 */
public class IdObjectWrapper extends BaseParcelableWrapper<IdObject> {

    public IdObjectWrapper(IdObject value) {
        super(value);
    }

    protected IdObjectWrapper(Parcel source) {
        super(source);
    }

    @Override
    protected void writeParcel(IdObject value, Parcel dest, int flags) {
        // Both ids are fetched by key and cast to String. Any other stored type under either key
        // throws ClassCastException.
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");

        dest.writeString(id);
        dest.writeString(localId);
    }

    @Override
    protected IdObject readParcel(Parcel source) {
        String id = source.readString();
        String localId = source.readString();

        // The localId travels through the generic set, matching the generic get used when it was
        // written.
        return IdObject.builder()
            .id(id)
            .set("localId", localId)
            .build();
    }

    public static final Parcelable.Creator<IdObjectWrapper> CREATOR = new Parcelable.Creator<IdObjectWrapper>() {
        @Override
        public IdObjectWrapper createFromParcel(Parcel source) {
            return new IdObjectWrapper(source);
        }

        @Override
        public IdObjectWrapper[] newArray(int size) {
            return new IdObjectWrapper[size];
        }
    };

}
