/*
 * An immutable set of community statistics for an item: a rating value, a rating count, a
 * RatingDetails object, and counts of stars, comments and conditions. Jackson deserializes it
 * through the nested Builder, whose @JsonProperty setters name the JSON keys. newBuilder() copies
 * an instance back into a Builder so a changed copy can be built.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = CommunityInfo.Builder.class)
public class CommunityInfo
{

    /**
     * The numeric fields are primitives, so a key missing from the JSON leaves 0 or 0.0, and a
     * zero cannot be told apart from an absent value.
     */
    private final double mRating;
    private final int mRatingCount;
    /**
     * This is the only reference field. The constructor and the copy constructor pass it on by
     * reference, so an instance and every builder made from it share the same RatingDetails
     * object.
     */
    private final RatingDetails mRatingDetails;
    private final int mStarredCount;
    private final int mCommentCount;
    private final int mConditionCount;

    public double getRating()
    {
        return mRating;
    }

    public int getRatingCount()
    {
        return mRatingCount;
    }

    public RatingDetails getRatingDetails()
    {
        return mRatingDetails;
    }

    public int getStarredCount()
    {
        return mStarredCount;
    }

    public int getCommentCount()
    {
        return mCommentCount;
    }

    public int getConditionCount()
    {
        return mConditionCount;
    }

    /**
     * The constructor is private, so instances come only from Builder.build(). Every field is
     * copied as it stands, and no value is checked or adjusted.
     */
    private CommunityInfo(Builder builder)
    {
        mRating = builder.mRating;
        mRatingCount = builder.mRatingCount;
        mRatingDetails = builder.mRatingDetails;
        mStarredCount = builder.mStarredCount;
        mCommentCount = builder.mCommentCount;
        mConditionCount = builder.mConditionCount;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * The returned Builder is pre-filled with this instance's values. Changing it does not affect
     * this object, whose fields are final.
     */
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    public static final class Builder
    {

        private double mRating;
        private int mRatingCount;
        private RatingDetails mRatingDetails;
        private int mStarredCount;
        private int mCommentCount;
        private int mConditionCount;

        public Builder()
        {

        }

        /**
         * Copies all six values, sharing the same RatingDetails reference.
         */
        public Builder(CommunityInfo communityInfo)
        {
            mRating = communityInfo.mRating;
            mRatingCount = communityInfo.mRatingCount;
            mRatingDetails = communityInfo.mRatingDetails;
            mStarredCount = communityInfo.mStarredCount;
            mCommentCount = communityInfo.mCommentCount;
            mConditionCount = communityInfo.mConditionCount;
        }

        @JsonProperty("rating")
        public Builder rating(double rating)
        {
            this.mRating = rating;
            return this;
        }

        @JsonProperty("ratingCount")
        public Builder ratingCount(int ratingCount)
        {
            this.mRatingCount = ratingCount;
            return this;
        }

        @JsonProperty("ratingDetails")
        public Builder ratingDetails(RatingDetails ratingDetails)
        {
            this.mRatingDetails = ratingDetails;
            return this;
        }

        @JsonProperty("starredCount")
        public Builder starredCount(int starredCount)
        {
            this.mStarredCount = starredCount;
            return this;
        }

        @JsonProperty("commentCount")
        public Builder commentCount(int commentCount)
        {
            this.mCommentCount = commentCount;
            return this;
        }

        @JsonProperty("conditionCount")
        public Builder conditionCount(int conditionCount)
        {
            this.mConditionCount = conditionCount;
            return this;
        }

        /**
         * Each call creates a new CommunityInfo from the builder's current fields.
         */
        public CommunityInfo build()
        {
            return new CommunityInfo(this);
        }

    }

}
