/*
 * A visitor over the concrete filter query types, with one handle overload for each. Each query's
 * apply(action) calls action.handle(this), so the compile-time type of this selects the matching
 * overload, and implementers get the concrete query without instanceof checks.
 */
package com.zendelix.sdk.api.filter;

/**
 * {@link FilterQuery} uses "Tell, Don't ask" principle. This interface is
 * implemented by receivers of the {@link FilterQuery}.
 */
public interface FilterQueryAction {

    void handle(TourFilterQuery filterQuery);

    void handle(PoiFilterQuery filterQuery);

    void handle(ConditionFilterQuery filterQuery);

    void handle(EventFilterQuery filterQuery);

    void handle(LodgingFilterQuery filterQuery);

    void handle(OfferFilterQuery filterQuery);

    void handle(StoryFilterQuery filterQuery);

    void handle(SkiResortFilterQuery filterQuery);

    void handle(GastronomyFilterQuery filterQuery);

    void handle(SocialGroupFilterQuery filterQuery);

    void handle(LiteratureFilterQuery filterQuery);

    void handle(WebcamFilterQuery filterQuery);

    void handle(FacilityFilterQuery filterQuery);

    void handle(HutFilterQuery filterQuery);

    void handle(ChallengeFilterQuery filterQuery);
}
