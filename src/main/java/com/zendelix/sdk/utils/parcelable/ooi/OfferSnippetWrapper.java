/*
 * Flattens an OfferSnippet into an Android Parcel and rebuilds it on the other side. writeParcel
 * puts the id and localId, the plain fields and a run of nested wrappers into the parcel in a
 * fixed order. readParcel pulls them back in the same order and feeds them into
 * OfferSnippet.builder(). Each nested object (category, location, image, meta, region, community
 * info, i18n, price info and offerer) travels inside its own wrapper class, whose value() yields
 * the rebuilt object. OoiSnippetWrapper creates this wrapper for offer snippets and reads it back
 * through CREATOR.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * A parcelable wrapper for {@link OfferSnippet}.
 */
class OfferSnippetWrapper extends BaseParcelableWrapper<OfferSnippet> {

    /**
     * Wraps an existing snippet for writing; it is package-private, so only code in this package,
     * such as OoiSnippetWrapper, builds it.
     */
    OfferSnippetWrapper(OfferSnippet object) {
        super(object);
    }

    /**
     * Reached only through CREATOR when Android recreates the wrapper from a parcel; the parcel is
     * handed to the base class unchanged.
     */
    private OfferSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(OfferSnippet object, Parcel dest, int flags) {
        // The id and localId are fetched by key and cast to String rather than read through typed
        // getters, so a non-String value stored under either key throws ClassCastException here.
        String id = (String) object.get("id");
        String localId = (String) object.get("localId");

        // Parcel fields carry no names, so this write order must match readParcel field for field;
        // adding or moving a field on only one side shifts every later read.
        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(object.getTitle());
        dest.writeDouble(object.getDuration());
        dest.writeParcelable(new CategoryWrapper(object.getCategory()), flags);
        dest.writeParcelable(new ApiLocationWrapper(object.getPoint()), flags);
        dest.writeParcelable(new IdObjectWrapper(object.getPrimaryImage()), flags);
        dest.writeParcelable(new MetaWrapper(object.getMeta()), flags);
        dest.writeParcelable(new RelatedRegionWrapper(object.getPrimaryRegion()), flags);
        dest.writeParcelable(new CommunityInfoWrapper(object.getCommunityInfo()), flags);
        dest.writeParcelable(new I18nWrapper(object.getI18n()), flags);
        dest.writeString(object.getOfferEnd());
        dest.writeParcelable(new PriceInfoWrapper(object.getPriceInfo()), flags);
        dest.writeParcelable(new OffererWrapper(object.getOfferer()), flags);
        dest.writeString(object.getBookingUrl());
    }

    @Override
    protected OfferSnippet readParcel(Parcel in) {
        String id = in.readString();
        String localId = in.readString();
        String title = in.readString();
        double duration = in.readDouble();
        CategoryWrapper category = in.readParcelable(CategoryWrapper.class.getClassLoader());
        ApiLocationWrapper point = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
        IdObjectWrapper primaryImage = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper meta = in.readParcelable(MetaWrapper.class.getClassLoader());
        RelatedRegionWrapper primaryRegion = in.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfo = in.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        I18nWrapper i18n = in.readParcelable(I18nWrapper.class.getClassLoader());
        String offerEnd = in.readString();
        PriceInfoWrapper priceInfo = in.readParcelable(PriceInfoWrapper.class.getClassLoader());
        OffererWrapper offerer = in.readParcelable(OffererWrapper.class.getClassLoader());
        String bookingUrl = in.readString();

        // localId is restored through the generic set under the same key that writeParcel read it
        // from, so get("localId") returns it again after the round trip.
        return OfferSnippet.builder()
            .id(id)
            .set("localId", localId)
            .title(title)
            .duration(duration)
            .category(category.value())
            .point(point.value())
            .primaryImage(primaryImage.value())
            .meta(meta.value())
            .primaryRegion(primaryRegion.value())
            .communityInfo(communityInfo.value())
            .i18n(i18n.value())
            .offerEnd(offerEnd)
            .priceInfo(priceInfo.value())
            .offerer(offerer.value())
            .bookingUrl(bookingUrl)
            .build();
    }

    /**
     * Android looks up this field when OoiSnippetWrapper calls readParcelable for an offer, and
     * uses it to rebuild the wrapper.
     */
    public static final Parcelable.Creator<OfferSnippetWrapper> CREATOR = new Parcelable.Creator<OfferSnippetWrapper>() {
        public OfferSnippetWrapper createFromParcel(Parcel in) {
            return new OfferSnippetWrapper(in);
        }

        public OfferSnippetWrapper[] newArray(int size) {
            return new OfferSnippetWrapper[size];
        }
    };
}
