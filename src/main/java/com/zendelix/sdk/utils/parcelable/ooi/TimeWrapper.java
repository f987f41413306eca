/*
 * Carries a Time through an Android Parcel as its from and to strings, which are written and read
 * back in that order and rebuilt with the Time builder.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Time;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class TimeWrapper extends BaseParcelableWrapper<Time> {

    public static final Parcelable.Creator<TimeWrapper> CREATOR = new Parcelable.Creator<TimeWrapper>() {
        @Override
        public TimeWrapper createFromParcel(Parcel in) {
            return new TimeWrapper(in);
        }

        @Override
        public TimeWrapper[] newArray(int size) {
            return new TimeWrapper[size];
        }
    };

    TimeWrapper(Time value) {
        super(value);
    }

    private TimeWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(Time value, Parcel dest, int flags) {
        dest.writeString(value.getFrom());
        dest.writeString(value.getTo());
    }

    @Override
    protected Time readParcel(Parcel in) {
        String from = in.readString();
        String to = in.readString();

        return Time.builder()
                .from(from)
                .to(to)
                .build();
    }
}
