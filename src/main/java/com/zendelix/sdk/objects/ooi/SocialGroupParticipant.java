package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;

/**
 * The id and other base fields come from IdObject.BaseBuilder, which this builder extends.
 */
@JsonDeserialize(builder = SocialGroupParticipant.Builder.class)
public class SocialGroupParticipant extends IdObject implements Validatable {

    /**
     * The boolean flags default to false when absent from the JSON, so false also means "not
     * sent".
     */
    private final boolean mIsOrganizer;
    private final boolean mIsAdmin;
    private final boolean mIsAccepted;
    private final String mInvitedById;
    private final boolean mIsRequestor;
    private final boolean mIsInvited;

    /**
     * The explicit name keeps the JSON key as "isInvited" rather than the bean-derived "invited".
     */
    @JsonProperty("isInvited")
    public boolean isInvited() {
        return mIsInvited;
    }

    /**
     * @return the isOrganizer
     */
    @JsonProperty("isOrganizer")
    public boolean isOrganizer() {
        return mIsOrganizer;
    }

    /**
     * @return the isAdmin
     */
    @JsonProperty("isAdmin")
    public boolean isAdmin() {
        return mIsAdmin;
    }

    @JsonProperty("isAccepted")
    public boolean isAccepted() {
        return mIsAccepted;
    }

    @JsonProperty("isRequestor")
    public boolean isRequestor() {
        return mIsRequestor;
    }

    /**
     * @return the invitedById
     */
    public String getInvitedById() {
        return mInvitedById;
    }

    /**
     * Adds no rule of its own, so validity depends only on the IdObject fields.
     */
    @Override
    public boolean isValid() {
        return super.isValid();
    }

    /**
     * super(builder) has to come first so the inherited fields are set before these are copied.
     */
    private SocialGroupParticipant(SocialGroupParticipant.Builder builder) {
        super(builder);
        mIsOrganizer = builder.mIsOrganizer;
        mIsAdmin = builder.mIsAdmin;
        mIsAccepted = builder.mIsAccepted;
        mInvitedById = builder.mInvitedById;
        mIsRequestor = builder.mIsRequestor;
        mIsInvited = builder.mIsInvited;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The generic parameters let inherited setters return this Builder type for chaining.
     */
    public static final class Builder extends IdObject.BaseBuilder<SocialGroupParticipant.Builder, SocialGroupParticipant> {

        private boolean mIsOrganizer;
        private boolean mIsAdmin;
        private boolean mIsAccepted;
        private String mInvitedById;
        private boolean mIsInvited;
        private boolean mIsRequestor;

        public Builder() {}

        /**
         * super(object) copies the base fields; the lines after it copy only the fields declared
         * here.
         */
        public Builder(SocialGroupParticipant object) {
            super(object);
            mIsOrganizer = object.mIsOrganizer;
            mIsAdmin = object.mIsAdmin;
            mIsAccepted = object.mIsAccepted;
            mInvitedById = object.mInvitedById;
            mIsInvited = object.mIsInvited;
            mIsRequestor = object.mIsRequestor;
        }

        @Override
        public SocialGroupParticipant build() {
            return new SocialGroupParticipant(this);
        }

        /**
         * Sets the {@link Builder}'s isOrganizer.
         *
         * @param isOrganizer the isOrganizer.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "isOrganizer")
        public Builder isOrganizer(boolean isOrganizer) {
            this.mIsOrganizer = isOrganizer;
            return this;
        }

        /**
         * Sets the {@link Builder}'s isAdmin.
         *
         * @param isAdmin the isAdmin.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "isAdmin")
        public Builder isAdmin(boolean isAdmin) {
            this.mIsAdmin = isAdmin;
            return this;
        }

        /**
         * Sets the {@link Builder}'s isAccepted.
         *
         * @param isAccepted the isAccepted.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "isAccepted")
        public Builder isAccepted(boolean isAccepted) {
            this.mIsAccepted = isAccepted;
            return this;
        }

        /**
         * Sets the {@link Builder}'s isRequestor.
         *
         * @param isRequestor the isRequestor.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "isRequestor")
        public Builder isRequestor(boolean isRequestor) {
            this.mIsRequestor = isRequestor;
            return this;
        }

        /**
         * Sets the {@link Builder}'s isInvited.
         *
         * @param isInvited the isInvited.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "isInvited")
        public SocialGroupParticipant.Builder isInvited(boolean isInvited) {
            this.mIsInvited = isInvited;
            return this;
        }

        /**
         * Sets the {@link Builder}'s invitedById.
         *
         * @param invitedById the invitedById.
         * @return The {@link Builder} instance.
         */
        @JsonProperty(value = "invitedById")
        public Builder invitedById(String invitedById) {
            this.mInvitedById = invitedById;
            return this;
        }

        /**
         * Returned by the inherited setters so chained calls keep the subclass type.
         */
        @Override
        protected Builder self() {
            return this;
        }
    }
}
