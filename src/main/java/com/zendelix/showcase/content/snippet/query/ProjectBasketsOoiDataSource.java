/*
 * Loads the baskets of a project through the client's project API from a stored query, either as
 * snippets or as detailed objects. The result is wrapped in a copied pager that starts at the
 * requested index. A count other than -1 is applied by building the query again with that count.
 * The query goes into and out of a Parcel through a wrapper after the base fields, and no
 * broadcast filters are returned.
 */
package com.zendelix.showcase.content.snippet.query;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.parcelable.query.ProjectBasketsQueryWrapper;

public class ProjectBasketsOoiDataSource extends OoiDataSource {

    public static final Parcelable.Creator<ProjectBasketsOoiDataSource> CREATOR = new Parcelable.Creator<ProjectBasketsOoiDataSource>() {
        public ProjectBasketsOoiDataSource createFromParcel(Parcel in) {
            // Skips the type ordinal so that the Parcel constructor starts at the base count
            // field.
            in.readInt();   // DataSourceType, only for fromParcel()

            return new ProjectBasketsOoiDataSource(in);
        }

        public ProjectBasketsOoiDataSource[] newArray(int size) {
            return new ProjectBasketsOoiDataSource[size];
        }
    };

    private final ProjectBasketsQuery query;

    public ProjectBasketsOoiDataSource(ProjectBasketsQuery query) {
        this.query = query;
    }

    protected ProjectBasketsOoiDataSource(Parcel in) {
        super(in);

        // Reads back the wrapper written by writeToParcel and unwraps the query; the cast relies
        // on that same write.
        this.query = ((ProjectBasketsQueryWrapper) in.readParcelable(ProjectBasketsQueryWrapper.class.getClassLoader())).value();
    }

    @Override
    protected void fetchSnippets(@NonNull OAX client,
                                 int startIndex,
                                 int count,
                                 @Nullable CachingOptions cachingOptions,
                                 @NonNull ResultListener<Pager<OoiSnippet>> resultListener) {
        // The listener is called inside this method with the copied pager. fetchDetails does the
        // same through loadBaskets.
        resultListener.onResult(
                Pager.copy(
                        client.project()
                                .loadBasketSnippets(limitQuery(query, count), cachingOptions)
                                .pager(startIndex)));
    }

    @Override
    protected void fetchDetails(@NonNull OAX client,
                                int startIndex,
                                int count,
                                @Nullable CachingOptions cachingOptions,
                                @NonNull ResultListener<Pager<OoiDetailed>> resultListener) {
        resultListener.onResult(
                Pager.copy(
                        client.project()
                                .loadBaskets(limitQuery(query, count), cachingOptions)
                                .pager(startIndex)));
    }

    /**
     * Builds a query from the stored one through its builder with the count set to limitCount. For
     * example, a count of 10 gives a query with count 10, while -1 returns the stored query as it
     * is.
     */
    private ProjectBasketsQuery limitQuery(ProjectBasketsQuery query, int limitCount) {
        if (limitCount != -1) {
            return query.newBuilder().count(limitCount).build();
        }
        return query;
    }

    @Override
    public DataSourceType getType() {
        return DataSourceType.PROJECT_BASKETS_QUERY;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeParcelable(new ProjectBasketsQueryWrapper(query), flags);
    }

    @Override
    public IntentFilter[] getIntentFilters() {
        // Null here means no broadcast filters.
        return null;
    }
}
