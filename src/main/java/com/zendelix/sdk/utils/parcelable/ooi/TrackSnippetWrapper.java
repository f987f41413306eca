/*
 * Moves a TrackSnippet through an Android Parcel using a write and a read that walk the same field
 * list in the same order. writeParcel stores the id and localId taken from the snippet's generic
 * get accessor, then the title, then nine nested values, each in its own wrapper type. readParcel
 * pulls them back in that sequence and passes the unwrapped values to TrackSnippet.builder(). The
 * CREATOR and the private Parcel constructor handle incoming parcels, and the package-private
 * constructor wraps an existing snippet for writing.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class TrackSnippetWrapper extends BaseParcelableWrapper<TrackSnippet> {

    /**
     * Android finds this exact public static field by name when it rebuilds a TrackSnippetWrapper
     * from a parcel, for example inside readParcelable with the class loader passed below.
     */
    public static final Parcelable.Creator<TrackSnippetWrapper> CREATOR = new Parcelable.Creator<TrackSnippetWrapper>() {
        @Override
        public TrackSnippetWrapper createFromParcel(Parcel parcel) {
            return new TrackSnippetWrapper(parcel);
        }

        @Override
        public TrackSnippetWrapper[] newArray(int size) {
            return new TrackSnippetWrapper[size];
        }
    };

    TrackSnippetWrapper(TrackSnippet trackSnippet) {
        super(trackSnippet);
    }

    private TrackSnippetWrapper(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected void writeParcel(TrackSnippet value, Parcel dest, int flags) {
        // The id and localId are fetched through get and cast to String, so any other type stored
        // under these keys fails here with ClassCastException.
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");
        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(value.getTitle());
        // Each nested value goes out as a separate Parcelable wrapper, and writeParcelable records
        // its class name so readParcelable can find the matching CREATOR.
        dest.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
        dest.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
        dest.writeParcelable(new BoundingBoxWrapper(value.getBbox()), flags);
        dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        dest.writeParcelable(new RelatedRegionWrapper(value.getPrimaryRegion()), flags);
        dest.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);
        dest.writeParcelable(new MetricsWrapper(value.getMetrics()), flags);
        dest.writeParcelable(new I18nWrapper(value.getI18n()), flags);
    }

    @Override
    protected TrackSnippet readParcel(Parcel source) {
        // Parcels carry no field names, so these reads must mirror writeParcel step for step;
        // moving or dropping one line shifts every later value into the wrong slot.
        String id = source.readString();
        String localId = source.readString();
        String title = source.readString();
        CategoryWrapper category = source.readParcelable(CategoryWrapper.class.getClassLoader());
        ApiLocationWrapper point = source.readParcelable(ApiLocationWrapper.class.getClassLoader());
        BoundingBoxWrapper bbox = source.readParcelable(BoundingBoxWrapper.class.getClassLoader());
        IdObjectWrapper primaryImage = source.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper meta = source.readParcelable(MetaWrapper.class.getClassLoader());
        RelatedRegionWrapper primaryRegion = source.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfo = source.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        MetricsWrapper metrics = source.readParcelable(MetricsWrapper.class.getClassLoader());
        I18nWrapper i18n = source.readParcelable(I18nWrapper.class.getClassLoader());
        return TrackSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .category(category.value())
                .point(point.value())
                .bbox(bbox.value())
                .primaryImage(primaryImage.value())
                .meta(meta.value())
                .primaryRegion(primaryRegion.value())
                .communityInfo(communityInfo.value())
                .metrics(metrics.value())
                .i18n(i18n.value())
                .build();
    }
}
