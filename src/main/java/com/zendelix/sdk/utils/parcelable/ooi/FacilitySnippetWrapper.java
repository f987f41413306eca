/*
 * Serializes a FacilitySnippet. It writes the common snippet header first: id, localId and title,
 * then the category, location, image, meta, region, community info and i18n wrappers. The facility
 * fields follow: inspection day, location number, open-task flag, notification distance and
 * labels. readParcel consumes the values in the same sequence and passes them to FacilitySnippet's
 * builder.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

class FacilitySnippetWrapper extends BaseParcelableWrapper<FacilitySnippet> {

    public static final Parcelable.Creator<FacilitySnippetWrapper> CREATOR = new Parcelable.Creator<FacilitySnippetWrapper>() {
        @Override
        public FacilitySnippetWrapper createFromParcel(Parcel in) {
            return new FacilitySnippetWrapper(in);
        }

        @Override
        public FacilitySnippetWrapper[] newArray(int size) {
            return new FacilitySnippetWrapper[size];
        }
    };

    FacilitySnippetWrapper(FacilitySnippet object) {
        super(object);
    }

    private FacilitySnippetWrapper(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected void writeParcel(FacilitySnippet object, Parcel parcel, int flags) {
        // The generic get results are cast to String, so a non-String id or localId throws
        // ClassCastException.
        parcel.writeString((String) object.get("id"));
        parcel.writeString((String) object.get("localId"));
        parcel.writeString(object.getTitle());
        parcel.writeParcelable(new CategoryWrapper(object.getCategory()), flags);
        parcel.writeParcelable(new ApiLocationWrapper(object.getPoint()), flags);
        parcel.writeParcelable(new IdObjectWrapper(object.getPrimaryImage()), flags);
        parcel.writeParcelable(new MetaWrapper(object.getMeta()), flags);
        parcel.writeParcelable(new RelatedRegionWrapper(object.getPrimaryRegion()), flags);
        parcel.writeParcelable(new CommunityInfoWrapper(object.getCommunityInfo()), flags);
        parcel.writeParcelable(new I18nWrapper(object.getI18n()), flags);
        parcel.writeString(object.getDayOfInspection());
        parcel.writeString(object.getLocationNumber());
        // The boolean is written as a single byte, 1 for true and 0 for false.
        parcel.writeByte((byte) (object.hasOpenTasks() ? 1 : 0));
        // The notification distance is written as a plain double and read back by the matching
        // readDouble.
        parcel.writeDouble(object.getNotificationDistance());
        // ParcelableUtils turns the labels into an int array, which writeIntArray stores as a
        // length followed by the elements.
        parcel.writeIntArray(ParcelableUtils.asIntArray(object.getLabels()));
    }

    @Override
    protected FacilitySnippet readParcel(Parcel parcel) {
        String id = parcel.readString();
        String localId = parcel.readString();
        String title = parcel.readString();
        // The nested wrappers are read with their own class loaders in the same order they were
        // written.
        CategoryWrapper categoryWrapper = parcel.readParcelable(CategoryWrapper.class.getClassLoader());
        ApiLocationWrapper apiLocationWrapper = parcel.readParcelable(ApiLocationWrapper.class.getClassLoader());
        IdObjectWrapper primaryImageWrapper = parcel.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper metaWrapper = parcel.readParcelable(MetaWrapper.class.getClassLoader());
        RelatedRegionWrapper primaryRegionWrapper = parcel.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfoWrapper = parcel.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        I18nWrapper i18nWrapper = parcel.readParcelable(I18nWrapper.class.getClassLoader());
        String dayOfInspection = parcel.readString();
        String locationNumber = parcel.readString();
        // Any nonzero byte reads back as true, so the 1 and 0 written above map back to true and
        // false.
        boolean hasOpenTasks = parcel.readByte() != 0;
        // pointsDistance holds the value written from getNotificationDistance and goes back into
        // notificationDistance.
        double pointsDistance = parcel.readDouble();
        // Label.class tells setFromIntArray which type to rebuild from the int array that
        // createIntArray reads.
        Set<Label> labels = ParcelableUtils.setFromIntArray(parcel.createIntArray(), Label.class);
        return FacilitySnippet.builder()
            .id(id)
            .set("localId", localId)
            .title(title)
            .category(categoryWrapper.value())
            .point(apiLocationWrapper.value())
            .primaryImage(primaryImageWrapper.value())
            .meta(metaWrapper.value())
            .primaryRegion(primaryRegionWrapper.value())
            .communityInfo(communityInfoWrapper.value())
            .i18n(i18nWrapper.value())
            .dayOfInspection(dayOfInspection)
            .locationNumber(locationNumber)
            .hasOpenTasks(hasOpenTasks)
            .notificationDistance(pointsDistance)
            .labels(labels)
            .build();
    }
}
