/*
 * Writes a registration info's labels and then its ticket URL into a Parcel, and reads them back
 * in that order to rebuild it with the builder. CREATOR recreates the wrapper from a parcel
 * through the private constructor.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.RegistrationInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

class RegistrationInfoWrapper extends BaseParcelableWrapper<RegistrationInfo> {

    RegistrationInfoWrapper(RegistrationInfo registrationInfo) {
        super(registrationInfo);
    }

    @Override
    protected void writeParcel(RegistrationInfo registrationInfo, Parcel partialDest, int flags) {
        // ParcelableUtils turns the label set into an int array here, and setFromIntArray, given
        // Label.class, turns it back on read. The two helpers must stay exact inverses.
        partialDest.writeIntArray(ParcelableUtils.asIntArray(registrationInfo.getLabels()));
        partialDest.writeString(registrationInfo.getTicketUrl());
    }

    @Override
    protected RegistrationInfo readParcel(Parcel parcel) {
        // createIntArray reads the length that writeIntArray stored before the elements, so the
        // labels must stay the first item in the parcel.
        final Set<Label> labels = ParcelableUtils.setFromIntArray(parcel.createIntArray(), Label.class);
        final String ticketUrl = parcel.readString();

        return RegistrationInfo.builder()
            .labels(labels)
            .ticketUrl(ticketUrl)
            .build();
    }

    public static final Parcelable.Creator<RegistrationInfoWrapper> CREATOR = new Parcelable.Creator<RegistrationInfoWrapper>() {

        @Override
        public RegistrationInfoWrapper createFromParcel(Parcel source) {
            return new RegistrationInfoWrapper(source);
        }

        @Override
        public RegistrationInfoWrapper[] newArray(int size) {
            return new RegistrationInfoWrapper[size];
        }
    };

    private RegistrationInfoWrapper(Parcel parcel) {
        super(parcel);
    }
}
