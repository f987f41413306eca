/*
 * Parcels a TracksRepositoryQuery using only the shared query data, written through writeBaseData
 * and read back by filling a new builder with fillWithBaseData. RepositoryQueryWrapper nests this
 * wrapper under the TRACKS tag, and CREATOR rebuilds it on reading.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;

import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery;

class TracksRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<TracksRepositoryQuery> {

    TracksRepositoryQueryWrapper(TracksRepositoryQuery wrappedObject) {
        super(wrappedObject);
    }

    @Override
    protected void writeParcel(TracksRepositoryQuery value, Parcel dest, int flags) {
        // Tracks queries add no fields of their own here, so the written data ends where
        // writeBaseData ends, and readParcel must read exactly that.
        writeBaseData(value, dest, flags);
    }

    @Override
    protected TracksRepositoryQuery readParcel(Parcel src) {
        TracksRepositoryQuery.Builder builder = TracksRepositoryQuery.builder();
        fillWithBaseData(src, builder);
        return builder.build();
    }

    public static final Creator<TracksRepositoryQueryWrapper> CREATOR = new Creator<TracksRepositoryQueryWrapper>() {
        @Override
        public TracksRepositoryQueryWrapper createFromParcel(Parcel src) {
            return new TracksRepositoryQueryWrapper(src);
        }

        @Override
        public TracksRepositoryQueryWrapper[] newArray(int size) {
            return new TracksRepositoryQueryWrapper[size];
        }
    };

    private TracksRepositoryQueryWrapper(Parcel src) {
        super(src);
    }

}
