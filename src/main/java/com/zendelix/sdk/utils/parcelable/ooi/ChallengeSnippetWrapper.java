/*
 * Parcels a ChallengeSnippet by writing, in one fixed sequence, its identity strings, several
 * nested wrapper parcelables, its dates, a count, four flags, three lists and a teaser text. It
 * then reads that sequence back to fill ChallengeSnippet.builder(). Nested objects go through
 * their own wrappers (CategoryWrapper, IdObjectWrapper, CommunityInfoWrapper, MetaWrapper,
 * I18nWrapper, ChallengeGoalWrapper and ChallengeParticipantWrapper), so changing any of those
 * also changes this parcel's layout. The activity, sponsor and profile badge lists are boxed
 * element by element and sent as typed arrays.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.ProfileBadge;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class ChallengeSnippetWrapper extends BaseParcelableWrapper<ChallengeSnippet> {

    public static final Parcelable.Creator<ChallengeSnippetWrapper> CREATOR = new Parcelable.Creator<ChallengeSnippetWrapper>() {
        @Override
        public ChallengeSnippetWrapper createFromParcel(Parcel source) {
            return new ChallengeSnippetWrapper(source);
        }

        @Override
        public ChallengeSnippetWrapper[] newArray(int size) {
            return new ChallengeSnippetWrapper[size];
        }
    };

    ChallengeSnippetWrapper(ChallengeSnippet value) {
        super(value);
    }

    private ChallengeSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(ChallengeSnippet value, Parcel dest, int flags) {
        // As in CategoryWrapper, id and localId come from the generic get accessor cast to String.
        // On read they are restored through id() and set("localId", ...).
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");
        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(value.getTitle());
        // Each nested wrapper is written with writeParcelable, so its class name comes before its
        // contents. readParcel must therefore ask for the same wrapper type at the same position.
        dest.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
        dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        dest.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        dest.writeParcelable(new I18nWrapper(value.getI18n()), flags);
        dest.writeString(value.getHashtag());
        dest.writeString(value.getStartDateTime());
        dest.writeString(value.getEndDateTime());
        dest.writeInt(value.getParticipantsCount());
        // Each flag is stored as one byte, 1 for true and 0 for false, and is read back by
        // comparing the byte with 0. The four flags must keep this order on both sides.
        dest.writeByte((byte) (value.acceptTermsRequired() ? 1 : 0));
        dest.writeByte((byte) (value.hideLeaderboard() ? 1 : 0));
        dest.writeByte((byte) (value.allowUserComments() ? 1 : 0));
        dest.writeByte((byte) (value.allowUserMediaUpload() ? 1 : 0));
        // getActivities, getSponsoredBy and getProfileBadges must each return a non-null list
        // because size() is called on it. An empty list becomes a zero-length typed array.
        int size = value.getActivities().size();
        CategoryWrapper[] activitiesWrapper = new CategoryWrapper[size];
        for (int i = 0; i < size; i++) {
            activitiesWrapper[i] = new CategoryWrapper(value.getActivities().get(i));
        }
        dest.writeTypedArray(activitiesWrapper, flags);
        dest.writeParcelable(new ChallengeGoalWrapper(value.getGoal()), flags);
        dest.writeParcelable(new ChallengeParticipantWrapper(value.getChallengeParticipant()), flags);
        // Each typed array records its own length, which createTypedArray reads back, so none of
        // the three sizes is written separately.
        int size2 = value.getSponsoredBy().size();
        OrganizationSnippetWrapper[] sponsoredByWrapper = new OrganizationSnippetWrapper[size2];
        for (int i = 0; i < size2; i++) {
            sponsoredByWrapper[i] = new OrganizationSnippetWrapper(value.getSponsoredBy().get(i));
        }
        dest.writeTypedArray(sponsoredByWrapper, flags);
        dest.writeString(value.getTeaserText());
        int size3 = value.getProfileBadges().size();
        ProfileBadgeWrapper[] profileBadgesWrapper = new ProfileBadgeWrapper[size3];
        for (int i = 0; i < size3; i++) {
            profileBadgesWrapper[i] = new ProfileBadgeWrapper(value.getProfileBadges().get(i));
        }
        dest.writeTypedArray(profileBadgesWrapper, flags);
    }

    @Override
    protected ChallengeSnippet readParcel(Parcel in) {
        // The reads mirror writeParcel field by field: three strings, five nested wrappers, three
        // strings, an int, four flag bytes, a typed array, two nested wrappers, a typed array, a
        // string and a final typed array.
        String id = in.readString();
        String localId = in.readString();
        String title = in.readString();
        CategoryWrapper categoryWrapper = in.readParcelable(CategoryWrapper.class.getClassLoader());
        IdObjectWrapper primaryImageWrapper = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfoWrapper = in.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        MetaWrapper metaWrapper = in.readParcelable(MetaWrapper.class.getClassLoader());
        I18nWrapper i18nWrapper = in.readParcelable(I18nWrapper.class.getClassLoader());
        String hashtag = in.readString();
        String startDateTime = in.readString();
        String endDateTime = in.readString();
        int participantsCount = in.readInt();
        boolean acceptTermsRequired = in.readByte() != 0;
        boolean hideLeaderboard = in.readByte() != 0;
        boolean allowUserComments = in.readByte() != 0;
        boolean allowUserMediaUpload = in.readByte() != 0;
        List<Category> activities = ParcelableUtils.asList(in.createTypedArray(CategoryWrapper.CREATOR));
        ChallengeGoalWrapper goalWrapper = in.readParcelable(ChallengeGoalWrapper.class.getClassLoader());
        ChallengeParticipantWrapper challengeParticipantWrapper = in.readParcelable(ChallengeParticipantWrapper.class.getClassLoader());
        List<OrganizationSnippet> sponsoredBy = ParcelableUtils.asList(in.createTypedArray(OrganizationSnippetWrapper.CREATOR));
        String teaserText = in.readString();
        List<ProfileBadge> profileBadges = ParcelableUtils.asList(in.createTypedArray(ProfileBadgeWrapper.CREATOR));

        // Each nested wrapper is unwrapped with value() before it reaches the builder. The lists
        // are passed to the builder exactly as ParcelableUtils.asList returned them.
        return ChallengeSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .category(categoryWrapper.value())
                .primaryImage(primaryImageWrapper.value())
                .communityInfo(communityInfoWrapper.value())
                .meta(metaWrapper.value())
                .i18n(i18nWrapper.value())
                .hashtag(hashtag)
                .startDateTime(startDateTime)
                .endDateTime(endDateTime)
                .participantsCount(participantsCount)
                .acceptTermsRequired(acceptTermsRequired)
                .hideLeaderboard(hideLeaderboard)
                .allowUserComments(allowUserComments)
                .allowUserMediaUpload(allowUserMediaUpload)
                .activities(activities)
                .goal(goalWrapper.value())
                .challengeParticipant(challengeParticipantWrapper.value())
                .sponsoredBy(sponsoredBy)
                .teaserText(teaserText)
                .profileBadges(profileBadges)
                .build();
    }
}
