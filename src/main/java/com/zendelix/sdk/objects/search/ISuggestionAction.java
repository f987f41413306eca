package com.zendelix.sdk.objects.search;

/**
 * Visitor for {@link Suggestion} and its subtypes.
 *
 * @see Suggestion#apply(ISuggestionAction)
 */
public interface ISuggestionAction {

    /**
     * Called for {@link SearchSuggestion}s.
     */
    void handle(SearchSuggestion searchSuggestion);

    /**
     * Called for {@link OoiSuggestion}s.
     */
    void handle(OoiSuggestion ooiSuggestion);

    /**
     * Called for {@link LocationSuggestion}s.
     */
    void handle(LocationSuggestion locationSuggestion);

    /**
     * Called for {@link CoordinateSuggestion}s.
     */
    void handle(CoordinateSuggestion coordinateSuggestion);

    /**
     * Called for {@link EnterCoordinatesSuggestion}s.
     */
    void handle(EnterCoordinatesSuggestion enterCoordinatesSuggestion);
}
