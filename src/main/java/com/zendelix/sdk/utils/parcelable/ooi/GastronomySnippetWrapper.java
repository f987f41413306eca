/*
 * Converts a GastronomySnippet to and from an Android Parcel as one flat, ordered stream of
 * fields. writeParcel writes strings and numbers directly, wraps each nested object in its own
 * wrapper, turns the tag list into a typed array and turns the label set into an int array.
 * readParcel must consume exactly that sequence in the same order, then passes every piece to
 * GastronomySnippet.builder().
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;
import java.util.Set;

class GastronomySnippetWrapper extends BaseParcelableWrapper<GastronomySnippet> {

    GastronomySnippetWrapper(GastronomySnippet value) {
        super(value);
    }

    private GastronomySnippetWrapper(Parcel source) {
        super(source);
    }

    @Override
    protected void writeParcel(GastronomySnippet value, Parcel dest, int flags) {
        // Both ids are fetched by key through the generic getter and cast. A non-String value
        // under either key throws ClassCastException here, while a null is still written because
        // writeString accepts null.
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");
        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(value.getTitle());
        // Each nested value goes into a freshly created wrapper, so the parcel always holds a
        // non-null wrapper. The matching readParcelable therefore returns an object, and calling
        // value() on it is safe.
        dest.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
        dest.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
        dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        dest.writeParcelable(new RelatedRegionWrapper(value.getPrimaryRegion()), flags);
        dest.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);
        // The distance sits between communityInfo and the properties in the stream. The builder
        // sets it late, but only the read order has to match this position.
        dest.writeDouble(value.getNotificationDistance());
        // getProperties() must not be null, since size() is called on it. For three tags, three
        // TagWrapper are built, and writeTypedArray stores the count 3 and then each element. An
        // empty list writes 0 and reads back as an empty array.
        TagWrapper[] properties = new TagWrapper[value.getProperties().size()];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new TagWrapper(value.getProperties().get(i));
        }
        dest.writeTypedArray(properties, flags);
        dest.writeParcelable(new I18nWrapper(value.getI18n()), flags);
        dest.writeString(value.getTeaserText());
        dest.writeParcelable(new OpenTimesWrapper(value.getOpenTimes()), flags);
        // ParcelableUtils.asIntArray encodes the labels here, and setFromIntArray with Label.class
        // decodes them on read, so the two helpers must stay in step.
        dest.writeIntArray(ParcelableUtils.asIntArray(value.getLabels()));
    }

    @Override
    protected GastronomySnippet readParcel(Parcel source) {
        String id = source.readString();
        String localId = source.readString();
        String title = source.readString();
        CategoryWrapper category = source.readParcelable(CategoryWrapper.class.getClassLoader());
        ApiLocationWrapper point = source.readParcelable(ApiLocationWrapper.class.getClassLoader());
        IdObjectWrapper primaryImage = source.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper meta = source.readParcelable(MetaWrapper.class.getClassLoader());
        RelatedRegionWrapper primaryRegion = source.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfo = source.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        double notificationDistance = source.readDouble();
        List<Tag> properties = ParcelableUtils.asList(source.createTypedArray(TagWrapper.CREATOR));
        I18nWrapper i18n = source.readParcelable(I18nWrapper.class.getClassLoader());
        String teaserText = source.readString();
        OpenTimesWrapper openTimes = source.readParcelable(OpenTimesWrapper.class.getClassLoader());
        Set<Label> labels = ParcelableUtils.setFromIntArray(source.createIntArray(), Label.class);

        return GastronomySnippet.builder()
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
            .i18n(i18n.value())
            .teaserText(teaserText)
            .openTimes(openTimes.value())
            .notificationDistance(notificationDistance)
            .labels(labels)
            .build();
    }

    public static final Parcelable.Creator<GastronomySnippetWrapper> CREATOR = new Parcelable.Creator<GastronomySnippetWrapper>() {
        @Override
        public GastronomySnippetWrapper createFromParcel(Parcel source) {
            return new GastronomySnippetWrapper(source);
        }

        @Override
        public GastronomySnippetWrapper[] newArray(int size) {
            return new GastronomySnippetWrapper[size];
        }
    };
}
