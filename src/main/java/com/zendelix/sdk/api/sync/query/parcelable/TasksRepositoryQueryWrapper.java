/*
 * Parcels a TasksRepositoryQuery as the shared base query data only, writing it through
 * writeBaseData and restoring it by feeding fillWithBaseData into a new builder.
 * RepositoryQueryWrapper nests it under the TASKS tag, and its CREATOR turns the parcel back into
 * a wrapper.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;

import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery;

class TasksRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<TasksRepositoryQuery> {

    TasksRepositoryQueryWrapper(TasksRepositoryQuery wrappedObject) {
        super(wrappedObject);
    }

    @Override
    protected void writeParcel(TasksRepositoryQuery value, Parcel dest, int flags) {
        writeBaseData(value, dest, flags);
    }

    @Override
    protected TasksRepositoryQuery readParcel(Parcel src) {
        TasksRepositoryQuery.Builder builder = TasksRepositoryQuery.builder();
        fillWithBaseData(src, builder);
        return builder.build();
    }

    public static final Creator<TasksRepositoryQueryWrapper> CREATOR = new Creator<TasksRepositoryQueryWrapper>() {
        @Override
        public TasksRepositoryQueryWrapper createFromParcel(Parcel src) {
            return new TasksRepositoryQueryWrapper(src);
        }

        @Override
        public TasksRepositoryQueryWrapper[] newArray(int size) {
            return new TasksRepositoryQueryWrapper[size];
        }
    };

    /**
     * Reached only from CREATOR, which hands it the parcel positioned at the data writeParcel
     * produced.
     */
    private TasksRepositoryQueryWrapper(Parcel src) {
        super(src);
    }

}
