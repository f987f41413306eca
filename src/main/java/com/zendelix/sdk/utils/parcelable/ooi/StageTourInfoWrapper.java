/*
 * Parcels a StageTourInfo as three items: the object it is part of as an IdObjectWrapper
 * parcelable, its stage number as an int, and all stages as an IdObjectWrapper typed array.
 * readParcel reads the three items in that order and builds the value with
 * StageTourInfo.builder().
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.StageTourInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class StageTourInfoWrapper extends BaseParcelableWrapper<StageTourInfo> {

  StageTourInfoWrapper(StageTourInfo stageTourInfo) {
    super(stageTourInfo);
  }

  private StageTourInfoWrapper(Parcel in) {
    super(in);
  }

  @Override
  protected void writeParcel(StageTourInfo toWrite, Parcel out, int flags) {
    // partOf goes through writeParcelable, which stores the wrapper's class name so that
    // readParcelable can locate IdObjectWrapper's CREATOR through its class loader.
    out.writeParcelable(new IdObjectWrapper(toWrite.partOf()), flags);
    out.writeInt(toWrite.getStage());

    // Each stage is wrapped on its own. A tour with four stages writes a count of 4 followed by
    // four wrapped entries, and createTypedArray reads them back into a four-element array.
    IdObjectWrapper[] allStagesWrappers = new IdObjectWrapper[toWrite.getAllStages().size()];
    for (int i = 0; i < allStagesWrappers.length; i++) {
      allStagesWrappers[i] = new IdObjectWrapper(toWrite.getAllStages().get(i));
    }
    out.writeTypedArray(allStagesWrappers, flags);
  }

  @Override
  protected StageTourInfo readParcel(Parcel in) {
    IdObjectWrapper partOf = in.readParcelable(IdObjectWrapper.class.getClassLoader());
    int stage = in.readInt();
    List<IdObject> allStages = ParcelableUtils.asList(in.createTypedArray(IdObjectWrapper.CREATOR));

    return StageTourInfo.builder()
        .partOf(partOf.value())
        .stage(stage)
        .allStages(allStages)
        .build();
  }

  public static final Parcelable.Creator<StageTourInfoWrapper> CREATOR = new Parcelable.Creator<StageTourInfoWrapper>() {
    @Override
    public StageTourInfoWrapper createFromParcel(Parcel in) {
      return new StageTourInfoWrapper(in);
    }

    @Override
    public StageTourInfoWrapper[] newArray(int size) {
      return new StageTourInfoWrapper[size];
    }
  };

}
