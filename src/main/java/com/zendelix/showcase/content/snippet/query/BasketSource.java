/*
 * Shows the objects collected in one basket, identified by its id, as snippets or as detailed
 * objects. Each fetch first loads the basket snippet asynchronously. It then turns the basket's
 * items into an id list, trims the list to the requested count and loads those objects, paged from
 * the start index. The basket snippet is put into the pager's context data under "ooi_id" before
 * the listener is called, so consumers get the basket together with its contents. Broadcast
 * filters watch updates and deletions of baskets, tours, tracks, POIs, conditions and facilities,
 * each with its foreign variant.
 */
package com.zendelix.showcase.content.snippet.query;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link OoiDataSource} that fetches the objects listed in a {@link BasketSnippet}.
 */
public class BasketSource extends OoiDataSource {

  private final String basketId;

  public BasketSource(String basketId) {
    this.basketId = basketId;
  }

  protected BasketSource(Parcel in) {
    super(in);
    basketId = in.readString();
  }

  public String getBasketId() {
    return basketId;
  }

  /**
   * Returns 24 filters: one update and one delete filter for each of twelve repository types.
   * Creation broadcasts are not observed for any of them.
   */
  @Override
  public IntentFilter[] getIntentFilters() {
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
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FACILITIES, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, "*")
    };
  }

  @Override
  protected void fetchSnippets(OAX oax, int start, int count, CachingOptions cachingOptions,
      ResultListener<Pager<OoiSnippet>> listener) {

    // The item ids are known only after the basket has arrived. The object load is therefore
    // chained inside the async callback, and the listener is called from there, not from this
    // method.
    oax.contents().loadBasketSnippet(basketId, cachingOptions).async(basketSnippet -> {
      addSnippetsFromBasket(oax, start, cachingOptions, count, listener, basketSnippet);
    });
  }

  /**
   * If basketSnippet is null, the id list is empty, and the null basket is still passed to put
   * under "ooi_id".
   */
  private void addSnippetsFromBasket(OAX oax, int start, CachingOptions cachingOptions, int count, ResultListener<Pager<OoiSnippet>> listener, BasketSnippet basketSnippet) {
    Pager<OoiSnippet> oois = oax.contents().loadOoiSnippets(itemIds(basketSnippet, count), cachingOptions).pager(start);
    oois.getContextData().put("ooi_id", basketSnippet);
    listener.onResult(oois);
  }

  @Override
  protected void fetchDetails(OAX oax, int start, int count, CachingOptions cachingOptions,
      ResultListener<Pager<OoiDetailed>> listener) {

    oax.contents().loadBasketSnippet(basketId, cachingOptions).async(basketSnippet -> {
      loadDetailsFromBasket(oax, start, cachingOptions, count, listener, basketSnippet);
    });
  }

  /**
   * Follows the same steps as addSnippetsFromBasket but loads detailed objects for the same
   * trimmed id list.
   */
  private void loadDetailsFromBasket(OAX oax, int start, CachingOptions cachingOptions, int count, ResultListener<Pager<OoiDetailed>> listener, BasketSnippet basketSnippet) {
    Pager<OoiDetailed> oois = oax.contents().loadOois(itemIds(basketSnippet, count), cachingOptions).pager(start);
    oois.getContextData().put("ooi_id", basketSnippet);
    listener.onResult(oois);
  }

  /**
   * Builds the id list from the basket's items; a null basket gives an empty list. With count -1
   * every id is kept. Otherwise the first min(count, size) ids remain: count 10 on 4 items keeps
   * all 4, and count 2 keeps the first 2. The trimmed list comes from subList, so it is a view of
   * the full list. count must be -1 or at least 0, because subList throws for a negative end
   * index.
   */
  private List<String> itemIds(BasketSnippet basketSnippet, int count) {
    List<String> items;

    if (basketSnippet != null) {
      items = CollectionUtils.asIdList(basketSnippet.getItems());
    }
    else {
      items = new ArrayList<>();
    }

    if (count != -1) {
      items = items.subList(0, Math.min(count, items.size()));
    }

    return items;
  }

  @Override
  public DataSourceType getType() {
    return DataSourceType.BASKET;
  }

  // Parcelable stuff

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(basketId);
  }

  public static final Parcelable.Creator<BasketSource> CREATOR = new Parcelable.Creator<BasketSource>() {
    public BasketSource createFromParcel(Parcel in) {
      in.readInt();

      return new BasketSource(in);
    }

    public BasketSource[] newArray(int size) {
      return new BasketSource[size];
    }
  };
}
