/*
 * Parcels a SocialGroupSnippet by writing its ids, title, group state, activity categories,
 * participants, texts and primary image, and readParcel rebuilds it from the same sequence. Nested
 * values go through their own wrappers: CategoryWrapper and SocialGroupParticipantWrapper as typed
 * arrays, TextsWrapper and IdObjectWrapper as single parcelables. Each list is copied into a
 * wrapper array before writing and turned back into a list with ParcelableUtils.asList after
 * reading.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.GroupState;
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant;
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class SocialGroupSnippetWrapper extends BaseParcelableWrapper<SocialGroupSnippet> {

  SocialGroupSnippetWrapper(SocialGroupSnippet socialGroupSnippet) {
    super(socialGroupSnippet);
  }

  private SocialGroupSnippetWrapper(Parcel in) {
    super(in);
  }

  @Override
  protected void writeParcel(SocialGroupSnippet toWrite, Parcel out, int flags) {
    String id = (String) toWrite.get("id");
    String localId = (String) toWrite.get("localId");
    out.writeString(id);
    out.writeString(localId);

    out.writeString(toWrite.getTitle());

    // Group state travels as its ordinal, and readParcel indexes GroupState.values() with it, so
    // both sides depend on the same constant order. getGroupState() must be non-null here, or
    // ordinal() throws.
    out.writeInt(toWrite.getGroupState().ordinal());

    // Activities are copied into a CategoryWrapper array of the same length so that
    // writeTypedArray can write the count followed by each element. With three activities, the
    // array holds wrappers at indexes 0 to 2.
    CategoryWrapper[] categories = new CategoryWrapper[toWrite.getActivities().size()];
    for (int i = 0; i < categories.length; i++) {
      Category c = toWrite.getActivities().get(i);
      categories[i] = new CategoryWrapper(c);
    }
    out.writeTypedArray(categories, flags);

    SocialGroupParticipantWrapper[] participantWrappers = new SocialGroupParticipantWrapper[toWrite.getParticipants().size()];
    for (int i = 0; i < participantWrappers.length; i++) {
      participantWrappers[i] = new SocialGroupParticipantWrapper(toWrite.getParticipants().get(i));
    }
    out.writeTypedArray(participantWrappers, flags);

    // Texts and primary image are written with writeParcelable, which records each wrapper's class
    // name so that readParcelable can find the matching CREATOR through the given class loader.
    out.writeParcelable(new TextsWrapper(toWrite.getTexts()), flags);

    out.writeParcelable(new IdObjectWrapper(toWrite.getPrimaryImage()), flags);
  }

  /**
   * The suppression covers the inspection warnings about calling value() on the readParcelable
   * results below.
   */
  @SuppressWarnings("ConstantConditions")
  @Override
  protected SocialGroupSnippet readParcel(Parcel in) {
    String id = in.readString();
    String localId = in.readString();
    String title = in.readString();

    GroupState groupState = GroupState.values()[in.readInt()];

    // The typed arrays must be created with the same CREATOR types and in the same order as they
    // were written: categories first, then participants.
    List<Category> activities = ParcelableUtils.asList(in.createTypedArray(CategoryWrapper.CREATOR));
    List<SocialGroupParticipant> participants = ParcelableUtils.asList(in.createTypedArray(SocialGroupParticipantWrapper.CREATOR));
    TextsWrapper texts = in.readParcelable(TextsWrapper.class.getClassLoader());
    IdObjectWrapper primaryImage = in.readParcelable(IdObjectWrapper.class.getClassLoader());

    return SocialGroupSnippet.builder()
        .id(id)
        .set("localId", localId)
        .title(title)
        .primaryImage(primaryImage.value())
        .groupState(groupState)
        .activities(activities)
        .participants(participants)
        .texts(texts.value())
        .build();
  }

  public static final Parcelable.Creator<SocialGroupSnippetWrapper> CREATOR = new Parcelable.Creator<SocialGroupSnippetWrapper>() {
    @Override
    public SocialGroupSnippetWrapper createFromParcel(Parcel in) {
      return new SocialGroupSnippetWrapper(in);
    }

    @Override
    public SocialGroupSnippetWrapper[] newArray(int size) {
      return new SocialGroupSnippetWrapper[size];
    }
  };

}
