/*
 * Packs a Weekday (its title, open flag, formatted text and list of times) into an Android Parcel
 * and unpacks it in the same order with Weekday.builder(); each Time rides inside a TimeWrapper
 * written as a typed array.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Time;
import com.zendelix.sdk.objects.ooi.Weekday;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class WeekdayWrapper extends BaseParcelableWrapper<Weekday> {

    public static final Parcelable.Creator<WeekdayWrapper> CREATOR = new Parcelable.Creator<WeekdayWrapper>() {
        @Override
        public WeekdayWrapper createFromParcel(Parcel parcel) {
            return new WeekdayWrapper(parcel);
        }

        @Override
        public WeekdayWrapper[] newArray(int size) {
            return new WeekdayWrapper[size];
        }
    };

    WeekdayWrapper(Weekday weekday) {
        super(weekday);
    }

    private WeekdayWrapper(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected void writeParcel(Weekday value, Parcel dest, int flags) {
        dest.writeString(value.getTitle());
        // The open flag travels as one byte, 1 for open and 0 for closed.
        dest.writeByte(value.isOpen() ? (byte) 1 : (byte) 0);
        dest.writeString(value.getFormattedText());
        // getTimes() must not be null because its size sets the array length; two times produce
        // the count 2 followed by two TimeWrapper entries.
        TimeWrapper[] times = new TimeWrapper[value.getTimes().size()];
        for (int i = 0; i < times.length; i++) {
            times[i] = new TimeWrapper(value.getTimes().get(i));
        }
        dest.writeTypedArray(times, flags);
    }

    @Override
    protected Weekday readParcel(Parcel source) {
        String title = source.readString();
        // Any nonzero byte reads as open, so the 1 written above gives true and 0 gives false.
        boolean isOpen = source.readByte() != 0;
        String formattedText = source.readString();
        List<Time> times = ParcelableUtils.asList(source.createTypedArray(TimeWrapper.CREATOR));
        return Weekday.builder()
                .title(title)
                .isOpen(isOpen)
                .formattedText(formattedText)
                .times(times)
                .build();
    }
}
