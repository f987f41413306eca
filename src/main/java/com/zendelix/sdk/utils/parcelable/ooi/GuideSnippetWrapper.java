/*
 * Converts a GuideSnippet to and from a Parcel. The ids, the title and the teaser text are written
 * as strings, and the image, meta, i18n, point and bounding box are written as nested wrappers.
 * readParcel mirrors the write sequence one to one before calling GuideSnippet.builder(), so
 * adding a field means inserting both a write and a read at the same position.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class GuideSnippetWrapper extends BaseParcelableWrapper<GuideSnippet> {

    GuideSnippetWrapper(GuideSnippet value) {
        super(value);
    }

    private GuideSnippetWrapper(Parcel source) {
        super(source);
    }

    @Override
    protected void writeParcel(GuideSnippet value, Parcel dest, int flags) {
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");
        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(value.getTitle());
        dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        dest.writeParcelable(new I18nWrapper(value.getI18n()), flags);
        dest.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
        // The bounding box follows the point in the stream. The read side must fetch location
        // before bbox even though the builder below receives them in the opposite order.
        dest.writeParcelable(new BoundingBoxWrapper(value.getBbox()), flags);
        dest.writeString(value.getTeaserText());
    }

    @Override
    protected GuideSnippet readParcel(Parcel source) {
        String id = source.readString();
        String localId = source.readString();
        String title = source.readString();
        IdObjectWrapper primaryImage = source.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper meta = source.readParcelable(MetaWrapper.class.getClassLoader());
        I18nWrapper i18n = source.readParcelable(I18nWrapper.class.getClassLoader());
        ApiLocationWrapper location = source.readParcelable(ApiLocationWrapper.class.getClassLoader());
        BoundingBoxWrapper bbox = source.readParcelable(BoundingBoxWrapper.class.getClassLoader());
        String teaserText = source.readString();

        // Builder calls may come in any order. The id goes through id(), while localId is stored
        // with the generic set, mirroring how writeParcel fetched them.
        return GuideSnippet.builder()
            .id(id)
            .set("localId", localId)
            .title(title)
            .primaryImage(primaryImage.value())
            .meta(meta.value())
            .i18n(i18n.value())
            .bbox(bbox.value())
            .point(location.value())
            .teaserText(teaserText)
            .build();
    }

    /**
     * Android finds this public static field by name to recreate wrappers. createFromParcel routes
     * to the private Parcel constructor, and newArray serves array allocation.
     */
    public static final Parcelable.Creator<GuideSnippetWrapper> CREATOR = new Parcelable.Creator<GuideSnippetWrapper>() {
        @Override
        public GuideSnippetWrapper createFromParcel(Parcel source) {
            return new GuideSnippetWrapper(source);
        }

        @Override
        public GuideSnippetWrapper[] newArray(int size) {
            return new GuideSnippetWrapper[size];
        }
    };
}
