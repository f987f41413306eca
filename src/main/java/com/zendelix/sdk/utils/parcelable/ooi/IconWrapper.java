/*
 * Parcels an Icon as two strings, url then color, and rebuilds it through Icon.builder() by
 * reading them in the same order.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.category.Icon;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class IconWrapper extends BaseParcelableWrapper<Icon> {

    IconWrapper(Icon value) {
        super(value);
    }

    private IconWrapper(Parcel source) {
        super(source);
    }

    @Override
    protected void writeParcel(Icon value, Parcel dest, int flags) {
        // Null url or color values are written as null strings and read back as null.
        dest.writeString(value.getUrl());
        dest.writeString(value.getColor());
    }

    @Override
    protected Icon readParcel(Parcel source) {
        String url = source.readString();
        String color = source.readString();

        return Icon.builder()
            .url(url)
            .color(color)
            .build();
    }

    /**
     * Returning 0 declares that the parcel contains no file descriptors, which fits these two
     * plain strings.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<IconWrapper> CREATOR = new Parcelable.Creator<IconWrapper>() {
        @Override
        public IconWrapper createFromParcel(Parcel source) {
            return new IconWrapper(source);
        }

        @Override
        public IconWrapper[] newArray(int size) {
            return new IconWrapper[size];
        }
    };
}
