/*
 * Provides a paged list of every challenge, as snippets or as detailed objects, from the SDK's
 * challenge API. Both fetch methods ask for all challenges with the given caching options, take
 * the pager at the requested start index, pass it through Pager.copy and hand it to the listener.
 * The count argument is ignored by both. Broadcast filters for created, updated and deleted
 * challenges tell observers when the list may have changed.
 */
package com.zendelix.showcase.content.snippet.query;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;

/**
 * {@link OoiDataSource} that loads all challenges.
 */
public class AllChallengesSource extends OoiDataSource {

  /**
   * Restores an instance from a parcel whose leading int has already been read by CREATOR. The
   * superclass constructor reads the rest.
   */
  protected AllChallengesSource(Parcel in) {
    super(in);
  }

  public AllChallengesSource() {
  }

  @Override
  protected void fetchSnippets(OAX oax, int start, int count, CachingOptions cachingOptions,
      ResultListener<Pager<OoiSnippet>> listener) {
    listener.onResult(Pager.copy(oax.communityX().challenges().loadAllChallengeSnippets(cachingOptions).pager(start)));
  }

  @Override
  protected void fetchDetails(OAX oax, int start, int count, CachingOptions cachingOptions,
      ResultListener<Pager<OoiDetailed>> listener) {
    listener.onResult(Pager.copy(oax.communityX().challenges().loadAllChallenges(cachingOptions).pager(start)));
  }

  @Override
  public DataSourceType getType() {
    return DataSourceType.ALL_CHALLENGES;
  }

  @Override
  public IntentFilter[] getIntentFilters() {
    return new IntentFilter[]{
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*")
    };
  }

  // Parcelable stuff

  public static final Parcelable.Creator<AllChallengesSource> CREATOR = new Parcelable.Creator<AllChallengesSource>() {
    // Reads one int first so that the parcel is at the point where the superclass constructor
    // starts reading.
    public AllChallengesSource createFromParcel(Parcel in) {
      in.readInt();

      return new AllChallengesSource(in);
    }

    public AllChallengesSource[] newArray(int size) {
      return new AllChallengesSource[size];
    }
  };
}
