/*
 * Writes the three string fields of a Valid (createdAt, validFrom and validTo) into an Android
 * Parcel and reads them back in the same order to rebuild it with Valid.builder(); the CREATOR and
 * the private Parcel constructor serve the read side.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Valid;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class ValidWrapper extends BaseParcelableWrapper<Valid> {

    public static final Parcelable.Creator<ValidWrapper> CREATOR = new Parcelable.Creator<ValidWrapper>() {
        @Override
        public ValidWrapper createFromParcel(Parcel parcel) {
            return new ValidWrapper(parcel);
        }

        @Override
        public ValidWrapper[] newArray(int size) {
            return new ValidWrapper[size];
        }
    };

    ValidWrapper(Valid valid) {
        super(valid);
    }

    private ValidWrapper(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected void writeParcel(Valid value, Parcel dest, int flags) {
        dest.writeString(value.getCreatedAt());
        dest.writeString(value.getValidFrom());
        dest.writeString(value.getValidTo());
    }

    @Override
    protected Valid readParcel(Parcel source) {
        // The three strings carry no labels in the parcel, so swapping two reads here would
        // silently exchange values, for instance validFrom and validTo.
        String createdAt = source.readString();
        String validFrom = source.readString();
        String validTo = source.readString();
        return Valid.builder()
                .createdAt(createdAt)
                .validFrom(validFrom)
                .validTo(validTo)
                .build();
    }
}
