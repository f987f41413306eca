/*
 * Parcels a Special as an open-flag byte, the formatted text, and then its times and its dates,
 * each list sent as a TimeWrapper typed array. readParcel reads the same items in the same order
 * and passes them to Special.builder().
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Special;
import com.zendelix.sdk.objects.ooi.Time;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class SpecialWrapper extends BaseParcelableWrapper<Special> {

  SpecialWrapper(Special special) {
    super(special);
  }

  private SpecialWrapper(Parcel in) {
    super(in);
  }

  @Override
  protected void writeParcel(Special toWrite, Parcel out, int flags) {
    // The open flag is one byte, 1 for true and 0 for false, and any non-zero byte reads back as
    // true.
    out.writeByte((byte) (toWrite.isOpen() ? 1 : 0));
    out.writeString(toWrite.getFormattedText());

    // Times and dates are both Time lists written with the same TimeWrapper, so only their
    // position tells them apart: the first typed array read is times, the second is dates.
    TimeWrapper[] timeWrappers = new TimeWrapper[toWrite.getTimes().size()];
    for (int i = 0; i < timeWrappers.length; i++) {
      timeWrappers[i] = new TimeWrapper(toWrite.getTimes().get(i));
    }
    out.writeTypedArray(timeWrappers, flags);

    TimeWrapper[] dateWrappers = new TimeWrapper[toWrite.getDates().size()];
    for (int i = 0; i < dateWrappers.length; i++) {
      dateWrappers[i] = new TimeWrapper(toWrite.getDates().get(i));
    }
    out.writeTypedArray(dateWrappers, flags);
  }

  @Override
  protected Special readParcel(Parcel in) {
    boolean open = in.readByte() != 0;
    String formattedText = in.readString();

    List<Time> times = ParcelableUtils.asList(in.createTypedArray(TimeWrapper.CREATOR));
    List<Time> dates = ParcelableUtils.asList(in.createTypedArray(TimeWrapper.CREATOR));

    return Special.builder()
        .isOpen(open)
        .formattedText(formattedText)
        .times(times)
        .dates(dates)
        .build();

  }

  public static final Parcelable.Creator<SpecialWrapper> CREATOR = new Parcelable.Creator<SpecialWrapper>() {
    @Override
    public SpecialWrapper createFromParcel(Parcel in) {
      return new SpecialWrapper(in);
    }

    @Override
    public SpecialWrapper[] newArray(int size) {
      return new SpecialWrapper[size];
    }
  };

}
