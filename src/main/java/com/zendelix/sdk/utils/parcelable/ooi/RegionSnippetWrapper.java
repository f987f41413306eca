/*
 * Flattens a region snippet into an Android Parcel and rebuilds it from one. writeParcel stores
 * the id, local id and title, then a series of nested wrapper objects, then the teaser text.
 * readParcel reads the same items back in the same sequence and hands them to the snippet builder.
 * A Parcel keeps no field names, so the write and read order is the only contract between the two
 * methods. CREATOR lets the platform recreate the wrapper from a parcel through the private Parcel
 * constructor.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetBuilder;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class RegionSnippetWrapper extends BaseParcelableWrapper<RegionSnippet> {

    RegionSnippetWrapper(RegionSnippet region) {
        super(region);
    }

    @Override
    protected void writeParcel(RegionSnippet region, Parcel partialDest, int flags) {
        // Id and local id are taken through the generic get accessor by key. readParcel puts them
        // back through id() and set("localId", ...), so both keys survive the round trip.
        final String id = region.get("id");
        final String localId = region.get("localId");

        partialDest.writeString(id);
        partialDest.writeString(localId);
        partialDest.writeString(region.getTitle());
        // Each nested value is written inside its own Parcelable wrapper. writeParcelable records
        // the wrapper's class with its data, and readParcelable later needs that class to find the
        // matching CREATOR.
        partialDest.writeParcelable(new CategoryWrapper(region.getCategory()), flags);
        partialDest.writeParcelable(new ApiLocationWrapper(region.getPoint()), flags);
        partialDest.writeParcelable(new BoundingBoxWrapper(region.getBbox()), flags);
        partialDest.writeParcelable(new IdObjectWrapper(region.getPrimaryImage()), flags);
        partialDest.writeParcelable(new CommunityInfoWrapper(region.getCommunityInfo()), flags);
        partialDest.writeParcelable(new MetaWrapper(region.getMeta()), flags);
        partialDest.writeParcelable(new I18nWrapper(region.getI18n()), flags);
        partialDest.writeString(region.getTeaserText());
    }

    /**
     * As far as static analysis knows, readParcelable may return null, so the warning on the
     * value() calls is suppressed. writeParcel writes a new wrapper object for every nested slot,
     * so each read here finds one.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    protected RegionSnippet readParcel(Parcel parcel) {
        final String id = parcel.readString();
        final String localId = parcel.readString();
        final String title = parcel.readString();
        final CategoryWrapper categoryWrapper = parcel.readParcelable(CategoryWrapper.class.getClassLoader());
        final ApiLocationWrapper apiLocationWrapper = parcel.readParcelable(ApiLocationWrapper.class.getClassLoader());
        final BoundingBoxWrapper boundingBoxWrapper = parcel.readParcelable(BoundingBoxWrapper.class.getClassLoader());
        final IdObjectWrapper primaryImageWrapper = parcel.readParcelable(IdObjectWrapper.class.getClassLoader());
        final CommunityInfoWrapper communityInfoWrapper = parcel.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        final MetaWrapper metaWrapper = parcel.readParcelable(MetaWrapper.class.getClassLoader());
        final I18nWrapper i18nWrapper = parcel.readParcelable(I18nWrapper.class.getClassLoader());
        final String teaserText = parcel.readString();

        return RegionSnippet.builder()
            .id(id)
            .set("localId", localId)
            .title(title)
            .category(categoryWrapper.value())
            .point(apiLocationWrapper.value())
            .bbox(boundingBoxWrapper.value())
            .primaryImage(primaryImageWrapper.value())
            .communityInfo(communityInfoWrapper.value())
            .meta(metaWrapper.value())
            .i18n(i18nWrapper.value())
            .teaserText(teaserText)
            .build();
    }

    /**
     * Lets the platform rebuild a wrapper from a parcel, and allocate typed arrays of it, through
     * the private constructor below.
     */
    public static final Parcelable.Creator<RegionSnippetWrapper> CREATOR = new Parcelable.Creator<RegionSnippetWrapper>() {

        @Override
        public RegionSnippetWrapper createFromParcel(Parcel source) {
            return new RegionSnippetWrapper(source);
        }

        @Override
        public RegionSnippetWrapper[] newArray(int size) {
            return new RegionSnippetWrapper[size];
        }
    };

    private RegionSnippetWrapper(Parcel parcel) {
        super(parcel);
    }
}
