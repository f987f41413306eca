package com.zendelix.sdk.objects.search;

/**
 * A suggestion to enter coordinates
 */
public class EnterCoordinatesSuggestion extends Suggestion {

    /**
     * Visitor dispatch to the EnterCoordinatesSuggestion overload.
     */
    @Override
    public void apply(ISuggestionAction action) {
        action.handle(this);
    }

    /**
     * This type adds no fields. Everything comes from the base builder.
     */
    private EnterCoordinatesSuggestion(Builder builder) {
        super(builder);
    }

    /**
     * Returns a builder for creating a new instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * A builder for instances of {@link EnterCoordinatesSuggestion}.
     */
    public static class Builder extends Suggestion.SuggestionBaseBuilder<Builder, EnterCoordinatesSuggestion> {

        public Builder() {
            // Presets ENTER_COORDINATES so that plain builder() calls produce the right type.
            type(Type.ENTER_COORDINATES);
        }

        public Builder(EnterCoordinatesSuggestion suggestion) {
            // The copy keeps whatever type the source had.
            super(suggestion);
        }

        /**
         * Builds the {@link EnterCoordinatesSuggestion} instance.
         */
        @Override
        public EnterCoordinatesSuggestion build() {
            return new EnterCoordinatesSuggestion(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
