/*
 * Parcels a single I18nValue as two strings, its value and then its language tag. The reads are in
 * the same order, and both strings are rebuilt through I18nValue.builder().
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.I18nValue;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class I18nValueWrapper extends BaseParcelableWrapper<I18nValue> {


    I18nValueWrapper(I18nValue value) {
        super(value);
    }

    private I18nValueWrapper(Parcel source) {
        super(source);
    }

    @Override
    protected void writeParcel(I18nValue value, Parcel dest, int flags) {
        // The value is written before the lang. Reversing either method alone would swap the text
        // and the language on the read side.
        dest.writeString(value.getValue());
        dest.writeString(value.getLang());
    }

    @Override
    protected I18nValue readParcel(Parcel source) {
        String value = source.readString();
        String lang = source.readString();

        // Null strings survive, because writeString and readString round-trip null.
        return I18nValue.builder()
            .value(value)
            .lang(lang)
            .build();
    }

    public static final Parcelable.Creator<I18nValueWrapper> CREATOR = new Parcelable.Creator<I18nValueWrapper>() {
        @Override
        public I18nValueWrapper createFromParcel(Parcel source) {
            return new I18nValueWrapper(source);
        }

        @Override
        public I18nValueWrapper[] newArray(int size) {
            return new I18nValueWrapper[size];
        }
    };
}
