/*
 * Writes a Timestamp's four date strings (created, last modified, first published, changed by
 * client) to an Android Parcel and rebuilds the Timestamp from them. writeParcel and readParcel
 * form a pair whose field order must stay identical.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class TimestampWrapper extends BaseParcelableWrapper<Timestamp> {

    public static final Parcelable.Creator<TimestampWrapper> CREATOR = new Parcelable.Creator<TimestampWrapper>() {
        @Override
        public TimestampWrapper createFromParcel(Parcel in) {
            return new TimestampWrapper(in);
        }

        @Override
        public TimestampWrapper[] newArray(int size) {
            return new TimestampWrapper[size];
        }
    };

    TimestampWrapper(Timestamp value) {
        super(value);
    }

    private TimestampWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(Timestamp value, Parcel dest, int flags) {
        dest.writeString(value.getCreatedAt());
        dest.writeString(value.getLastModifiedAt());
        dest.writeString(value.getFirstPublishedAt());
        dest.writeString(value.getChangedByClientAt());
    }

    @Override
    protected Timestamp readParcel(Parcel in) {
        String createdAt = in.readString();
        String lastModifiedAt = in.readString();
        String firstPublishedAt = in.readString();
        String changedByClientAt = in.readString();

        return Timestamp.builder()
                .createdAt(createdAt)
                .lastModifiedAt(lastModifiedAt)
                .firstPublishedAt(firstPublishedAt)
                .changedByClientAt(changedByClientAt)
                .build();
    }
}
