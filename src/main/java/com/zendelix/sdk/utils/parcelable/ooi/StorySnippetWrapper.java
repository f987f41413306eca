/*
 * Parcels a StorySnippet: its ids and title, then seven nested values, each through its own
 * wrapper (category, location point, primary image, meta, primary region, community info and
 * i18n), followed by the teaser text, labels and tag properties. readParcel reads the same items
 * in the same order, unwraps each nested wrapper with value() and feeds StorySnippet.builder().
 * Tag properties travel as a TagWrapper typed array and come back as a list through
 * ParcelableUtils.asList.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;
import java.util.Set;

class StorySnippetWrapper extends BaseParcelableWrapper<StorySnippet> {

  StorySnippetWrapper(StorySnippet storySnippet) {
    super(storySnippet);
  }

  private StorySnippetWrapper(Parcel in) {
    super(in);
  }

  @Override
  protected void writeParcel(StorySnippet toWrite, Parcel out, int flags) {
    // Both ids come from the generic get lookup and are cast to String. On read, the id goes to
    // the builder's id(), while localId goes back through set("localId").
    String id = (String) toWrite.get("id");
    String localId = (String) toWrite.get("localId");
    out.writeString(id);
    out.writeString(localId);

    out.writeString(toWrite.getTitle());

    // Each of the seven writeParcelable calls below records the wrapper class before its data.
    // readParcel must request them in this same order: category, point, primary image, meta,
    // primary region, community info, i18n.
    out.writeParcelable(new CategoryWrapper(toWrite.getCategory()), flags);

    out.writeParcelable(new ApiLocationWrapper(toWrite.getPoint()), flags);

    out.writeParcelable(new IdObjectWrapper(toWrite.getPrimaryImage()), flags);

    out.writeParcelable(new MetaWrapper(toWrite.getMeta()), flags);

    out.writeParcelable(new RelatedRegionWrapper(toWrite.getPrimaryRegion()), flags);

    out.writeParcelable(new CommunityInfoWrapper(toWrite.getCommunityInfo()), flags);

    out.writeParcelable(new I18nWrapper(toWrite.getI18n()), flags);

    out.writeString(toWrite.getTeaserText());

    // Labels become an int array through ParcelableUtils, and readParcel reverses this with
    // setFromIntArray and Label.class to get a Set.
    out.writeIntArray(ParcelableUtils.asIntArray(toWrite.getLabels()));

    // Properties are Tag objects. With two tags, the typed array writes a count of 2 and two
    // wrapped entries, which readParcel turns back into a two-element list.
    TagWrapper[] tagWrappers = new TagWrapper[toWrite.getProperties().size()];
    for (int i = 0; i < tagWrappers.length; i++) {
      tagWrappers[i] = new TagWrapper(toWrite.getProperties().get(i));
    }
    out.writeTypedArray(tagWrappers, flags);
  }

  @Override
  protected StorySnippet readParcel(Parcel in) {
    String id = in.readString();
    String localId = in.readString();
    String title = in.readString();

    CategoryWrapper category = in.readParcelable(CategoryWrapper.class.getClassLoader());
    ApiLocationWrapper point = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
    IdObjectWrapper primaryImage = in.readParcelable(IdObjectWrapper.class.getClassLoader());
    MetaWrapper meta = in.readParcelable(MetaWrapper.class.getClassLoader());
    RelatedRegionWrapper primaryRegion = in.readParcelable(RelatedRegionWrapper.class.getClassLoader());
    CommunityInfoWrapper communityInfo = in.readParcelable(CommunityInfoWrapper.class.getClassLoader());
    I18nWrapper i18n = in.readParcelable(I18nWrapper.class.getClassLoader());

    // Teaser text, labels and tags follow the nested parcelables, so a new nested value must be
    // inserted at the same position in both methods.
    String teaserText = in.readString();
    Set<Label> labels = ParcelableUtils.setFromIntArray(in.createIntArray(), Label.class);
    List<Tag> tags = ParcelableUtils.asList(in.createTypedArray(TagWrapper.CREATOR));

    return StorySnippet.builder()
        .id(id)
        .set("localId", localId)
        .title(title)
        .category(category.value())
        .point(point.value())
        .primaryImage(primaryImage.value())
        .meta(meta.value())
        .primaryRegion(primaryRegion.value())
        .communityInfo(communityInfo.value())
        .i18n(i18n.value())
        .teaserText(teaserText)
        .labels(labels)
        .properties(tags)
        .build();
  }

  public static final Parcelable.Creator<StorySnippetWrapper> CREATOR = new Parcelable.Creator<StorySnippetWrapper>() {
    @Override
    public StorySnippetWrapper createFromParcel(Parcel in) {
      return new StorySnippetWrapper(in);
    }

    @Override
    public StorySnippetWrapper[] newArray(int size) {
      return new StorySnippetWrapper[size];
    }
  };

}
