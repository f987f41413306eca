/*
 * Holds a set of Label values and a URL string, built through the nested fluent Builder, which
 * Jackson also uses for deserialization via the "labels" and "ticketUrl" properties. The label set
 * passes through CollectionUtils.safeCopy at build() and when a builder is seeded from an existing
 * instance. Until build(), labels() keeps the caller's set as given.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
@JsonDeserialize(builder = RegistrationInfo.Builder.class)
public class RegistrationInfo {

    private final Set<Label> mLabels;
    private final String mTicketUrl;

    public Set<Label> getLabels() { return mLabels; }

    public String getTicketUrl() { return mTicketUrl; }

    /**
     * Treats a null label set as empty, so an instance built without any labels answers false here
     * instead of throwing.
     */
    public boolean hasLabel(Label label) {
        return mLabels != null && mLabels.contains(label);
    }

    private RegistrationInfo(final Builder builder) {
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
        mTicketUrl = builder.mTicketUrl;
    }

    /**
     * Creates a builder for this class.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a builder based on an existing instance.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Enables the creation of instances with a fluent interface.
     */
    public static final class Builder {

        private Set<Label> mLabels;
        private String mTicketUrl;

        public Builder() {}

        public Builder(final RegistrationInfo original) {
            mLabels = CollectionUtils.safeCopy(original.mLabels);
            mTicketUrl = original.mTicketUrl;
        }

        @JsonProperty("labels")
        public Builder labels(Set<Label> labels) {
            // Stores the caller's set reference as is, and later addLabel or removeLabel calls act
            // on that same set in place, so a set passed here has to accept add and remove calls.
            mLabels = labels;
            return this;
        }

        @JsonProperty("ticketUrl")
        public Builder ticketUrl(String ticketUrl) {
            mTicketUrl = ticketUrl;
            return this;
        }

        public Builder addLabel(Label label) {
            // Creates the set lazily on the first add, so a builder that never receives labels
            // keeps null; for example builder().addLabel(x).build() ends up with labels holding
            // just x.
            if (mLabels == null) {
                mLabels = new HashSet<>();
            }
            mLabels.add(label);

            return this;
        }

        public Builder removeLabel(Label label) {
            // Removing from a null set does nothing and keeps the field null rather than creating
            // an empty set.
            if (mLabels != null) {
                mLabels.remove(label);
            }

            return this;
        }

        public RegistrationInfo build() {
            return new RegistrationInfo(this);
        }

    }

}
