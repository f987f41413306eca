/*
 * Supplies paged related content for a RelatedQuery, either as snippets or as detailed objects,
 * and keeps it parcelable through RelatedQueryWrapper. getIntentFilters derives which repository
 * broadcasts should refresh the results from the related types the query asks for, and it treats a
 * query without types as asking for all of them. Parceling writes the base class data and then the
 * wrapper, and the Parcel constructor reads them back in that order. The query may come back null.
 */
package com.zendelix.showcase.content.snippet.query;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.parcelable.query.RelatedQueryWrapper;

import java.util.HashSet;
import java.util.Set;

/**
 * A {@link OoiDataSource} implementation that wraps a {@link RelatedQuery}.
 */
public class RelatedSnippetSource extends OoiDataSource {

  public static final Parcelable.Creator<RelatedSnippetSource> CREATOR = new Parcelable.Creator<RelatedSnippetSource>() {

    @Override
    public RelatedSnippetSource createFromParcel(Parcel in) {
      // Consumes the leading int before the base class reads its own data; without it super(in)
      // would read from the wrong offset.
      in.readInt(); // unused
      return new RelatedSnippetSource(in);
    }

    @Override
    public RelatedSnippetSource[] newArray(int size) {
      return new RelatedSnippetSource[size];
    }
  };

  private final RelatedQuery query;

  public RelatedSnippetSource(RelatedQuery query) {
    this.query = query;
  }

  protected RelatedSnippetSource(Parcel in) {
    super(in);

    RelatedQueryWrapper queryWrapper = in.readParcelable(RelatedQueryWrapper.class.getClassLoader());
    // A missing wrapper leaves the query null, and getIntentFilters answers a null query with
    // null.
    query = queryWrapper != null ? queryWrapper.value() : null;
  }

  public RelatedQuery getQuery() {
    return query;
  }

  @Override
  public IntentFilter[] getIntentFilters() {
    if (query == null) {
      return null;
    }

    Set<IntentFilter> filters = new HashSet<>();

    Set<RelatedQuery.Type> types = query.getTypes();

    // A null type set counts as every type, so all three blocks add filters. Comments, reviews,
    // questions and community images all map to the comments repository, and only update and
    // delete broadcasts are watched here, never create.
    if (types == null || types.contains(RelatedQuery.Type.COMMENTS) || types.contains(RelatedQuery.Type.REVIEWS) ||
        types.contains(RelatedQuery.Type.QUESTIONS) || types.contains(RelatedQuery.Type.COMMUNITY_IMAGES)) {
      filters.add(Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"));
      filters.add(Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*"));
    }
    // Conditions and tasks each pull in their foreign repository as well, so a query with only
    // CONDITIONS yields four filters.
    if (types == null || types.contains(RelatedQuery.Type.CONDITIONS)) {
      filters.add(Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, "*"));
      filters.add(Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, "*"));
      filters.add(Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, "*"));
      filters.add(Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, "*"));
    }
    if (types == null || types.contains(RelatedQuery.Type.TASKS)) {
      filters.add(Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TASKS, "*"));
      filters.add(Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TASKS, "*"));
      filters.add(Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TASKS, "*"));
      filters.add(Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TASKS, "*"));
    }

    // An empty set, such as a query whose types match none of the blocks above, returns null
    // rather than an empty array.
    return filters.isEmpty() ? null : filters.toArray(new IntentFilter[0]);
  }

  @Override
  protected void fetchSnippets(OAX oaxSdk, int page, int perPage, CachingOptions cachingOptions, final ResultListener<Pager<OoiSnippet>> resultListener) {
    resultListener.onResult(oaxSdk.contents().getRelated().findOoiSnippets(withCount(query, perPage), cachingOptions)
        .pager(page));
  }

  @Override
  protected void fetchDetails(OAX oaxSdk, int page, int perPage, CachingOptions cachingOptions, final ResultListener<Pager<OoiDetailed>> resultListener) {
    resultListener.onResult(oaxSdk.contents().getRelated().findOois(withCount(query, perPage), cachingOptions)
        .pager(page));
  }

  private RelatedQuery withCount(RelatedQuery query, int count) {
    // A count of -1 passes the query through untouched; otherwise a copy with count set to perPage
    // is sent, and the stored query stays as it is.
    return count != -1 ? query.newBuilder().count(count).build() : query;
  }

  @Override
  public DataSourceType getType() {
    return DataSourceType.RELATED_QUERY;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // Written after the base class data to mirror the read order in the Parcel constructor.
    dest.writeParcelable(new RelatedQueryWrapper(query), flags);
  }

}
