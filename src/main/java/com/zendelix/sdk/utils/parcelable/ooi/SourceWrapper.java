/*
 * Parcels a Source by writing its id, its logo and favicon through LogoWrapper, its name and url,
 * its workflow state and its labels. readParcel reads them back in the same order into
 * Source.builder(). Strings keep null through Parcel itself, and the workflow enum keeps null
 * through a -1 marker.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

public class SourceWrapper extends BaseParcelableWrapper<Source> {

  public SourceWrapper(Source source) {
    super(source);
  }

  private SourceWrapper(Parcel in) {
    super(in);
  }

  @Override
  protected void writeParcel(Source toWrite, Parcel out, int flags) {
    out.writeString(toWrite.getId());

    // Logo and favicon both use LogoWrapper and are written in this order, so readParcel takes the
    // first LogoWrapper as the logo and the second as the favicon.
    out.writeParcelable(new LogoWrapper(toWrite.getLogo()), flags);
    out.writeParcelable(new LogoWrapper(toWrite.getFavicon()), flags);

    out.writeString(toWrite.getName());
    out.writeString(toWrite.getUrl());

    // A null workflow is written as -1. For example, ordinal 2 is written as 2 and read back as
    // values()[2], while -1 fails the >= 0 test on read and becomes null.
    out.writeInt(toWrite.getWorkflow() != null ? toWrite.getWorkflow().ordinal() : -1);

    // Labels are flattened to an int array by ParcelableUtils. readParcel restores them with
    // setFromIntArray, which takes Label.class to map the ints back to a Set of Label.
    out.writeIntArray(ParcelableUtils.asIntArray(toWrite.getLabels()));
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  protected Source readParcel(Parcel in) {
    String id = in.readString();

    LogoWrapper logo = in.readParcelable(LogoWrapper.class.getClassLoader());
    LogoWrapper favicon = in.readParcelable(LogoWrapper.class.getClassLoader());
    String name = in.readString();
    String url = in.readString();

    int workflowOrdinal = in.readInt();
    Meta.WorkflowState workflow = workflowOrdinal >= 0 ? Meta.WorkflowState.values()[workflowOrdinal] : null;

    Set<Label> labels = ParcelableUtils.setFromIntArray(in.createIntArray(), Label.class);

    return Source.builder()
        .id(id)
        .logo(logo.value())
        .favicon(favicon.value())
        .name(name)
        .url(url)
        .workflow(workflow)
        .labels(labels)
        .build();
  }

  public static final Parcelable.Creator<SourceWrapper> CREATOR = new Parcelable.Creator<SourceWrapper>() {
    @Override
    public SourceWrapper createFromParcel(Parcel in) {
      return new SourceWrapper(in);
    }

    @Override
    public SourceWrapper[] newArray(int size) {
      return new SourceWrapper[size];
    }
  };

}
