/*
 * Holds an immutable challenge snippet on top of the common Ooi fields: schedule strings,
 * participant count, behaviour flags, goal, current participant, sponsors, badges and display
 * texts. A self-typed builder collects these, from callers or from Jackson via the @JsonProperty
 * setters. The protected constructor copies them into final fields and passes the three lists
 * through CollectionUtils.safeCopy. newBuilder() reverses this to seed a builder for a modified
 * copy. The getters carry explicit JSON names, so serialized keys match what the builder reads.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.ChallengeGoal;
import com.zendelix.sdk.objects.ooi.ChallengeParticipant;
import com.zendelix.sdk.objects.ooi.ProfileBadge;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A lightweight entity with basic information about a challenge.
 */
@JsonDeserialize(builder = ChallengeSnippet.Builder.class)
public class ChallengeSnippet extends Ooi {

    private final String mHashtag;

    /**
     * Start and end are kept as the strings received. Nothing here parses them or checks that end
     * follows start; isValid() only requires both to be non-null.
     */
    private final String mStartDateTime;

    private final String mEndDateTime;

    /**
     * This is zero when never set, because the builder field keeps Java's default int value.
     */
    private final int mParticipantsCount;

    /**
     * All boolean fields default to false when the caller or the JSON omits them.
     */
    private final boolean mAcceptTermsRequired;

    private final boolean mHideLeaderboard;

    private final boolean mAllowUserComments;

    private final boolean mAllowUserMediaUpload;

    private final List<Category> mActivities;

    private final ChallengeGoal mGoal;

    private final ChallengeParticipant mChallengeParticipant;

    private final List<OrganizationSnippet> mSponsoredBy;

    private final String mTemplateTitle;

    private final String mDurationString;

    /**
     * The running, started and finished flags are stored independently. Nothing here keeps them
     * consistent with each other or with the dates; for example, isRunning(true) together with
     * isFinished(true) is accepted as is.
     */
    private final boolean mIsRunning;

    private final boolean mIsStarted;

    private final boolean mIsFinished;

    private final String mTeaserText;

    private final List<ProfileBadge> mProfileBadges;

    public String getHashtag() {
        return mHashtag;
    }

    public String getStartDateTime() {
        return mStartDateTime;
    }

    public String getEndDateTime() {
        return mEndDateTime;
    }

    public int getParticipantsCount() {
        return mParticipantsCount;
    }

    /**
     * The getter has no get or is prefix, so this annotation is what exposes it as the property
     * acceptTermsRequired, the same key the builder reads. The other three flag getters follow the
     * same pattern.
     */
    @JsonProperty("acceptTermsRequired")
    public boolean acceptTermsRequired() {
        return mAcceptTermsRequired;
    }

    @JsonProperty("hideLeaderboard")
    public boolean hideLeaderboard() {
        return mHideLeaderboard;
    }

    @JsonProperty("allowUserComments")
    public boolean allowUserComments() {
        return mAllowUserComments;
    }

    @JsonProperty("allowUserMediaUpload")
    public boolean allowUserMediaUpload() {
        return mAllowUserMediaUpload;
    }

    public List<Category> getActivities() {
        return mActivities;
    }

    public ChallengeGoal getGoal() {
        return mGoal;
    }

    public ChallengeParticipant getChallengeParticipant() {
        return mChallengeParticipant;
    }

    public List<OrganizationSnippet> getSponsoredBy() {
        return mSponsoredBy;
    }

    @JsonProperty("templateTitle")
    public String getTemplateTitle() {
        return mTemplateTitle;
    }

    @JsonProperty("durationString")
    public String getDurationString() {
        return mDurationString;
    }

    /**
     * Without this name, Jackson would derive the property running by stripping the is prefix. The
     * annotation keeps the key isRunning, which is what the builder setter reads. The same applies
     * to isStarted and isFinished.
     */
    @JsonProperty("isRunning")
    public boolean isRunning() {
        return mIsRunning;
    }

    @JsonProperty("isStarted")
    public boolean isStarted() {
        return mIsStarted;
    }

    @JsonProperty("isFinished")
    public boolean isFinished() {
        return mIsFinished;
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public List<ProfileBadge> getProfileBadges() {
        return mProfileBadges;
    }

    @Override
    public boolean isValid() {
        // Point is not required here. A challenge with id, title, type, goal and both date strings
        // is valid even without a location.
        return getId() != null &&
                getTitle() != null &&
                getType() != null &&
                mGoal != null &&
                mStartDateTime != null &&
                mEndDateTime != null;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Passes itself with the static type ChallengeSnippet, so the matching handle overload is
        // chosen.
        action.handle(this);
    }

    protected ChallengeSnippet(ChallengeBaseBuilder<?, ? extends ChallengeSnippet> builder) {
        // Base fields come first through super. The three lists then go through
        // CollectionUtils.safeCopy, while every other object value, including goal and
        // participant, is stored as the same reference the builder held.
        super(builder);

        mHashtag = builder.mHashtag;
        mStartDateTime = builder.mStartDateTime;
        mEndDateTime = builder.mEndDateTime;
        mParticipantsCount = builder.mParticipantsCount;
        mAcceptTermsRequired = builder.mAcceptTermsRequired;
        mHideLeaderboard = builder.mHideLeaderboard;
        mAllowUserComments = builder.mAllowUserComments;
        mAllowUserMediaUpload = builder.mAllowUserMediaUpload;
        mActivities = CollectionUtils.safeCopy(builder.mActivities);
        mGoal = builder.mGoal;
        mChallengeParticipant = builder.mChallengeParticipant;
        mSponsoredBy = CollectionUtils.safeCopy(builder.mSponsoredBy);
        mTemplateTitle = builder.mTemplateTitle;
        mDurationString = builder.mDurationString;
        mIsRunning = builder.mIsRunning;
        mIsStarted = builder.mIsStarted;
        mIsFinished = builder.mIsFinished;
        mTeaserText = builder.mTeaserText;
        mProfileBadges = CollectionUtils.safeCopy(builder.mProfileBadges);
    }

    public static ChallengeBaseBuilder<?, ? extends ChallengeSnippet> builder() {
        return new Builder();
    }

    @Override
    public ChallengeBaseBuilder<?, ? extends ChallengeSnippet> newBuilder() {
        return new Builder(this);
    }

    @SuppressWarnings("unchecked")
    public abstract static class ChallengeBaseBuilder<T extends ChallengeBaseBuilder<T, V>, V extends ChallengeSnippet>
            extends OoiBaseBuilder<T, V> {

        private String mHashtag;
        private String mStartDateTime;
        private String mEndDateTime;
        private int mParticipantsCount;
        private boolean mAcceptTermsRequired;
        private boolean mHideLeaderboard;
        private boolean mAllowUserComments;
        private boolean mAllowUserMediaUpload;
        private List<Category> mActivities;
        private ChallengeGoal mGoal;
        private ChallengeParticipant mChallengeParticipant;
        private List<OrganizationSnippet> mSponsoredBy;
        private String mTemplateTitle;
        private String mDurationString;
        private boolean mIsRunning;
        private boolean mIsStarted;
        private boolean mIsFinished;
        private String mTeaserText;
        private List<ProfileBadge> mProfileBadges;

        protected ChallengeBaseBuilder() {
            // Presets the type to CHALLENGE. The list fields stay null until their setters run.
            type(OoiType.CHALLENGE);
        }

        /**
         * Mirrors the snippet constructor in reverse, so snippet.newBuilder().build() yields a
         * snippet with the same values. The lists again pass through CollectionUtils.safeCopy.
         */
        protected ChallengeBaseBuilder(ChallengeSnippet snippet) {
            super(snippet);

            mHashtag = snippet.mHashtag;
            mStartDateTime = snippet.mStartDateTime;
            mEndDateTime = snippet.mEndDateTime;
            mParticipantsCount = snippet.mParticipantsCount;
            mAcceptTermsRequired = snippet.mAcceptTermsRequired;
            mHideLeaderboard = snippet.mHideLeaderboard;
            mAllowUserComments = snippet.mAllowUserComments;
            mAllowUserMediaUpload = snippet.mAllowUserMediaUpload;
            mActivities = CollectionUtils.safeCopy(snippet.mActivities);
            mGoal = snippet.mGoal;
            mChallengeParticipant = snippet.mChallengeParticipant;
            mSponsoredBy = CollectionUtils.safeCopy(snippet.mSponsoredBy);
            mTemplateTitle = snippet.mTemplateTitle;
            mDurationString = snippet.mDurationString;
            mIsRunning = snippet.mIsRunning;
            mIsStarted = snippet.mIsStarted;
            mIsFinished = snippet.mIsFinished;
            mTeaserText = snippet.mTeaserText;
            mProfileBadges = CollectionUtils.safeCopy(snippet.mProfileBadges);
        }

        @JsonProperty("hashtag")
        public T hashtag(String hashtag) {
            mHashtag = hashtag;

            return self();
        }

        @JsonProperty("startDateTime")
        public T startDateTime(String startDateTime) {
            // Any string, null included, is stored as is. Its format is not checked here.
            mStartDateTime = startDateTime;

            return self();
        }

        @JsonProperty("endDateTime")
        public T endDateTime(String endDateTime) {
            mEndDateTime = endDateTime;

            return self();
        }

        @JsonProperty("participantsCount")
        public T participantsCount(int participantsCount) {
            // Accepts any int, negative values included. Nothing clamps the count.
            mParticipantsCount = participantsCount;

            return self();
        }

        @JsonProperty("acceptTermsRequired")
        public T acceptTermsRequired(boolean acceptTermsRequired) {
            mAcceptTermsRequired = acceptTermsRequired;

            return self();
        }

        @JsonProperty("hideLeaderboard")
        public T hideLeaderboard(boolean hideLeaderboard) {
            mHideLeaderboard = hideLeaderboard;

            return self();
        }

        @JsonProperty("allowUserComments")
        public T allowUserComments(boolean allowUserComments) {
            mAllowUserComments = allowUserComments;

            return self();
        }

        @JsonProperty("allowUserMediaUpload")
        public T allowUserMediaUpload(boolean allowUserMediaUpload) {
            mAllowUserMediaUpload = allowUserMediaUpload;

            return self();
        }

        @JsonProperty("activities")
        public T activities(List<Category> activities) {
            // The list is stored as given, and null is kept as null. It passes through
            // CollectionUtils.safeCopy only when build() runs, so changes to it before then show
            // up in the result. sponsoredBy and profileBadges behave the same way.
            mActivities = activities;

            return self();
        }

        @JsonProperty("goal")
        public T goal(ChallengeGoal goal) {
            // A null goal is accepted here but makes isValid() return false on the built snippet.
            mGoal = goal;

            return self();
        }

        @JsonProperty("challengeParticipant")
        public T challengeParticipant(ChallengeParticipant challengeParticipant) {
            mChallengeParticipant = challengeParticipant;

            return self();
        }

        @JsonProperty("sponsoredBy")
        public T sponsoredBy(List<OrganizationSnippet> sponsoredBy) {
            mSponsoredBy = sponsoredBy;

            return self();
        }

        @JsonProperty("templateTitle")
        public T templateTitle(String templateTitle) {
            mTemplateTitle = templateTitle;

            return self();
        }

        @JsonProperty("durationString")
        public T durationString(String durationString) {
            mDurationString = durationString;

            return self();
        }

        @JsonProperty("isRunning")
        public T isRunning(boolean isRunning) {
            mIsRunning = isRunning;

            return self();
        }

        @JsonProperty("isStarted")
        public T isStarted(boolean isStarted) {
            mIsStarted = isStarted;

            return self();
        }

        @JsonProperty("isFinished")
        public T isFinished(boolean isFinished) {
            mIsFinished = isFinished;

            return self();
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            mTeaserText = teaserText;
            return self();
        }

        @JsonProperty("profileBadges")
        public T profileBadges(List<ProfileBadge> profileBadges) {
            mProfileBadges = profileBadges;
            return self();
        }

    }

    public static final class Builder extends ChallengeBaseBuilder<Builder, ChallengeSnippet> {

        public Builder() {}

        public Builder(ChallengeSnippet snippet) {
            super(snippet);
        }

        @Override
        public ChallengeSnippet build() {
            // Each call creates a new snippet from the builder's current values, so the builder
            // can be reused after further setter calls.
            return new ChallengeSnippet(this);
        }

        @Override
        protected Builder self() {
            // Returning this binds T to Builder, so inherited setters return Builder and a chain
            // of calls can still end with build().
            return this;
        }
    }
}
