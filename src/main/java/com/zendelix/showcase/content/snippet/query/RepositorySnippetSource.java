/*
 * Supplies paged results of a RepositoryQuery over synced repositories, either as snippets or as
 * detailed objects, through RepositoryManager. Buddy beacon queries take a separate snippet path
 * that loads beacons and converts them into snippets. getIntentFilters picks create, update and
 * delete broadcasts from the query type and widens them to several repositories for MY_MAP. The
 * query is parceled inside a RepositoryQueryWrapper after the base class data and is read back in
 * that order.
 */
package com.zendelix.showcase.content.snippet.query;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.query.BuddyBeaconRepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.query.parcelable.RepositoryQueryWrapper;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.showcase.framework.OoiSnippetFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A {@link OoiDataSource} implementation that wraps a {@link RepositoryQuery}.
 */
public class RepositorySnippetSource extends OoiDataSource {

  public static final Parcelable.Creator<RepositorySnippetSource> CREATOR = new Parcelable.Creator<RepositorySnippetSource>() {

    @Override
    public RepositorySnippetSource createFromParcel(Parcel in) {
      // Reads past the leading int so that super(in) and the wrapper read line up with what
      // writeToParcel wrote.
      in.readInt(); // unused
      return new RepositorySnippetSource(in);
    }

    @Override
    public RepositorySnippetSource[] newArray(int size) {
      return new RepositorySnippetSource[size];
    }
  };

  private final RepositoryQuery query;

  public RepositorySnippetSource(RepositoryQuery query) {
    this.query = query;
  }

  protected RepositorySnippetSource(Parcel in) {
    super(in);

    // The wrapper is dereferenced directly, so the parcel must carry a non-null wrapper at this
    // position.
    query = ((RepositoryQueryWrapper) in.readParcelable(RepositoryQueryWrapper.class.getClassLoader())).value();
  }

  public RepositoryQuery getQuery() {
    return query;
  }

  @Override
  public IntentFilter[] getIntentFilters() {
    if (query == null || query.getType() == null) {
      return null;
    }

    // MY_MAP watches its own repository plus tours, conditions, facilities and their foreign
    // counterparts. That is seven types at three filters each, giving 21 filters.
    if (query.getType() == Repository.Type.MY_MAP) {
      // a special case with multiple Repositories
      List<IntentFilter> filters = new ArrayList<>();
      filters.addAll(Arrays.asList(filtersFor(query.getType())));
      filters.addAll(Arrays.asList(filtersFor(Repository.Type.TOURS)));
      filters.addAll(Arrays.asList(filtersFor(Repository.Type.CONDITIONS)));
      filters.addAll(Arrays.asList(filtersFor(Repository.Type.FACILITIES)));
      filters.addAll(Arrays.asList(filtersFor(Repository.Type.FOREIGN_TOURS)));
      filters.addAll(Arrays.asList(filtersFor(Repository.Type.FOREIGN_CONDITIONS)));
      filters.addAll(Arrays.asList(filtersFor(Repository.Type.FOREIGN_FACILITIES)));

      return filters.toArray(new IntentFilter[0]);
    } else {
      return filtersFor(query.getType());
    }
  }

  private IntentFilter[] filtersFor(Repository.Type type) {
    // Each type contributes update, create and delete filters with the "*" argument.
    return new IntentFilter[] {
        Repository.Broadcast.createUpdateIntentFilterFor(type, "*"),
        Repository.Broadcast.createCreateIntentFilterFor(type, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(type, "*"),
    };
  }

  @Override
  protected void fetchSnippets(OAX oaxSdk, int page, int perPage, CachingOptions cachingOptions, final ResultListener<Pager<OoiSnippet>> resultListener) {
    // Buddy beacons come from their own repository. The cast requires the count-adjusted query to
    // be a BuddyBeaconRepositoryQuery, and Pager.copy with OoiSnippetFactory::fromBuddyBeacon
    // turns the beacon pager into the Pager of OoiSnippet that the listener expects.
    if (query.getType() == Repository.Type.BUDDY_BEACON) {
      BuddyBeaconRepositoryQuery buddyBeaconRepositoryQuery = (BuddyBeaconRepositoryQuery) withCount(query, perPage);
      resultListener.onResult(Pager.copy(RepositoryManager.instance(oaxSdk.getContext()).getBuddyBeacon()
          .loadBuddyBeacons(buddyBeaconRepositoryQuery, cachingOptions).pager(page), OoiSnippetFactory::fromBuddyBeacon));
    } else {
      resultListener.onResult(RepositoryManager.instance(oaxSdk.getContext()).loadOoiSnippets(withCount(query, perPage), cachingOptions).pager(page));
    }
  }

  @Override
  protected void fetchDetails(OAX oaxSdk, int page, int perPage, CachingOptions cachingOptions, final ResultListener<Pager<OoiDetailed>> resultListener) {
    // Details have no buddy beacon branch, so every type goes through loadOois.
    resultListener.onResult(RepositoryManager.instance(oaxSdk.getContext()).loadOois(withCount(query, perPage), cachingOptions).pager(page));
  }

  private RepositoryQuery withCount(RepositoryQuery query, int count) {
    // A count of -1 keeps the query as given; a perPage of 10 instead sends a rebuilt copy with
    // count 10.
    return count != -1 ? query.newBuilder().count(count).build() : query;
  }

  @Override
  public DataSourceType getType() {
    return DataSourceType.REPOSITORY_QUERY;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // Must follow super.writeToParcel to match the read order in the Parcel constructor.
    dest.writeParcelable(new RepositoryQueryWrapper(query), flags);
  }

}
