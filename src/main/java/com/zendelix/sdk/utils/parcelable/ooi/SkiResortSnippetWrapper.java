/*
 * Parcels a ski resort snippet and rebuilds it. writeParcel stores the id, local id and title,
 * then the shared snippet parts as nested wrappers. It then writes the resort-specific state: the
 * open state as an enum ordinal, three ints, the snow, lifts and slopes wrappers, and the
 * transmission time. readParcel reads every item back in exactly that order before feeding the
 * builder. The primary region goes through RelatedRegionWrapper, which accepts a region with no
 * type. CREATOR recreates the wrapper through the private Parcel constructor.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetBuilder;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class SkiResortSnippetWrapper extends BaseParcelableWrapper<SkiResortSnippet> {

    SkiResortSnippetWrapper(SkiResortSnippet skiResort) {
        super(skiResort);
    }

    @Override
    protected void writeParcel(SkiResortSnippet region, Parcel partialDest, int flags) {
        final String id = region.get("id");
        final String localId = region.get("localId");

        partialDest.writeString(id);
        partialDest.writeString(localId);
        partialDest.writeString(region.getTitle());
        partialDest.writeParcelable(new CategoryWrapper(region.getCategory()), flags);
        partialDest.writeParcelable(new ApiLocationWrapper(region.getPoint()), flags);
        partialDest.writeParcelable(new IdObjectWrapper(region.getPrimaryImage()), flags);
        partialDest.writeParcelable(new MetaWrapper(region.getMeta()), flags);
        // The primary region is written between meta and community info, and readParcel reads it
        // at the same position. Moving either call shifts every later field.
        partialDest.writeParcelable(new RelatedRegionWrapper(region.getPrimaryRegion()), flags);
        partialDest.writeParcelable(new CommunityInfoWrapper(region.getCommunityInfo()), flags);
        partialDest.writeParcelable(new I18nWrapper(region.getI18n()), flags);

        // The open state travels as its ordinal, so OpenState must keep its constant order between
        // writer and reader. The three ints after it are open percent, base altitude and top
        // altitude, read back in that sequence.
        partialDest.writeInt(region.getOpenState().ordinal());
        partialDest.writeInt(region.getOpenPercent());
        partialDest.writeInt(region.getAltitudeBase());
        partialDest.writeInt(region.getAltitudeTop());
        // Snow, lifts and slopes each go in as their own wrapper. SnowInfoWrapper and
        // SlopesInfoWrapper flatten their values into ints and strings.
        partialDest.writeParcelable(new SnowInfoWrapper(region.getSnowInfo()), flags);
        partialDest.writeParcelable(new LiftsInfoWrapper(region.getLiftsInfo()), flags);
        partialDest.writeParcelable(new SlopesInfoWrapper(region.getSlopesInfo()), flags);
        partialDest.writeString(region.getTransmissionTime());
    }

    /**
     * As far as static analysis knows, readParcelable may return null, so the warning on the
     * value() calls is suppressed. writeParcel writes a new wrapper for every nested slot, so each
     * read here finds one.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    protected SkiResortSnippet readParcel(Parcel parcel) {
        final String id = parcel.readString();
        final String localId = parcel.readString();
        final String title = parcel.readString();
        final CategoryWrapper categoryWrapper = parcel.readParcelable(CategoryWrapper.class.getClassLoader());
        final ApiLocationWrapper apiLocationWrapper = parcel.readParcelable(ApiLocationWrapper.class.getClassLoader());
        final IdObjectWrapper primaryImageWrapper = parcel.readParcelable(IdObjectWrapper.class.getClassLoader());
        final MetaWrapper metaWrapper = parcel.readParcelable(MetaWrapper.class.getClassLoader());
        final RelatedRegionWrapper primaryRegionWrapper = parcel.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        final CommunityInfoWrapper communityInfoWrapper = parcel.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        final I18nWrapper i18nWrapper = parcel.readParcelable(I18nWrapper.class.getClassLoader());

        // The ordinal is decoded by index into OpenState.values(); for example, a stored 0 gives
        // the first declared state.
        final OpenState openState = OpenState.values()[parcel.readInt()];
        final int openPercent = parcel.readInt();
        final int altitudeBase = parcel.readInt();
        final int altitudeTop = parcel.readInt();
        final SnowInfoWrapper snowInfoWrapper = parcel.readParcelable(SnowInfoWrapper.class.getClassLoader());
        final LiftsInfoWrapper liftsInfoWrapper = parcel.readParcelable(LiftsInfoWrapper.class.getClassLoader());
        final SlopesInfoWrapper slopesInfoWrapper = parcel.readParcelable(SlopesInfoWrapper.class.getClassLoader());
        final String transmissionTime = parcel.readString();

        return SkiResortSnippet.builder()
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
            .openState(openState)
            .openPercent(openPercent)
            .altitudeBase(altitudeBase)
            .altitudeTop(altitudeTop)
            .snowInfo(snowInfoWrapper.value())
            .liftsInfo(liftsInfoWrapper.value())
            .slopesInfo(slopesInfoWrapper.value())
            .transmissionTime(transmissionTime)
            .build();
    }

    public static final Parcelable.Creator<SkiResortSnippetWrapper> CREATOR = new Parcelable.Creator<SkiResortSnippetWrapper>() {

        @Override
        public SkiResortSnippetWrapper createFromParcel(Parcel source) {
            return new SkiResortSnippetWrapper(source);
        }

        @Override
        public SkiResortSnippetWrapper[] newArray(int size) {
            return new SkiResortSnippetWrapper[size];
        }
    };

    private SkiResortSnippetWrapper(Parcel parcel) {
        super(parcel);
    }
}
