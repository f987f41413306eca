/*
 * Runs a stored content query against the community API and pages the results from a start index,
 * as snippets or as detailed objects. Each fetch limits the query through withCount and passes the
 * API's pager to the listener without Pager.copy. The query is parceled through
 * ContentQueryWrapper, which is written and read right after the superclass data.
 */
package com.zendelix.showcase.content.snippet.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.community.query.content.ContentQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.parcelable.query.ContentQueryWrapper;

/**
 * {@link OoiDataSource} that queries specific content
 */
public class ContentQuerySource extends OoiDataSource {

  private final ContentQuery query;

  public ContentQuerySource(ContentQuery query) {
    this.query = query;
  }

  protected ContentQuerySource(Parcel in) {
    super(in);
    query = in.<ContentQueryWrapper>readParcelable(ContentQueryWrapper.class.getClassLoader()).value();
  }

  @Override
  protected void fetchSnippets(OAX oax, int start, int count, CachingOptions cachingOptions,
      ResultListener<Pager<OoiSnippet>> listener) {
    listener.onResult(oax.community().loadOoiSnippets(withCount(query, count), cachingOptions).pager(start));
  }

  @Override
  protected void fetchDetails(OAX oax, int start, int count, CachingOptions cachingOptions,
      ResultListener<Pager<OoiDetailed>> listener) {
    listener.onResult(oax.community().loadOois(withCount(query, count), cachingOptions).pager(start));
  }

  /**
   * Count -1 returns the query unchanged. Any other count, such as 50, returns a rebuilt query
   * with count 50. The query field is not reassigned, so later fetches start from the original
   * query again.
   */
  private ContentQuery withCount(ContentQuery query, int count) {
    return (count != -1)
        ? query.newBuilder()
        .count(count)
        .build()
        : query;
  }

  @Override
  public DataSourceType getType() {
    return DataSourceType.CONTENT_QUERY;
  }

  // Parcelable stuff

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeParcelable(new ContentQueryWrapper(query), flags);
  }

  public static final Parcelable.Creator<ContentQuerySource> CREATOR = new Parcelable.Creator<ContentQuerySource>() {
    public ContentQuerySource createFromParcel(Parcel in) {
      // Reads one leading int and discards it, so the constructor begins at the superclass data.
      in.readInt();

      return new ContentQuerySource(in);
    }

    public ContentQuerySource[] newArray(int size) {
      return new ContentQuerySource[size];
    }
  };
}
