/*
 * Writes a PriceInfo into a Parcel as an int price, four strings and a flag byte, and rebuilds it
 * through the builder in the same order.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class PriceInfoWrapper extends BaseParcelableWrapper<PriceInfo> {

    public static final Parcelable.Creator<PriceInfoWrapper> CREATOR = new Parcelable.Creator<PriceInfoWrapper>() {
        @Override
        public PriceInfoWrapper createFromParcel(Parcel in) {
            return new PriceInfoWrapper(in);
        }

        @Override
        public PriceInfoWrapper[] newArray(int size) {
            return new PriceInfoWrapper[size];
        }
    };

    PriceInfoWrapper(PriceInfo object) {
        super(object);
    }

    private PriceInfoWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(PriceInfo object, Parcel out, int flags) {
        // A null price is encoded as -1 because writeInt can't carry null; readParcel maps -1 back
        // to null, so a price of 250 round-trips as 250 while a stored price of -1 comes back as
        // null.
        out.writeInt(object.getPrice() != null ? object.getPrice() : -1);
        out.writeString(object.getCurrency());
        out.writeString(object.getPriceText());
        out.writeString(object.getPriceId());
        out.writeString(object.getName());
        // The boolean is stored as one byte, 1 for true and 0 for false, and any non-zero byte
        // reads back as true.
        out.writeByte((byte) (object.isUserAccess() ? 1 : 0));
    }

    @Override
    protected PriceInfo readParcel(Parcel in) {
        int priceInt = in.readInt();
        Integer price = priceInt != -1 ? priceInt : null;
        String currency = in.readString();
        String priceText = in.readString();
        String priceId = in.readString();
        String name = in.readString();
        boolean userAccess = in.readByte() != 0;

        return PriceInfo.builder()
                .price(price)
                .currency(currency)
                .priceText(priceText)
                .priceId(priceId)
                .name(name)
                .userAccess(userAccess)
                .build();
    }
}
