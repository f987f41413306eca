/*
 * Carries an OrganizationSnippet across an Android Parcel by writing a fixed sequence of values in
 * writeParcel and reading them back in the same sequence in readParcel, which rebuilds the snippet
 * through its builder. Nested parts such as category, primary image, meta, i18n and stats travel
 * as their own wrapper Parcelables, and the label set travels as an int array. A Parcel is read
 * strictly in write order, so adding, removing or reordering a field in one method needs the same
 * change in the other.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

class OrganizationSnippetWrapper extends BaseParcelableWrapper<OrganizationSnippet> {

    /**
     * Creator the Android framework uses to rebuild wrappers from a Parcel; it routes into the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<OrganizationSnippetWrapper> CREATOR = new Parcelable.Creator<OrganizationSnippetWrapper>() {
        @Override
        public OrganizationSnippetWrapper createFromParcel(Parcel in) {
            return new OrganizationSnippetWrapper(in);
        }

        @Override
        public OrganizationSnippetWrapper[] newArray(int size) {
            return new OrganizationSnippetWrapper[size];
        }
    };

    OrganizationSnippetWrapper(OrganizationSnippet object) {
        super(object);
    }

    private OrganizationSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(OrganizationSnippet object, Parcel out, int flags) {
        // id and localId are fetched by key through the snippet's generic get() and cast to
        // String, so the stored values must be strings or null for the cast to succeed.
        String id = (String) object.get("id");
        String localId = (String) object.get("localId");
        out.writeString(id);
        out.writeString(localId);
        out.writeString(object.getTitle());
        out.writeParcelable(new CategoryWrapper(object.getCategory()), flags);
        out.writeParcelable(new IdObjectWrapper(object.getPrimaryImage()), flags);
        out.writeParcelable(new MetaWrapper(object.getMeta()), flags);
        out.writeParcelable(new I18nWrapper(object.getI18n()), flags);
        out.writeString(object.getTeaserText());
        out.writeParcelable(new StatsWrapper(object.getStats()), flags);
        // Label Set
        out.writeIntArray(ParcelableUtils.asIntArray(object.getLabels()));
    }

    @Override
    protected OrganizationSnippet readParcel(Parcel in) {
        String id = in.readString();
        String localId = in.readString();
        String title = in.readString();
        // readParcelable needs a class loader that can resolve the wrapper class recorded in the
        // parcel, and each nested wrapper is read back at the position it was written.
        CategoryWrapper category = (CategoryWrapper) in.readParcelable(CategoryWrapper.class.getClassLoader());
        IdObjectWrapper primaryImage = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper meta = in.readParcelable(MetaWrapper.class.getClassLoader());
        I18nWrapper i18n = in.readParcelable(I18nWrapper.class.getClassLoader());
        String teaserText = in.readString();
        StatsWrapper stats = in.readParcelable(StatsWrapper.class.getClassLoader());
        // The label set comes back as the int array written last, and setFromIntArray turns it
        // back into a Set of Label values for the builder.
        int[] labelsOrdinals = in.createIntArray();
        Set<Label> labels = ParcelableUtils.setFromIntArray(labelsOrdinals, Label.class);
        return OrganizationSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .category(category.value())
                .primaryImage(primaryImage.value())
                .meta(meta.value())
                .i18n(i18n.value())
                .teaserText(teaserText)
                .stats(stats.value())
                .labels(labels)
                .build();
    }
}
