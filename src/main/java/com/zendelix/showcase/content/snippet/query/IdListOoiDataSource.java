/*
 * Serves a fixed list of object ids as a paged data source. Snippets and detailed objects are both
 * loaded through the client's contents API from the same id list, optionally cut to the first
 * count ids, and the resulting pager is handed to the listener starting at the requested index.
 * The id list goes into a Parcel after the base fields. The source also returns update and delete
 * broadcast filters for many repository types.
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
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

public class IdListOoiDataSource extends OoiDataSource {

    /**
     * Builds this class when it is named directly. The type ordinal written first by the base
     * writeToParcel must be consumed here so that the Parcel constructor starts reading at the
     * count field; OoiDataSource.fromParcel consumes that ordinal itself before calling the same
     * constructor.
     */
    public static final Parcelable.Creator<IdListOoiDataSource> CREATOR = new Parcelable.Creator<IdListOoiDataSource>() {
        public IdListOoiDataSource createFromParcel(Parcel in) {
            in.readInt();   // DataSourceType, only for fromParcel()

            return new IdListOoiDataSource(in);
        }

        public IdListOoiDataSource[] newArray(int size) {
            return new IdListOoiDataSource[size];
        }
    };

    /**
     * Ids in the order they are requested. getIds returns this list and limitIds cuts it.
     */
    private final List<String> ids;

    public IdListOoiDataSource(List<String> ids) {
        this.ids = CollectionUtils.safeCopy(ids);
    }

    /**
     * Reads the base count and start index first, then the id list, matching the order in which
     * writeToParcel writes them.
     */
    protected IdListOoiDataSource(Parcel in) {
        super(in);

        ids = in.createStringArrayList();
    }

    /**
     * Returns the stored list itself, not a new one, so callers see the same instance that the
     * fetch methods use.
     */
    public List<String> getIds() {
        return ids;
    }

    @Override

    public IntentFilter[] getIntentFilters() {
        // Builds one update filter and one delete filter, each with the "*" argument, for each
        // listed repository type: the own and foreign variants, plus comments, challenges and
        // social groups. A repository type that is not listed here gets no filter from this
        // source.
        return new IntentFilter[]{
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BASKETS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BASKETS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_BASKETS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_BASKETS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TOURS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TOURS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TOURS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TRACKS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TRACKS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.POIS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_POIS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_POIS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.GASTRONOMIES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.GASTRONOMIES, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_GASTRONOMIES, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.IMAGES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.IMAGES, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_IMAGES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_IMAGES, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FACILITIES, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
        };
    }

    @Override
    protected void fetchSnippets(@NonNull OAX client,
                                 int startIndex,
                                 int count,
                                 @Nullable CachingOptions cachingOptions,
                                 @NonNull ResultListener<Pager<OoiSnippet>> resultListener) {
        // Calls the listener directly inside this method with the pager from loadOoiSnippets. The
        // count is the base class's stored count passed on by loadSnippets, and it only limits
        // which ids are requested; startIndex only positions the pager.
        resultListener.onResult(
                client.contents()
                        .loadOoiSnippets(limitIds(ids, count), cachingOptions)
                        .pager(startIndex));
    }

    @Override
    protected void fetchDetails(@NonNull OAX client,
                                int startIndex,
                                int count,
                                @Nullable CachingOptions cachingOptions,
                                @NonNull ResultListener<Pager<OoiDetailed>> resultListener) {
        // Follows the same path as fetchSnippets but uses loadOois, so the snippets and the
        // details of one source cover the same ids.
        resultListener.onResult(
                client.contents()
                        .loadOois(limitIds(ids, count), cachingOptions)
                        .pager(startIndex));
    }

    /**
     * Returns a subList view of the first limitCount ids, or the whole list when limitCount is -1.
     * For example, 10 ids with a limit of 3 give ids 0 to 2, 5 ids with a limit of 20 give all 5
     * because of the Math.min cap, and a limit of 0 gives an empty list.
     */
    private List<String> limitIds(List<String> ids, int limitCount) {
        if (limitCount != -1) {
            return ids.subList(0, Math.min(limitCount, ids.size()));
        }
        return ids;
    }

    // region Parcelable

    @Override
    public DataSourceType getType() {
        // The base writeToParcel writes this first, and OoiDataSource.fromParcel reads it to
        // choose this class.
        return DataSourceType.ID_LIST;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields must come first, because both Parcel paths read the type, the count and
        // the start index before the ids.
        super.writeToParcel(dest, flags);

        dest.writeStringList(ids);
    }

    // endregion
}
