/*
 * Serializes a TourSnippet into an Android Parcel and restores it, passing each nested object to
 * its own wrapper from this package. writeParcel writes the ids and title, then the wrapped
 * category, location, bounding box, image, meta, labels, region and community info. It continues
 * with the property and seal tag lists, rating, metrics and i18n, the stage-tour flag and finally
 * the stage-info and difficulty lists. readParcel reads exactly that sequence, so the two methods
 * must change together.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Difficulty;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.StageTourInfo;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;
import java.util.Set;

class TourSnippetWrapper extends BaseParcelableWrapper<TourSnippet> {

    public static final Parcelable.Creator<TourSnippetWrapper> CREATOR = new Parcelable.Creator<TourSnippetWrapper>() {
        @Override
        public TourSnippetWrapper createFromParcel(Parcel in) {
            return new TourSnippetWrapper(in);
        }

        @Override
        public TourSnippetWrapper[] newArray(int size) {
            return new TourSnippetWrapper[size];
        }
    };

    TourSnippetWrapper(TourSnippet value) {
        super(value);
    }

    private TourSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(TourSnippet value, Parcel dest, int flags) {
        // id and localId come from the snippet's generic key lookup with a String cast, so a
        // non-String value under either key throws ClassCastException.
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");
        dest.writeString(id);
        dest.writeString(localId);

        dest.writeString(value.getTitle());

        dest.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
        dest.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
        dest.writeParcelable(new BoundingBoxWrapper(value.getBbox()), flags);
        dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        // Labels are written as a single int array produced by ParcelableUtils.asIntArray and
        // rebuilt into a Set<Label> on read by ParcelableUtils.setFromIntArray with Label.class,
        // so the two helpers must agree on the encoding.
        dest.writeIntArray(ParcelableUtils.asIntArray(value.getLabels()));
        dest.writeParcelable(new RelatedRegionWrapper(value.getPrimaryRegion()), flags);
        dest.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);

        // Properties and seals are both written as TagWrapper arrays through one reused local.
        // Because they share a type, swapping their order here or on read would still parse and
        // would silently exchange the two lists. With two properties and no seals, the first array
        // has length 2 and the second length 0.
        TagWrapper[] tagWrappers = new TagWrapper[value.getProperties().size()];
        for (int i = 0; i < tagWrappers.length; i++) {
            tagWrappers[i] = new TagWrapper(value.getProperties().get(i));
        }
        dest.writeTypedArray(tagWrappers, flags);

        tagWrappers = new TagWrapper[value.getSeals().size()];
        for (int i = 0; i < tagWrappers.length; i++) {
            tagWrappers[i] = new TagWrapper(value.getSeals().get(i));
        }
        dest.writeTypedArray(tagWrappers, flags);

        dest.writeParcelable(new RatingInfoWrapper(value.getRatingInfo()), flags);
        dest.writeParcelable(new MetricsWrapper(value.getMetrics()), flags);
        dest.writeParcelable(new I18nWrapper(value.getI18n()), flags);

        // The stage-tour flag is one byte, 1 or 0; readParcel treats any non-zero byte as true.
        dest.writeByte((byte) (value.isStagesTour() ? 1 : 0));

        // Like properties and seals, this list and the difficulties list must be non-null, because
        // each size is used to allocate its wrapper array.
        StageTourInfoWrapper[] stageTourInfoWrappers = new StageTourInfoWrapper[value.getStageTourInfo().size()];
        for (int i = 0; i < stageTourInfoWrappers.length; i++) {
            stageTourInfoWrappers[i] = new StageTourInfoWrapper(value.getStageTourInfo().get(i));
        }
        dest.writeTypedArray(stageTourInfoWrappers, flags);

        DifficultyWrapper[] difficultyWrappers = new DifficultyWrapper[value.getDifficulties().size()];
        for (int i = 0; i < difficultyWrappers.length; i++) {
            difficultyWrappers[i] = new DifficultyWrapper(value.getDifficulties().get(i));
        }
        dest.writeTypedArray(difficultyWrappers, flags);
    }

    @Override
    protected TourSnippet readParcel(Parcel in) {
        String id = in.readString();
        String localId = in.readString();

        String title = in.readString();

        CategoryWrapper categoryWrapper = in.readParcelable(CategoryWrapper.class.getClassLoader());
        ApiLocationWrapper pointWrapper = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
        BoundingBoxWrapper bboxWrapper = in.readParcelable(BoundingBoxWrapper.class.getClassLoader());
        IdObjectWrapper primaryImageWrapper = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper metaWrapper = in.readParcelable(MetaWrapper.class.getClassLoader());
        // Labels are read between meta and primary region, the same slot writeParcel uses for the
        // int array.
        Set<Label> labels = ParcelableUtils.setFromIntArray(in.createIntArray(), Label.class);
        RelatedRegionWrapper primaryRegionWrapper = in.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfoWrapper = in.readParcelable(CommunityInfoWrapper.class.getClassLoader());

        // The first tag array read holds the properties and the second holds the seals, matching
        // the write order.
        List<Tag> propertyList = ParcelableUtils.asList(in.createTypedArray(TagWrapper.CREATOR));
        List<Tag> sealList = ParcelableUtils.asList(in.createTypedArray(TagWrapper.CREATOR));

        RatingInfoWrapper ratingInfoWrapper = in.readParcelable(RatingInfoWrapper.class.getClassLoader());
        MetricsWrapper metricsWrapper = in.readParcelable(MetricsWrapper.class.getClassLoader());
        I18nWrapper i18nWrapper = in.readParcelable(I18nWrapper.class.getClassLoader());

        boolean isStageTour = in.readByte() != 0;
        List<StageTourInfo> stageTourInfoList = ParcelableUtils.asList(in.createTypedArray(StageTourInfoWrapper.CREATOR));
        List<Difficulty> difficulties = ParcelableUtils.asList(in.createTypedArray(DifficultyWrapper.CREATOR));

        // localId goes back through the generic set call under the key it was read from, and each
        // wrapper's value() unwraps the restored nested object.
        return TourSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .category(categoryWrapper.value())
                .point(pointWrapper.value())
                .bbox(bboxWrapper.value())
                .primaryImage(primaryImageWrapper.value())
                .meta(metaWrapper.value())
                .labels(labels)
                .primaryRegion(primaryRegionWrapper.value())
                .communityInfo(communityInfoWrapper.value())
                .properties(propertyList)
                .seals(sealList)
                .ratingInfo(ratingInfoWrapper.value())
                .metrics(metricsWrapper.value())
                .i18n(i18nWrapper.value())
                .isStagesTour(isStageTour)
                .stageTourInfo(stageTourInfoList)
                .difficulties(difficulties)
                .build();
    }
}
