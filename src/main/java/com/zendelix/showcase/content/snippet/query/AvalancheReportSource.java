/*
 * Loads avalanche reports that match a stored query, as snippets or as detailed objects, paged
 * from a start index. Each fetch first passes the query through withCount. It then wraps the
 * resulting pager with Pager.copy and gives it to the listener. The query is the class's only
 * state of its own, and it is parceled through AvalancheReportQueryWrapper in both directions.
 */
package com.zendelix.showcase.content.snippet.query;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.parcelable.query.AvalancheReportQueryWrapper;

/**
 * {@link OoiDataSource} that fetches the avalanche reports specified by the query.
 */
public class AvalancheReportSource extends OoiDataSource {

  private final AvalancheReportQuery query;

  public AvalancheReportSource(AvalancheReportQuery query) {
    this.query = query;
  }

  protected AvalancheReportSource(Parcel in) {
    super(in);
    // Reads the wrapper from the same position where writeToParcel wrote it, right after the
    // superclass data.
    query = in.<AvalancheReportQueryWrapper>readParcelable(AvalancheReportQueryWrapper.class.getClassLoader()).value();
  }

  @Override
  protected void fetchSnippets(OAX oax, int start, int count, CachingOptions cachingOptions,
      ResultListener<Pager<OoiSnippet>> listener) {
    listener.onResult(Pager.copy(oax.avalancheReport().loadAvalancheReportSnippets(withCount(query, count), cachingOptions).pager(start)));
  }

  @Override
  protected void fetchDetails(OAX oax, int start, int count, CachingOptions cachingOptions,
      ResultListener<Pager<OoiDetailed>> listener) {
    listener.onResult(Pager.copy(oax.avalancheReport().loadAvalancheReports(withCount(query, count), cachingOptions).pager(start)));
  }

  /**
   * A count of -1 returns the query as given. Any other count builds a new query with that count;
   * for example, count 25 gives a rebuilt query with count 25. The query field is never
   * reassigned, so every fetch starts again from the original query.
   */
  private AvalancheReportQuery withCount(AvalancheReportQuery query, int count) {
    return (count != -1)
        ? query.newBuilder()
        .count(count)
        .build()
        : query;
  }

  @Override
  public DataSourceType getType() {
    return DataSourceType.AVALANCHE_REPORT_QUERY;
  }

  @Override
  public IntentFilter[] getIntentFilters() {
    // This source supplies no broadcast filters.
    return null;
  }

  // Parcelable stuff

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeParcelable(new AvalancheReportQueryWrapper(query), flags);
  }

  public static final Parcelable.Creator<AvalancheReportSource> CREATOR = new Parcelable.Creator<AvalancheReportSource>() {
    public AvalancheReportSource createFromParcel(Parcel in) {
      in.readInt();

      return new AvalancheReportSource(in);
    }

    public AvalancheReportSource[] newArray(int size) {
      return new AvalancheReportSource[size];
    }
  };
}
