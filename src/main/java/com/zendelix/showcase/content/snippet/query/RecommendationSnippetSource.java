/*
 * Supplies paged recommendation results for a UserRecommendationsQuery, either as snippets or as
 * detailed objects, and can travel inside a Parcel. The query is kept as its query string.
 * writeToParcel stores that string after the base class data, and the Parcel constructor rebuilds
 * the query from it in the same order. Each fetch first copies the page size into the query's
 * count and then asks the SDK recommendations API for a pager at the requested page.
 */
package com.zendelix.showcase.content.snippet.query;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;

/**
 * A {@link OoiDataSource} implementation that wraps a {@link UserRecommendationsQuery}.
 */
public class RecommendationSnippetSource extends OoiDataSource {

  public static final Parcelable.Creator<RecommendationSnippetSource> CREATOR = new Parcelable.Creator<RecommendationSnippetSource>() {

    @Override
    public RecommendationSnippetSource createFromParcel(Parcel in) {
      // Consumes the int that comes before the base class data so that super(in) starts reading at
      // the right position; dropping this read would shift every later field.
      in.readInt(); // unused
      return new RecommendationSnippetSource(in);
    }

    @Override
    public RecommendationSnippetSource[] newArray(int size) {
      return new RecommendationSnippetSource[size];
    }
  };

  private final UserRecommendationsQuery query;

  public RecommendationSnippetSource(UserRecommendationsQuery query) {
    this.query = query;
  }

  protected RecommendationSnippetSource(Parcel in) {
    super(in);

    // Rebuilds the query by filling a fresh builder from the string written by writeToParcel, so
    // this read must stay after super(in).
    query = UserRecommendationsQuery.Companion.builder().fillFrom(in.readString()).build();
  }

  @Override
  public IntentFilter[] getIntentFilters() {
    // Only challenge and social group recommendations listen for repository broadcasts, covering
    // create, update and delete with the "*" argument; any other recommendation type gets null.
    if (query.getType() == UserRecommendationsQuery.Type.CHALLENGES) {
      return new IntentFilter[] {
          Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
          Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
          Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*"),
      };
    }

    if (query.getType() == UserRecommendationsQuery.Type.SOCIAL_GROUPS) {
      return new IntentFilter[] {
          Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
          Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
          Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_GROUPS, "*"),
      };
    }

    return null;
  }

  @Override
  protected void fetchSnippets(OAX oaxSdk, int page, int perPage, CachingOptions cachingOptions, final ResultListener<Pager<OoiSnippet>> resultListener) {
    resultListener.onResult(oaxSdk.communityX().recommendations().findOoiSnippets(withCount(query, perPage), cachingOptions)
        .pager(page));
  }

  @Override
  protected void fetchDetails(OAX oaxSdk, int page, int perPage, CachingOptions cachingOptions, final ResultListener<Pager<OoiDetailed>> resultListener) {
    resultListener.onResult(oaxSdk.communityX().recommendations().findOois(withCount(query, perPage), cachingOptions)
        .pager(page));
  }

  private UserRecommendationsQuery withCount(UserRecommendationsQuery query, int count) {
    // A count of -1 leaves the query unchanged; any other value yields a rebuilt copy, so a
    // perPage of 20 sends count 20 while the stored query stays as it was.
    return count != -1 ? query.newBuilder().count(count).build() : query;
  }

  @Override
  public DataSourceType getType() {
    return DataSourceType.USER_RECOMMENDATIONS_QUERY;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(query.asQueryString());
  }

}
