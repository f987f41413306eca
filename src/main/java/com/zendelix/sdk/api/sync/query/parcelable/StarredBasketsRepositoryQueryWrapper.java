/*
 * Moves a StarredBasketsRepositoryQuery through a Parcel with nothing beyond the common query data
 * handled by BaseRepositoryQueryWrapper. Writing calls writeBaseData; reading fills a fresh
 * builder through fillWithBaseData and builds the query, so both directions depend on the base
 * class keeping its write and read order matched. RepositoryQueryWrapper nests this wrapper under
 * the STARRED_BASKETS tag.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;

import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery;

class StarredBasketsRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<StarredBasketsRepositoryQuery> {

    StarredBasketsRepositoryQueryWrapper(StarredBasketsRepositoryQuery wrappedObject) {
        super(wrappedObject);
    }

    @Override
    protected void writeParcel(StarredBasketsRepositoryQuery value, Parcel dest, int flags) {
        writeBaseData(value, dest, flags);
    }

    @Override
    protected StarredBasketsRepositoryQuery readParcel(Parcel src) {
        // Fields that fillWithBaseData does not set keep whatever value the builder starts with.
        StarredBasketsRepositoryQuery.Builder builder = StarredBasketsRepositoryQuery.builder();
        fillWithBaseData(src, builder);
        return builder.build();
    }

    public static final Creator<StarredBasketsRepositoryQueryWrapper> CREATOR = new Creator<StarredBasketsRepositoryQueryWrapper>() {
        @Override
        public StarredBasketsRepositoryQueryWrapper createFromParcel(Parcel src) {
            return new StarredBasketsRepositoryQueryWrapper(src);
        }

        @Override
        public StarredBasketsRepositoryQueryWrapper[] newArray(int size) {
            return new StarredBasketsRepositoryQueryWrapper[size];
        }
    };

    private StarredBasketsRepositoryQueryWrapper(Parcel src) {
        super(src);
    }

}
