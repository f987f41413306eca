/*
 * Parcels a SocialGroupsRepositoryQuery using only the data that BaseRepositoryQueryWrapper writes
 * for every repository query. writeParcel delegates to writeBaseData and readParcel to
 * fillWithBaseData on a fresh builder, so this wrapper's layout is exactly the base layout.
 * RepositoryQueryWrapper nests it under the SOCIAL_GROUPS tag, and CREATOR rebuilds it when
 * reading.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;

import com.zendelix.sdk.api.sync.query.SocialGroupsRepositoryQuery;

class SocialGroupsRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<SocialGroupsRepositoryQuery> {

    SocialGroupsRepositoryQueryWrapper(SocialGroupsRepositoryQuery wrappedObject) {
        super(wrappedObject);
    }

    @Override
    protected void writeParcel(SocialGroupsRepositoryQuery value, Parcel dest, int flags) {
        writeBaseData(value, dest, flags);
    }

    @Override
    protected SocialGroupsRepositoryQuery readParcel(Parcel src) {
        // A new builder per read keeps each decoded query independent of earlier ones.
        SocialGroupsRepositoryQuery.Builder builder = SocialGroupsRepositoryQuery.builder();
        fillWithBaseData(src, builder);
        return builder.build();
    }

    public static final Creator<SocialGroupsRepositoryQueryWrapper> CREATOR = new Creator<SocialGroupsRepositoryQueryWrapper>() {
        @Override
        public SocialGroupsRepositoryQueryWrapper createFromParcel(Parcel src) {
            return new SocialGroupsRepositoryQueryWrapper(src);
        }

        @Override
        public SocialGroupsRepositoryQueryWrapper[] newArray(int size) {
            return new SocialGroupsRepositoryQueryWrapper[size];
        }
    };

    private SocialGroupsRepositoryQueryWrapper(Parcel src) {
        super(src);
    }

}
