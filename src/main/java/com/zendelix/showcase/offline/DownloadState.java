/*
 * Immutable snapshot of one download: its identity, status, size estimate, display texts and
 * percent. Instances are made with Builder, changed by copying through toBuilder, and sent between
 * components as a Parcelable. For that, writeToParcel and the Parcel constructor must handle the
 * fields in the same order and with the same types.
 */
package com.zendelix.showcase.offline;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.showcase.offline.OfflineMapDownloadTask.DownloadType;

/**
 * Parcelable object to pass state through intents. Implemented with a {@link Builder}.
 */
public class DownloadState implements Parcelable {

    private final String id;

    private final DownloadType status;

    private final String name;

    /**
     * -1 stands for an unknown size; Builder starts with it, and DownloadStateTracker treats -1 as
     * no new value.
     */
    private final long estimatedSize;

    private final String title;

    private final String detail;

    private final String message;

    /**
     * A negative value means progress is unknown; the dialog then shows an indeterminate bar.
     */
    private final int percent;

    private DownloadState(Builder builder) {
        id = builder.id;
        status = builder.status;
        name = builder.name;
        estimatedSize = builder.estimatedSize;
        title = builder.title;
        detail = builder.detail;
        message = builder.message;
        percent = builder.percent;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a field added to only one
     * side shifts every later read. The status comes back from its ordinal, so both ends must use
     * the same order of DownloadType constants.
     */
    protected DownloadState(Parcel in) {
        id = in.readString();
        status = DownloadType.values()[in.readInt()];
        name = in.readString();
        estimatedSize = in.readLong();
        title = in.readString();
        detail = in.readString();
        message = in.readString();
        percent = in.readInt();
    }

    public static final Creator<DownloadState> CREATOR = new Creator<DownloadState>() {
        @Override
        public DownloadState createFromParcel(Parcel in) {
            return new DownloadState(in);
        }

        @Override
        public DownloadState[] newArray(int size) {
            return new DownloadState[size];
        }
    };

    public String getId() {
        return id;
    }

    public DownloadType getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public long getEstimatedSize() {
        return estimatedSize;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public String getMessage() {
        return message;
    }

    public int getPercent() {
        return percent;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // The status must be set before parcelling, since a null status throws a
        // NullPointerException at ordinal().
        dest.writeInt(status.ordinal());
        dest.writeString(name);
        dest.writeLong(estimatedSize);
        dest.writeString(title);
        dest.writeString(detail);
        dest.writeString(message);
        dest.writeInt(percent);
    }

    public static final class Builder {

        private String id;

        private DownloadType status;

        private String name;

        private long estimatedSize;

        private String title;

        private String detail;

        private String message;

        private int percent;

        /**
         * A fresh builder starts with estimatedSize -1, percent 0, and null strings and status.
         */
        public Builder() {
            estimatedSize = -1L;
        }

        /**
         * Copies every field so that toBuilder callers change only the values they set and keep
         * all the others.
         */
        public Builder(DownloadState copy) {
            id = copy.id;
            status = copy.status;
            name = copy.name;
            estimatedSize = copy.estimatedSize;
            title = copy.title;
            detail = copy.detail;
            message = copy.message;
            percent = copy.percent;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setStatus(DownloadType status) {
            this.status = status;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setEstimatedSize(long estimatedSize) {
            this.estimatedSize = estimatedSize;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDetail(String detail) {
            this.detail = detail;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPercent(int percent) {
            this.percent = percent;
            return this;
        }

        /**
         * Each call returns a new instance, so one builder can produce several states that do not
         * share later changes.
         */
        public DownloadState build() {
            return new DownloadState(this);
        }

    }

}
