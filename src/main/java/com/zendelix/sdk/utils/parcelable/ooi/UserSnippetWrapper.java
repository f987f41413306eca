/*
 * Flattens a UserSnippet into an Android Parcel and rebuilds it, with writeParcel and readParcel
 * keeping the same field order. That order is two strings taken from the generic get accessor, the
 * title, five wrapped nested values, the teaser text, the labels and the stats. Nested objects
 * travel inside their own wrapper classes and come back through value() before reaching
 * UserSnippet.builder(). The CREATOR and the private Parcel constructor handle incoming parcels.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

class UserSnippetWrapper extends BaseParcelableWrapper<UserSnippet> {

    public static final Parcelable.Creator<UserSnippetWrapper> CREATOR = new Parcelable.Creator<UserSnippetWrapper>() {
        @Override
        public UserSnippetWrapper createFromParcel(Parcel parcel) {
            return new UserSnippetWrapper(parcel);
        }

        @Override
        public UserSnippetWrapper[] newArray(int size) {
            return new UserSnippetWrapper[size];
        }
    };

    UserSnippetWrapper(UserSnippet userSnippet) {
        super(userSnippet);
    }

    private UserSnippetWrapper(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected void writeParcel(UserSnippet value, Parcel dest, int flags) {
        // The keys id and localId are read through get and cast, so a non-String entry throws
        // ClassCastException before anything is written.
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");
        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(value.getTitle());
        dest.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
        dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        dest.writeParcelable(new RelatedRegionWrapper(value.getPrimaryRegion()), flags);
        dest.writeParcelable(new I18nWrapper(value.getI18n()), flags);
        dest.writeString(value.getTeaserText());
        // Labels go out as an int array made by ParcelableUtils.asIntArray and come back through
        // setFromIntArray with Label.class, so the two helpers must agree on how a Label maps to
        // an int.
        dest.writeIntArray(ParcelableUtils.asIntArray(value.getLabels()));
        dest.writeParcelable(new StatsWrapper(value.getStats()), flags);
    }

    @Override
    protected UserSnippet readParcel(Parcel source) {
        // Reads follow writeParcel exactly, including the teaser string between the I18n wrapper
        // and the labels array; a reordered line makes later reads pick up the wrong data.
        String id = source.readString();
        String localId = source.readString();
        String title = source.readString();
        CategoryWrapper category = source.readParcelable(CategoryWrapper.class.getClassLoader());
        IdObjectWrapper primaryImage = source.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper meta = source.readParcelable(MetaWrapper.class.getClassLoader());
        RelatedRegionWrapper primaryRegion = source.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        I18nWrapper i18n = source.readParcelable(I18nWrapper.class.getClassLoader());
        String teaserText = source.readString();
        Set<Label> labels = ParcelableUtils.setFromIntArray(source.createIntArray(), Label.class);
        StatsWrapper stats = source.readParcelable(StatsWrapper.class.getClassLoader());
        return UserSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .category(category.value())
                .primaryImage(primaryImage.value())
                .meta(meta.value())
                .primaryRegion(primaryRegion.value())
                .i18n(i18n.value())
                .teaserText(teaserText)
                .labels(labels)
                .stats(stats.value())
                .build();
    }
}
