/*
 * Parcels an I18n by writing its title list as a typed array of I18nValueWrapper. readParcel reads
 * that array back, turns it into a list and builds a new I18n from it, keeping the entry order.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.I18nValue;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class I18nWrapper extends BaseParcelableWrapper<I18n> {


    I18nWrapper(I18n value) {
        super(value);
    }

    private I18nWrapper(Parcel source) {
        super(source);
    }

    @Override
    protected void writeParcel(I18n value, Parcel dest, int flags) {
        // getTitle() must not be null, because size() is called on it. Each entry is wrapped
        // individually, so two titles become a two-element array with its length stored first.
        I18nValueWrapper[] titleArray = new I18nValueWrapper[value.getTitle().size()];
        for (int i = 0; i < titleArray.length; i++) {
            titleArray[i] = new I18nValueWrapper(value.getTitle().get(i));
        }
        dest.writeTypedArray(titleArray, flags);
    }

    @Override
    protected I18n readParcel(Parcel source) {
        // The array's CREATOR rebuilds each entry, and ParcelableUtils.asList turns the array into
        // the list the builder expects.
        List<I18nValue> title = ParcelableUtils.asList(source.createTypedArray(I18nValueWrapper.CREATOR));
        return I18n.builder()
            .title(title)
            .build();
    }

    public static final Parcelable.Creator<I18nWrapper> CREATOR = new Parcelable.Creator<I18nWrapper>() {
        @Override
        public I18nWrapper createFromParcel(Parcel source) {
            return new I18nWrapper(source);
        }

        @Override
        public I18nWrapper[] newArray(int size) {
            return new I18nWrapper[size];
        }
    };

}
