/*
 * Loads objects through the filter API using a stored filter query, as snippets or as detailed
 * objects paged from a start index. Before each request the query is rebuilt with the device's
 * unit system and the requested count. withPager can create a new source from the query that a
 * pager actually used, without its paging parameters. For parceling, the query is written as its
 * query string and rebuilt with fillFrom.
 */
package com.zendelix.showcase.content.snippet.query;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.format.FormatterFactory;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.units2.UnitSystem;

/**
 * {@link OoiDataSource} that uses the filter api to load {@link OoiSnippet}s/{@link OoiDetailed}s.
 */
public class FilterSource extends OoiDataSource {

  private final FilterQueryX filterQuery;

  public FilterSource(FilterQueryX filterQuery) {
    this.filterQuery = filterQuery;
  }

  protected FilterSource(Parcel in) {
    super(in);
    // Does the reverse of writeToParcel: the query string written there is parsed back into a
    // builder.
    filterQuery = FilterQueryX.builder().fillFrom(in.readString()).build();
  }

  public FilterQueryX getFilterQuery() {
    return filterQuery;
  }

  @Override
  protected void fetchSnippets(OAX oax, int start, int count, CachingOptions cachingOptions, ResultListener<Pager<OoiSnippet>> listener) {
    listener.onResult(oax.filterX().findOoiSnippets(withUnitsAndCount(oax.getContext(), filterQuery, count), cachingOptions).pager(start));
  }

  @Override
  protected void fetchDetails(OAX oax, int start, int count, CachingOptions cachingOptions, ResultListener<Pager<OoiDetailed>> listener) {
    listener.onResult(oax.filterX().findOois(withUnitsAndCount(oax.getContext(), filterQuery, count), cachingOptions).pager(start));
  }

  /**
   * Rebuilds the query twice. The first build sets a quantity format from the unit system resolved
   * for the context: IMPERIAL maps to imperial, and every other system maps to metric. The second
   * build sets the count, unless the count is -1. For example, a metric device with count 20 gives
   * a metric query with count 20.
   */
  private FilterQueryX withUnitsAndCount(Context context, FilterQueryX filterQueryX, int count) {
    FilterQueryX queryX;
    // Set units
    UnitSystem unitSystem = FormatterFactory.fromContext(context).resolveUnitSystem();
    queryX = filterQueryX.newBuilder()
        .quantityFormat(unitSystem == UnitSystem.IMPERIAL ? FilterQuery.QuantityFormat.IMPERIAL
            : FilterQuery.QuantityFormat.METRIC)
        .build();
    // Set count
    queryX = (count != -1)
        ? queryX.newBuilder()
        .count(count)
        .build()
        : queryX;
    return queryX;
  }

  @Override
  public DataSourceType getType() {
    return DataSourceType.FILTER;
  }

  @Override
  public <T extends Identifiable> OoiDataSource withPager(Pager<T> pager) {
    final GetQuery usedQuery = pager.getUsedQuery();
    // If the pager has no used query, the call falls through to the superclass.
    if (usedQuery != null) {
        // Keep the used query but remove the start-index and the count parameter
        GetQuery newQuery = usedQuery.newBuilder()
                .remove(FilterQuery.ParameterName.COUNT.mRawValue)
                .remove(FilterQuery.ParameterName.START_INDEX.mRawValue)
                .build();
        // Merges the remaining parameters into a builder based on the current query and returns a
        // new FilterSource. Count and start index do not carry over: later fetches set count
        // through withUnitsAndCount and start through pager(start).
        FilterQueryX filterQuery = this.filterQuery.newBuilder().fillFrom(newQuery).build();

        return new FilterSource(filterQuery);
    }

    // Fallback
    return super.withPager(pager);
  }

  // Parcelable stuff

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // The query string written here is the only data that FilterSource adds after the superclass
    // data; the Parcel constructor reads it back in the same order.
    dest.writeString(filterQuery.asQueryString());
  }

  public static final Parcelable.Creator<FilterSource> CREATOR = new Parcelable.Creator<FilterSource>() {
    public FilterSource createFromParcel(Parcel in) {
      in.readInt();

      return new FilterSource(in);
    }

    public FilterSource[] newArray(int size) {
      return new FilterSource[size];
    }
  };
}
