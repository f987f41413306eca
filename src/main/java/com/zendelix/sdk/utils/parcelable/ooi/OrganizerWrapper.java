/*
 * Sends an Organizer through a Parcel as two strings, its optional id and its name, and rebuilds
 * it with the builder in the same order.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Organizer;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class OrganizerWrapper extends BaseParcelableWrapper<Organizer> {

    public static final Parcelable.Creator<OrganizerWrapper> CREATOR = new Parcelable.Creator<OrganizerWrapper>() {
        @Override
        public OrganizerWrapper createFromParcel(Parcel in) {
            return new OrganizerWrapper(in);
        }

        @Override
        public OrganizerWrapper[] newArray(int size) {
            return new OrganizerWrapper[size];
        }
    };

    OrganizerWrapper(Organizer object) {
        super(object);
    }

    private OrganizerWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(Organizer object, Parcel out, int flags) {
        // The optional id fills the first slot and is restored through the builder's id setter, so
        // a missing id is written as null and read back as null.
        out.writeString(object.getOptionalId());
        out.writeString(object.getName());
    }

    @Override
    protected Organizer readParcel(Parcel in) {
        String id = in.readString();
        String name = in.readString();

        return Organizer.builder()
                .id(id)
                .name(name)
                .build();
    }
}
