/*
 * Converts a HutSnippet to and from a Parcel as one ordered field stream. Beyond the fields shared
 * with other snippets, it carries two tag lists (properties and seals), price info, an open state
 * stored as its enum ordinal, a bed count and opening times. readParcel consumes the stream in the
 * same order as writeParcel and feeds HutSnippet.builder(). Any change to one method's sequence
 * must be repeated in the other, or every later field is misread.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;
import java.util.Set;

class HutSnippetWrapper extends BaseParcelableWrapper<HutSnippet> {

    HutSnippetWrapper(HutSnippet value) {
        super(value);
    }

    private HutSnippetWrapper(Parcel source) {
        super(source);
    }

    @Override
    protected void writeParcel(HutSnippet value, Parcel dest, int flags) {
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");
        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(value.getTitle());
        dest.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
        dest.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
        dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        dest.writeParcelable(new RelatedRegionWrapper(value.getPrimaryRegion()), flags);
        dest.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);
        dest.writeDouble(value.getNotificationDistance());
        TagWrapper[] properties = new TagWrapper[value.getProperties().size()];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new TagWrapper(value.getProperties().get(i));
        }
        dest.writeTypedArray(properties, flags);
        // Seals follow properties as a second typed array, and each array carries its own length.
        // For 2 properties and 0 seals, the stream holds count 2 with two tags, then count 0.
        TagWrapper[] seals = new TagWrapper[value.getSeals().size()];
        for (int i = 0; i < seals.length; i++) {
            seals[i] = new TagWrapper(value.getSeals().get(i));
        }
        dest.writeTypedArray(seals, flags);
        dest.writeParcelable(new PriceInfoWrapper(value.getPriceInfo()), flags);
        dest.writeParcelable(new I18nWrapper(value.getI18n()), flags);
        // getOpenState() must not be null, since ordinal() is called on it. Only the position
        // within the OpenState constants is stored, so reordering those constants changes what a
        // stored value means.
        dest.writeInt(value.getOpenState().ordinal());
        dest.writeInt(value.getBedCount());
        dest.writeParcelable(new OpenTimesWrapper(value.getOpenTimes()), flags);
        dest.writeIntArray(ParcelableUtils.asIntArray(value.getLabels()));
    }

    @Override
    protected HutSnippet readParcel(Parcel source) {
        String id = source.readString();
        String localId = source.readString();
        String title = source.readString();
        // Each wrapper's own class loader is passed so that unmarshalling can locate that wrapper
        // class and its CREATOR.
        CategoryWrapper category = source.readParcelable(CategoryWrapper.class.getClassLoader());
        ApiLocationWrapper point = source.readParcelable(ApiLocationWrapper.class.getClassLoader());
        IdObjectWrapper primaryImage = source.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper meta = source.readParcelable(MetaWrapper.class.getClassLoader());
        RelatedRegionWrapper primaryRegion = source.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfo = source.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        double notificationDistance = source.readDouble();
        List<Tag> properties = ParcelableUtils.asList(source.createTypedArray(TagWrapper.CREATOR));
        List<Tag> seals = ParcelableUtils.asList(source.createTypedArray(TagWrapper.CREATOR));
        PriceInfoWrapper priceInfo = source.readParcelable(PriceInfoWrapper.class.getClassLoader());
        I18nWrapper i18n = source.readParcelable(I18nWrapper.class.getClassLoader());
        // The stored ordinal indexes OpenState.values(). An int outside 0 to values().length-1
        // throws ArrayIndexOutOfBoundsException.
        OpenState openState = OpenState.values()[source.readInt()];
        int bedCount = source.readInt();
        OpenTimesWrapper openTimes = source.readParcelable(OpenTimesWrapper.class.getClassLoader());
        Set<Label> labels = ParcelableUtils.setFromIntArray(source.createIntArray(), Label.class);

        // Only the order of the reads above must match writeParcel. The builder calls may follow
        // any order, which is why notificationDistance is applied near the end.
        return HutSnippet.builder()
            .id(id)
            .set("localId", localId)
            .title(title)
            .category(category.value())
            .point(point.value())
            .primaryImage(primaryImage.value())
            .meta(meta.value())
            .primaryRegion(primaryRegion.value())
            .communityInfo(communityInfo.value())
            .properties(properties)
            .seals(seals)
            .priceInfo(priceInfo.value())
            .i18n(i18n.value())
            .openState(openState)
            .bedCount(bedCount)
            .openTimes(openTimes.value())
            .notificationDistance(notificationDistance)
            .labels(labels)
            .build();
    }

    public static final Parcelable.Creator<HutSnippetWrapper> CREATOR = new Parcelable.Creator<HutSnippetWrapper>() {
        @Override
        public HutSnippetWrapper createFromParcel(Parcel source) {
            return new HutSnippetWrapper(source);
        }

        @Override
        public HutSnippetWrapper[] newArray(int size) {
            return new HutSnippetWrapper[size];
        }
    };
}
