/*
 * Visitor over the concrete query classes: each query's apply(action) calls handle(this), which
 * reaches the overload for its own class, so callers branch on query type without casts.
 */
package com.zendelix.sdk.api.sync.query;

/**
 * A new query subclass needs an overload here, because no handle method accepts a plain
 * RepositoryQuery.
 */
public interface RepositoryQueryAction {

	void handle(BasketsRepositoryQuery query);

	void handle(BuddyBeaconRepositoryQuery query);

	void handle(ChallengesRepositoryQuery query);

	void handle(CommentsRepositoryQuery query);

	void handle(ConditionsRepositoryQuery query);

	void handle(FacilitiesRepositoryQuery query);

	void handle(GastronomiesRepositoryQuery query);

	void handle(ImagesRepositoryQuery query);

	void handle(MyMapRepositoryQuery query);

	void handle(PoisRepositoryQuery query);

	void handle(PurchasesRepositoryQuery query);

	void handle(SocialGroupsRepositoryQuery query);

	void handle(StarredBasketsRepositoryQuery query);

	void handle(TasksRepositoryQuery query);

	void handle(ToursRepositoryQuery query);

	void handle(TracksRepositoryQuery query);

}
