/*
 * Parcels a report as three parts in a fixed order: its texts as a nested wrapper, its dangers as
 * a typed array of wrappers, and its validity as a nested wrapper. readParcel reads them in the
 * same order and rebuilds the report with its builder.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Danger;
import com.zendelix.sdk.objects.ooi.Report;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class ReportWrapper extends BaseParcelableWrapper<Report> {

    ReportWrapper(Report report) {
        super(report);
    }

    @Override
    protected void writeParcel(Report report, Parcel partialDest, int flags) {
        partialDest.writeParcelable(new TextsWrapper(report.getTexts()), flags);

        // Each danger is wrapped into an array one by one because writeTypedArray needs Parcelable
        // elements. An empty list writes a zero-length array, which reads back as an empty array.
        final int dangersCount = report.getDangers().size();
        final DangerWrapper[] dangers = new DangerWrapper[dangersCount];
        for (int i = 0; i < dangersCount; i++) {
            dangers[i] = new DangerWrapper(report.getDangers().get(i));
        }
        partialDest.writeTypedArray(dangers, flags);

        partialDest.writeParcelable(new ValidWrapper(report.getValid()), flags);
    }

    @Override
    protected Report readParcel(Parcel parcel) {
        final TextsWrapper textsWrapper = parcel.readParcelable(TextsWrapper.class.getClassLoader());
        // writeTypedArray stores no class names, so the array must be read with
        // DangerWrapper.CREATOR itself. ParcelableUtils.asList then turns the wrapper array into
        // the danger list that the builder takes.
        final List<Danger> dangers = ParcelableUtils.asList(parcel.createTypedArray(DangerWrapper.CREATOR));
        final ValidWrapper validWrapper = parcel.readParcelable(ValidWrapper.class.getClassLoader());

        return Report.builder()
            .texts(textsWrapper.value())
            .dangers(dangers)
            .valid(validWrapper.value())
            .build();
    }

    public static final Parcelable.Creator<ReportWrapper> CREATOR = new Parcelable.Creator<ReportWrapper>() {

        @Override
        public ReportWrapper createFromParcel(Parcel source) {
            return new ReportWrapper(source);
        }

        @Override
        public ReportWrapper[] newArray(int size) {
            return new ReportWrapper[size];
        }
    };

    private ReportWrapper(Parcel parcel) {
        super(parcel);
    }
}
