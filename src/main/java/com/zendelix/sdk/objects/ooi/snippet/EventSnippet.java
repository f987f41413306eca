/*
 * Represents an event with tags, registration, state, organizer, upcoming dates, homepage and
 * price. Builder setters, called from code or by Jackson through @JsonProperty, fill mutable
 * fields. build() passes the builder to the protected constructor, which sends both lists through
 * CollectionUtils and replaces a missing state with UNKNOWN. newBuilder() loads those processed
 * values back into a builder for edited copies.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.EventState;
import com.zendelix.sdk.objects.ooi.NextDate;
import com.zendelix.sdk.objects.ooi.Organizer;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.RegistrationInfo;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Base class for events.
 */
@JsonDeserialize(builder = EventSnippet.Builder.class)
public class EventSnippet extends Ooi {

    private final List<Tag> mProperties;
    private final RegistrationInfo mRegistrationInfo;
    /**
     * Never null after construction, because an absent state becomes EventState.UNKNOWN.
     */
    private final EventState mEventState;
    private final Organizer mOrganizer;
    private final List<NextDate> mNextDates;
    private final String mHomepage;
    private final PriceInfo mPriceInfo;

    /**
     * Return the list of properties associated with this event.
     */
    @NonNull
    public List<Tag> getProperties() {
        return mProperties;
    }

    /**
     * Return the registration info associated with this event.
     */
    @Nullable
    public RegistrationInfo getRegistrationInfo() {
        return mRegistrationInfo;
    }

    /**
     * Return the event state.
     */
    @NonNull
    public EventState getEventState() {
        return mEventState;
    }

    /**
     * Return the organizer associated with this event.
     */
    @Nullable
    public Organizer getOrganizer() {
        return mOrganizer;
    }

    /**
     * The next scheduled dates of the event.
     */
    @NonNull
    public List<NextDate> getNextDates() {
        return mNextDates;
    }

    /**
     * Return the event's homepage url.
     */
    @Nullable
    public String getHomepage() {
        return mHomepage;
    }

    /**
     * Return the event's price information.
     */
    @Nullable
    public PriceInfo getPriceInfo() {
        return mPriceInfo;
    }

    @Override
    public void apply(OoiSnippetAction ooiSnippetAction) {
        // Dispatches to the EventSnippet overload of the action's handle method.
        ooiSnippetAction.handle(this);
    }

    protected EventSnippet(@NonNull EventBaseBuilder<?,
        ? extends EventSnippet> builder) {
        super(builder);

        // Both lists pass through CollectionUtils.safe instead of being assigned directly, and
        // their getters are declared @NonNull.
        mProperties = CollectionUtils.safe(builder.mProperties);
        mRegistrationInfo = builder.mRegistrationInfo;
        // Example: JSON with no "eventState" key leaves the builder value null, so getEventState()
        // returns UNKNOWN. A state that was supplied is kept as received.
        mEventState = builder.mEventState != null ? builder.mEventState : EventState.UNKNOWN;
        mOrganizer = builder.mOrganizer;
        mNextDates = CollectionUtils.safe(builder.mNextDates);
        mHomepage = builder.mHomepage;
        mPriceInfo = builder.mPriceInfo;
    }

    @NonNull
    public static EventBaseBuilder<?, ? extends EventSnippet> builder() {
        return new Builder();
    }

    @NonNull
    @Override
    public EventBaseBuilder<?, ? extends EventSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends EventBaseBuilder<Builder, EventSnippet> {

        public Builder() {
            super();
        }

        public Builder(EventSnippet base) {
            super(base);
        }

        @NonNull
        @Override
        public EventSnippet build() {
            return new EventSnippet(this);
        }

        @NonNull
        @Override
        protected Builder self() {
            return this;
        }

    }

    /**
     * Self-typed builder. T is the concrete builder that every setter returns, and V is the event
     * type that build() produces.
     */
    public abstract static class EventBaseBuilder<T extends EventBaseBuilder<T, V>, V extends EventSnippet>
        extends OoiBaseBuilder<T, V> {

        private List<Tag> mProperties;
        private RegistrationInfo mRegistrationInfo;
        private EventState mEventState;
        private Organizer mOrganizer;
        private List<NextDate> mNextDates;
        private String mHomepage;
        private PriceInfo mPriceInfo;

        protected EventBaseBuilder() {
            // New builders start typed as events. The copy constructor leaves the type to
            // super(base).
            type(OoiType.EVENT);
        }

        protected EventBaseBuilder(EventSnippet base) {
            super(base);

            mProperties = CollectionUtils.safeCopy(base.mProperties);
            mRegistrationInfo = base.mRegistrationInfo;
            // The base state was already defaulted, so an event rebuilt without changes keeps
            // UNKNOWN instead of returning to null.
            mEventState = base.mEventState;
            mOrganizer = base.mOrganizer;
            mNextDates = CollectionUtils.safeCopy(base.mNextDates);
            mHomepage = base.mHomepage;
            mPriceInfo = base.mPriceInfo;
        }

        @JsonProperty("properties")
        public T properties(@Nullable List<Tag> properties) {
            // Null is accepted here. What ends up stored is decided by the CollectionUtils.safe
            // call in the snippet constructor.
            mProperties = properties;
            return self();
        }

        @JsonProperty("registrationInfo")
        public T registrationInfo(@Nullable RegistrationInfo registrationInfo) {
            mRegistrationInfo = registrationInfo;
            return self();
        }

        @JsonProperty("eventState")
        public T eventState(@Nullable EventState eventState) {
            // Passing null does not leave the built event without a state, because the constructor
            // turns null into UNKNOWN.
            mEventState = eventState;
            return self();
        }

        @JsonProperty("organizer")
        public T organizer(@Nullable Organizer organizer) {
            mOrganizer = organizer;
            return self();
        }

        @JsonProperty("nextDates")
        public T nextDates(@Nullable List<NextDate> nextDates) {
            // Like properties, null is accepted and is handled by CollectionUtils.safe during
            // build().
            mNextDates = nextDates;
            return self();
        }

        @JsonProperty("homepage")
        public T homepage(@Nullable String homepage) {
            mHomepage = homepage;
            return self();
        }

        @JsonProperty("priceInfo")
        public T priceInfo(@Nullable PriceInfo priceInfo) {
            mPriceInfo = priceInfo;
            return self();
        }

    }

}
