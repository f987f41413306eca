/*
 * Immutable suggestion of a user with first and last name and an optional primary image, layered
 * on IdObject so the inherited fields come from the base builder through super calls. It declares
 * Validatable but keeps the inherited isValid, so no name is required. Jackson deserializes it
 * through the Builder's @JsonProperty setters.
 */
package com.zendelix.sdk.objects.buddybeacon;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = UserSuggestion.Builder.class)
public class UserSuggestion extends IdObject implements Validatable {

    private final String mFirstName;

    private final String mLastName;

    private final IdObject mPrimaryImage;

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public IdObject getPrimaryImage() {
        return mPrimaryImage;
    }

    /**
     * Only the three own fields are set here; super(builder) takes everything the base builder
     * collected.
     */
    private UserSuggestion(Builder builder) {
        super(builder);

        mFirstName = builder.mFirstName;
        mLastName = builder.mLastName;
        mPrimaryImage = builder.mPrimaryImage;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends BaseBuilder<Builder, UserSuggestion> {

        private String mFirstName;
        private String mLastName;
        private IdObject mPrimaryImage;

        public Builder() {}

        /**
         * Copy constructor behind newBuilder. The base part is handed to super first, then the
         * names and image are copied by reference.
         */
        public Builder(UserSuggestion suggestion) {
            super(suggestion);

            this.mFirstName = suggestion.mFirstName;
            this.mLastName = suggestion.mLastName;
            this.mPrimaryImage = suggestion.mPrimaryImage;
        }

        @JsonProperty("firstName")
        public Builder firstName(String firstName) {
            this.mFirstName = firstName;
            return this;
        }

        @JsonProperty("lastName")
        public Builder lastName(String lastName) {
            this.mLastName = lastName;
            return this;
        }

        @JsonProperty("primaryImage")
        public Builder primaryImage(IdObject primaryImage) {
            this.mPrimaryImage = primaryImage;
            return this;
        }

        @Override
        public UserSuggestion build() {
            return new UserSuggestion(this);
        }

        /**
         * Returns this builder typed as UserSuggestion.Builder for BaseBuilder.
         */
        @Override
        protected Builder self() {
            return this;
        }

    }

}
