/*
 * Serializes a WebcamSnippet into an Android Parcel and back, with writeParcel and readParcel
 * walking the same field sequence. That sequence is the id and localId from the generic get
 * accessor, the title, seven wrapped nested values, a typed array of property tags, the I18n
 * wrapper and finally the teaser text. Each nested object rides in its own wrapper class and is
 * unwrapped with value() before WebcamSnippet.builder() assembles the result. The CREATOR and the
 * private Parcel constructor bring parcels back in.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class WebcamSnippetWrapper extends BaseParcelableWrapper<WebcamSnippet> {

    public static final Parcelable.Creator<WebcamSnippetWrapper> CREATOR = new Parcelable.Creator<WebcamSnippetWrapper>() {
        @Override
        public WebcamSnippetWrapper createFromParcel(Parcel parcel) {
            return new WebcamSnippetWrapper(parcel);
        }

        @Override
        public WebcamSnippetWrapper[] newArray(int size) {
            return new WebcamSnippetWrapper[size];
        }
    };

    WebcamSnippetWrapper(WebcamSnippet snippet) {
        super(snippet);
    }

    private WebcamSnippetWrapper(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected void writeParcel(WebcamSnippet value, Parcel dest, int flags) {
        // A non-String stored under id or localId fails the cast with ClassCastException.
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");
        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(value.getTitle());
        dest.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
        dest.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
        dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        dest.writeParcelable(new DetailsWrapper(value.getDetails()), flags);
        dest.writeParcelable(new RelatedRegionWrapper(value.getPrimaryRegion()), flags);
        dest.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);
        // The properties list must be non-null, since its size sets the array length. Each Tag is
        // wrapped so writeTypedArray can call the wrapper's writeToParcel; for three tags this
        // writes the count 3 followed by three TagWrapper entries.
        TagWrapper[] properties = new TagWrapper[value.getProperties().size()];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new TagWrapper(value.getProperties().get(i));
        }
        dest.writeTypedArray(properties, flags);
        dest.writeParcelable(new I18nWrapper(value.getI18n()), flags);
        dest.writeString(value.getTeaserText());
    }

    @Override
    protected WebcamSnippet readParcel(Parcel source) {
        // Every read mirrors a write above; the typed array sits between the CommunityInfo wrapper
        // and the I18n wrapper and must stay there.
        String id = source.readString();
        String localId = source.readString();
        String title = source.readString();
        CategoryWrapper category = source.readParcelable(CategoryWrapper.class.getClassLoader());
        ApiLocationWrapper point = source.readParcelable(ApiLocationWrapper.class.getClassLoader());
        IdObjectWrapper image = source.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper meta = source.readParcelable(MetaWrapper.class.getClassLoader());
        DetailsWrapper details = source.readParcelable(DetailsWrapper.class.getClassLoader());
        RelatedRegionWrapper primaryRegion = source.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfo = source.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        // createTypedArray reads the stored count and rebuilds each element through
        // TagWrapper.CREATOR. Three written tags come back as a three-element array, which
        // ParcelableUtils.asList turns into the List<Tag> for the builder.
        List<Tag> properties = ParcelableUtils.asList(source.createTypedArray(TagWrapper.CREATOR));
        I18nWrapper i18n = source.readParcelable(I18nWrapper.class.getClassLoader());
        String teaserText = source.readString();
        return WebcamSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .category(category.value())
                .point(point.value())
                .primaryImage(image.value())
                .meta(meta.value())
                .details(details.value())
                .primaryRegion(primaryRegion.value())
                .communityInfo(communityInfo.value())
                .properties(properties)
                .i18n(i18n.value())
                .teaserText(teaserText)
                .build();
    }
}
