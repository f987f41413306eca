/*
 * Moves a PoiSnippet through a Parcel by writing its fields as strings, a double, nested wrapper
 * Parcelables, a typed array of tag wrappers and an int array of labels, then reading the same
 * sequence back and feeding it to the PoiSnippet builder. Each nested object type has its own
 * wrapper class, so this class only decides the order and the containers. The write and read
 * sequences must stay aligned field for field; the builder calls at the end may come in any order,
 * which is why notificationDistance is set near the end though it sits before the tags in the
 * parcel.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;
import java.util.Set;

class PoiSnippetWrapper extends BaseParcelableWrapper<PoiSnippet> {

    public static final Parcelable.Creator<PoiSnippetWrapper> CREATOR = new Parcelable.Creator<PoiSnippetWrapper>() {
        @Override
        public PoiSnippetWrapper createFromParcel(Parcel in) {
            return new PoiSnippetWrapper(in);
        }

        @Override
        public PoiSnippetWrapper[] newArray(int size) {
            return new PoiSnippetWrapper[size];
        }
    };

    PoiSnippetWrapper(PoiSnippet object) {
        super(object);
    }

    private PoiSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(PoiSnippet object, Parcel out, int flags) {
        String id = (String) object.get("id");
        String localId = (String) object.get("localId");
        out.writeString(id);
        out.writeString(localId);
        out.writeString(object.getTitle());
        // Each nested part is wrapped first because writeParcelable needs a Parcelable; it records
        // the wrapper's class so the read side can resolve it with that class's loader.
        out.writeParcelable(new CategoryWrapper(object.getCategory()), flags);
        out.writeParcelable(new ApiLocationWrapper(object.getPoint()), flags);
        out.writeParcelable(new IdObjectWrapper(object.getPrimaryImage()), flags);
        out.writeParcelable(new MetaWrapper(object.getMeta()), flags);
        out.writeParcelable(new RelatedRegionWrapper(object.getPrimaryRegion()), flags);
        out.writeParcelable(new CommunityInfoWrapper(object.getCommunityInfo()), flags);
        // notificationDistance is written as a raw double between the community info and the tag
        // array, and readParcel reads it at the same position.
        out.writeDouble(object.getNotificationDistance());
        // Properties are copied into a TagWrapper array so writeTypedArray can write the length
        // and then each element; an empty list gives a zero-length array.
        TagWrapper[] props = new TagWrapper[object.getProperties().size()];
        for (int i = 0; i < props.length; i++) {
            props[i] = new TagWrapper(object.getProperties().get(i));
        }
        out.writeTypedArray(props, flags);
        out.writeParcelable(new I18nWrapper(object.getI18n()), flags);
        out.writeString(object.getTeaserText());
        out.writeParcelable(new OpenTimesWrapper(object.getOpenTimes()), flags);
        // Label Set
        out.writeIntArray(ParcelableUtils.asIntArray(object.getLabels()));
    }

    @Override
    protected PoiSnippet readParcel(Parcel in) {
        String id = in.readString();
        String localId = in.readString();
        String title = in.readString();
        CategoryWrapper category = (CategoryWrapper) in.readParcelable(CategoryWrapper.class.getClassLoader());
        ApiLocationWrapper point = (ApiLocationWrapper) in.readParcelable(ApiLocationWrapper.class.getClassLoader());
        IdObjectWrapper primaryImage = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper meta = in.readParcelable(MetaWrapper.class.getClassLoader());
        RelatedRegionWrapper primaryRegion = in.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfo = in.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        double notificationDistance = in.readDouble();
        // createTypedArray uses TagWrapper.CREATOR to rebuild the array written above, and asList
        // turns it back into the properties list; a snippet with three tags writes length 3 and
        // reads three wrappers.
        TagWrapper[] tagArray = in.createTypedArray(TagWrapper.CREATOR);
        List<Tag> properties = ParcelableUtils.asList(tagArray);
        I18nWrapper i18n = in.readParcelable(I18nWrapper.class.getClassLoader());
        String teaserText = in.readString();
        OpenTimesWrapper openTimes = in.readParcelable(OpenTimesWrapper.class.getClassLoader());
        int[] labelsOrdinals = in.createIntArray();
        Set<Label> labels = ParcelableUtils.setFromIntArray(labelsOrdinals, Label.class);

        return PoiSnippet.builder()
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
}
