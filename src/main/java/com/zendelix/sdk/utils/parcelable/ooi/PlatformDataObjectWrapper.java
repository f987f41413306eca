/*
 * Persists a PlatformDataObject through a Parcel as three strings, id, localId and title, and
 * rebuilds it with the builder; no other field of the object crosses the parcel, so anything else
 * it held is absent after reading.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class PlatformDataObjectWrapper extends BaseParcelableWrapper<PlatformDataObject> {

    public static final Parcelable.Creator<PlatformDataObjectWrapper> CREATOR = new Parcelable.Creator<PlatformDataObjectWrapper>() {
        @Override
        public PlatformDataObjectWrapper createFromParcel(Parcel in) {
            return new PlatformDataObjectWrapper(in);
        }

        @Override
        public PlatformDataObjectWrapper[] newArray(int size) {
            return new PlatformDataObjectWrapper[size];
        }
    };

    public PlatformDataObjectWrapper(PlatformDataObject object) {
        super(object);
    }

    private PlatformDataObjectWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(PlatformDataObject object, Parcel out, int flags) {
        // Both ids come from the object's keyed get() and are cast to String; localId is restored
        // through the builder's generic set under the same "localId" key it was read from.
        String id = (String) object.get("id");
        String localId = (String) object.get("localId");
        out.writeString(id);
        out.writeString(localId);
        out.writeString(object.getTitle());
    }

    @Override
    protected PlatformDataObject readParcel(Parcel in) {
        // Read order matches the write order: id, then localId, then title.
        String id = in.readString();
        String localId = in.readString();
        String title = in.readString();

        return PlatformDataObject.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .build();
    }
}
