/*
 * Flattens a SocialGroupParticipant into an Android Parcel and rebuilds it from one. writeParcel
 * writes two id strings, five flag bytes and the inviter id, and readParcel reads those fields
 * back in the same order into SocialGroupParticipant.builder(). The static CREATOR recreates the
 * wrapper from a parcel through the private constructor, and SocialGroupSnippetWrapper uses it
 * when it reads participant arrays.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.SocialGroupParticipant;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class SocialGroupParticipantWrapper extends BaseParcelableWrapper<SocialGroupParticipant> {

  SocialGroupParticipantWrapper(SocialGroupParticipant socialGroupParticipant) {
    super(socialGroupParticipant);
  }

  private SocialGroupParticipantWrapper(Parcel in) {
    super(in);
  }

  @Override
  protected void writeParcel(SocialGroupParticipant toWrite, Parcel out, int flags) {
    // Both ids come from the object's generic get lookup and are cast, so a non-String value under
    // "id" or "localId" throws ClassCastException here.
    String id = (String) toWrite.get("id");
    String localId = (String) toWrite.get("localId");
    out.writeString(id);
    out.writeString(localId);
    // Each flag is one byte, 1 for true and 0 for false, and readParcel treats any non-zero byte
    // as true.
    out.writeByte((byte) (toWrite.isOrganizer() ? 1 : 0));
    out.writeByte((byte) (toWrite.isAdmin() ? 1 : 0));
    out.writeByte((byte) (toWrite.isAccepted() ? 1 : 0));
    out.writeByte((byte) (toWrite.isRequestor() ? 1 : 0));
    out.writeByte((byte) (toWrite.isInvited() ? 1 : 0));
    out.writeString(toWrite.getInvitedById());
  }

  @Override
  protected SocialGroupParticipant readParcel(Parcel in) {
    // Parcel fields carry no names, so these reads must follow the write order exactly; swapping
    // two flag reads would silently swap, for example, the organizer and admin flags.
    String id = in.readString();
    String localId = in.readString();
    boolean isOrganizer = in.readByte() != 0;
    boolean isAdmin = in.readByte() != 0;
    boolean isAccepted = in.readByte() != 0;
    boolean isRequestor = in.readByte() != 0;
    boolean isInvited = in.readByte() != 0;
    String invitedById = in.readString();

    return SocialGroupParticipant.builder()
        .id(id)
        .set("localId", localId)
        .isOrganizer(isOrganizer)
        .isAdmin(isAdmin)
        .isAccepted(isAccepted)
        .isInvited(isInvited)
        .isRequestor(isRequestor)
        .invitedById(invitedById)
        .build();
  }

  /**
   * Android looks up this static CREATOR by name when unparceling. createFromParcel hands the
   * parcel to the private constructor, and newArray sizes the arrays that typed-array reads fill.
   */
  public static final Parcelable.Creator<SocialGroupParticipantWrapper> CREATOR = new Parcelable.Creator<SocialGroupParticipantWrapper>() {
    @Override
    public SocialGroupParticipantWrapper createFromParcel(Parcel in) {
      return new SocialGroupParticipantWrapper(in);
    }

    @Override
    public SocialGroupParticipantWrapper[] newArray(int size) {
      return new SocialGroupParticipantWrapper[size];
    }
  };

}
