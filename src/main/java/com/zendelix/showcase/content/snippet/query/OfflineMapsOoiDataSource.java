/*
 * Lists the offline map snippets held by the app's offline map live data, optionally leaving out
 * those attached to an object or those standing alone, and pages them locally by id. Loading waits
 * for one value from the live data and then filters it; when the live data instance or its value
 * is missing, the listener gets an empty pager instead. Only snippets are supported, since loading
 * details throws. The two include flags are the only fields this class adds to the Parcel. A
 * broadcast filter for the offline map change action is exposed to listeners.
 */
package com.zendelix.showcase.content.snippet.query;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.livedata.OfflineMapsLiveData;
import com.zendelix.showcase.map.overlay.OfflineMapOverlay;
import com.zendelix.showcase.framework.extensions.LiveDataExtensionsKt;

import java.util.ArrayList;
import java.util.List;

public class OfflineMapsOoiDataSource extends OoiDataSource {

    /**
     * Drops the type ordinal written first by the base writeToParcel before the Parcel constructor
     * reads the count and the start index.
     */
    public static final Parcelable.Creator<OfflineMapsOoiDataSource> CREATOR = new Parcelable.Creator<OfflineMapsOoiDataSource>() {
        public OfflineMapsOoiDataSource createFromParcel(Parcel in) {
            in.readInt();   // DataSourceType, only for fromParcel()

            return new OfflineMapsOoiDataSource(in);
        }

        public OfflineMapsOoiDataSource[] newArray(int size) {
            return new OfflineMapsOoiDataSource[size];
        }
    };

    // region Member variables

    private final boolean includeAttached;
    /**
     * Together with includeAttached, decides which offline map snippets deliverSnippets keeps.
     * Snippets of any other kind pass whatever these flags say.
     */
    private final boolean includeDetached;

    // endregion

    public boolean isIncludeAttached() {
        return includeAttached;
    }

    public boolean isIncludeDetached() {
        return includeDetached;
    }

    // region Constructors

    public OfflineMapsOoiDataSource(boolean includeAttached, boolean includeDetached) {
        this.includeAttached = includeAttached;
        this.includeDetached = includeDetached;
    }

    OfflineMapsOoiDataSource(Parcel in) {
        super(in);

        // Each flag is stored as one byte, read in the same order writeToParcel writes them, and
        // any nonzero byte counts as true.
        this.includeAttached = in.readByte() != 0;
        this.includeDetached = in.readByte() != 0;
    }

    // endregion

    // region OoiDataSource

    @Override
    public IntentFilter[] getIntentFilters() {
        // A single filter for the offline map change action, so a receiver registered with it is
        // notified when that broadcast is sent.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zendelix.showcase.api.livedata.OFFLINE_MAPS_CHANGED");
        return new IntentFilter[]{intentFilter};
    }

    @Override
    protected void fetchSnippets(@NonNull OAX client,
                                 int startIndex,
                                 int count,
                                 @Nullable CachingOptions cachingOptions,
                                 @NonNull ResultListener<Pager<OoiSnippet>> resultListener) {
        // Fallback pager with no ids and no data. It is used both when no live data instance
        // exists and when the live data delivers no overlay.
        final Pager<OoiSnippet> emptyPager = new Pager<>(startIndex, count, startIndex, startIndex, ids -> emptyRequest(ids), OfflineMapsOoiDataSource::emptyPagedRequest);

        final OfflineMapsLiveData offlineMapsLiveData = OfflineMapsLiveData.getInstance(client.getContext());
        if (offlineMapsLiveData == null) {
            resultListener.onResult(emptyPager);
        } else {
            // Waits for one emitted overlay and then delivers it, so the listener is called after
            // this method may have returned rather than inside it.
            LiveDataExtensionsKt.observeOnce(offlineMapsLiveData, offlineMapOverlay ->
                    deliverSnippets(resultListener, emptyPager, client, startIndex, count, offlineMapOverlay));
        }
    }

    private static BaseRequest emptyRequest(List<String> ids) {
        return new ResultRequest<>(new ArrayList<>());
    }

    /**
     * Ignores limit and offset and always answers with an empty id list.
     */
    private static BaseRequest emptyPagedRequest(int limit, int offset) {
        return new ResultRequest<>(IdListResponse.Simple.create(new ArrayList<>()));
    }

    private void deliverSnippets(
            @NonNull ResultListener<Pager<OoiSnippet>> resultListener,
            @NonNull Pager<OoiSnippet> emptyPager,
            @NonNull OAX client,
            int startIndex,
            int count,
            @Nullable OfflineMapOverlay offlineMapOverlay) {

        if (offlineMapOverlay == null) {
            resultListener.onResult(emptyPager);
            return;
        }

        // Filter snippets according to the associated ooi's existence
        final List<OoiSnippet> snippets = offlineMapOverlay.getOfflineMapSnippets();
        final List<OoiSnippet> filteredSnippets = new ArrayList<>();

        // Snippets that are not OTHER offline map snippets always pass. An offline map snippet
        // counts as attached when its data reports belongsToOoi(), and it is skipped when its
        // group is excluded. For example, with includeAttached true and includeDetached false, an
        // attached map is kept and a standalone one is dropped.
        for (OoiSnippet snippet : snippets) {
            final OtherSnippet otherSnippet = (snippet.getType() == OoiType.OTHER) ? (OtherSnippet) snippet : null;
            if (otherSnippet != null && otherSnippet.getData().getType() == OtherSnippetData.Type.OFFLINE_MAP) {
                final OfflineMapSnippetData data = (OfflineMapSnippetData) otherSnippet.getData();
                final boolean isAttached = (data != null && data.belongsToOoi());
                if (isAttached && !includeAttached || !isAttached && !includeDetached) {
                    continue;
                }
            }
            filteredSnippets.add(snippet);
        }

        // Ids come from the filtered list only, so excluded maps never appear in pages. The data
        // callback runs filterSnippetsById inside client.util().block() for each set of requested
        // ids.
        final Pager.IdProvider idProvider = Pager.createIdProvider(CollectionUtils.asIdList(filteredSnippets));
        final Pager.DataProvider dataProvider = ids -> client.util().block(() -> filterSnippetsById(ids, filteredSnippets));
        resultListener.onResult(new Pager<>(startIndex, count, startIndex, startIndex, dataProvider, idProvider));
    }

    @NonNull
    private static List<OoiSnippet> filterSnippetsById(
            @NonNull List<String> ids,
            @NonNull List<OoiSnippet> snippets) {

        // Returns snippets in the order of the requested ids, taking the first match for each. An
        // id with no matching snippet is dropped, and a repeated id adds the same snippet again.
        // Each id scans the whole snippet list.
        final List<OoiSnippet> filteredSnippets = new ArrayList<>();

        for (String id : ids) {
            for (OoiSnippet snippet : snippets) {
                if (snippet.getId().equals(id)) {
                    filteredSnippets.add(snippet);
                    break;
                }
            }
        }
        return filteredSnippets;
    }

    @Override
    protected void fetchDetails(@NonNull OAX client,
                                int startIndex,
                                int count,
                                @Nullable CachingOptions cachingOptions,
                                @NonNull ResultListener<Pager<OoiDetailed>> resultListener) {
        // Callers must use loadSnippets on this source, because loadDetails always ends in this
        // exception.
        throw new IllegalStateException("OfflineMapsOoiDataSource does not support DetailedData/-Pager");
    }

    @Override
    public DataSourceType getType() {
        return DataSourceType.OFFLINE_MAPS;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // The order must match the Parcel constructor: the attached flag first, then the detached
        // flag.
        dest.writeByte((byte) (this.includeAttached ? 1 : 0));
        dest.writeByte((byte) (this.includeDetached ? 1 : 0));
    }

    // endregion
}
