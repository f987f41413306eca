/*
 * Parcels a Stats value as eight ints: the published counts of tours, lists, conditions, comments,
 * POIs, huts and lodgings, plus the active authors count. The layout is purely positional, so
 * readParcel must read the ints in exactly the order writeParcel writes them.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Stats;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class StatsWrapper extends BaseParcelableWrapper<Stats> {

  StatsWrapper(Stats stats) {
    super(stats);
  }

  private StatsWrapper(Parcel in) {
    super(in);
  }

  @Override
  protected void writeParcel(Stats toWrite, Parcel out, int flags) {
    // This order defines the parcel layout. For example, the fourth int written is the comments
    // count, and readParcel assigns its fourth read to publishedCommentsCout. A new count inserted
    // anywhere but at the end of both methods would shift every later value.
    out.writeInt(toWrite.getPublishedToursCount());
    out.writeInt(toWrite.getPublishedListsCount());
    out.writeInt(toWrite.getPublishedConditionsCount());
    out.writeInt(toWrite.getPublishedCommentsCount());
    out.writeInt(toWrite.getPublishedPoisCount());
    out.writeInt(toWrite.getPublishedHutsCount());
    out.writeInt(toWrite.getPublishedLodgingsCount());
    out.writeInt(toWrite.getActiveAuthorsCount());
  }

  @Override
  protected Stats readParcel(Parcel in) {
    int publishedToursCount = in.readInt();
    int publishedListsCount = in.readInt();
    int publishedConditionsCount = in.readInt();
    int publishedCommentsCout = in.readInt();
    int publishedPoisCount = in.readInt();
    int publishedHutsCount = in.readInt();
    int publishedLodgingsCount = in.readInt();
    int activeAuthorsCount = in.readInt();

    return Stats.builder()
        .publishedToursCount(publishedToursCount)
        .publishedListsCount(publishedListsCount)
        .publishedConditionsCount(publishedConditionsCount)
        .publishedCommentsCount(publishedCommentsCout)
        .publishedPoisCount(publishedPoisCount)
        .publishedHutsCount(publishedHutsCount)
        .publishedLodgingsCount(publishedLodgingsCount)
        .activeAuthorsCount(activeAuthorsCount)
        .build();
  }

  /**
   * Returns 0 because the parcel holds only ints and no file descriptors.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<StatsWrapper> CREATOR = new Parcelable.Creator<StatsWrapper>() {
    @Override
    public StatsWrapper createFromParcel(Parcel in) {
      return new StatsWrapper(in);
    }

    @Override
    public StatsWrapper[] newArray(int size) {
      return new StatsWrapper[size];
    }
  };

}
