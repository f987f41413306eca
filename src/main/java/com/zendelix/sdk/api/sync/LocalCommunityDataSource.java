/*
 * Routes community queries about locally created objects to the default, backend-backed data
 * source, replacing local ids with their backend ids. The OAX instance given to setOA is shared
 * with the nested challenges source. Both use its context to reach the RepositoryManager
 * singleton, which does the id mapping. A request that cannot be mapped ends as a result request
 * holding null and never reaches the default source, and the default source is always called with
 * null as its own fallback.
 */
package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ContentsIdDataListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.community.query.ChallengeLeaderboardQuery;
import com.zendelix.sdk.api.community.query.content.ContentQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery;
import com.zendelix.sdk.modules.community.CommunityChallengesModule;
import com.zendelix.sdk.modules.community.CommunityModule;
import com.zendelix.sdk.objects.ooi.ChallengeParticipant;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

public class LocalCommunityDataSource
        implements CommunityModule.DataSource
{

    /**
     * Until setOA is called, loadIds answers with a null result, so setOA must run before any
     * lookup.
     */
    private OAX mOA;

    private final LocalChallengesDataSource mChallengesDataSource = new LocalChallengesDataSource();

    public OAX getOA()
    {
        return mOA;
    }

    /**
     * Also hands the instance to the challenges source so both resolve ids against the same
     * repository context.
     */
    public void setOA(OAX oa)
    {
        mOA = oa;
        mChallengesDataSource.setOA(oa);
    }

    @Override
    public BaseRequest<IdListResponse> loadIds(
            final CommunityModule.DataSource defaultDataSource,
            final ContentQuery query,
            final CachingOptions cachingOptions)
    {
        if (mOA == null) {
            return RequestFactory.createResultRequest(null);
        }

        final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());

        // Only the default local profile id, or an id the stored user profile marks as local, goes
        // on; any other id gets a null result without asking the default source.
        if (!UserProfileRepository.userProfileDefaultLocalId().equals(query.getId())
                && !repositoryManager.getUserProfile().isLocalUser(query.getId())) {
            return RequestFactory.createResultRequest(null);
        }

        ContentQuery remoteQuery = query;
        // Only the default local profile id is translated; an id accepted by isLocalUser is
        // forwarded as given. Example: a default-local-id query whose mapping yields one backend
        // id is rebuilt with that id, while a mapping of zero or two ids gives a null result.
        if (UserProfileRepository.userProfileDefaultLocalId().equals(query.getId())) {
            List<String> mapping = repositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(query.getId()));
            if (mapping.size() != 1) {
                return RequestFactory.createResultRequest(null);
            }

            remoteQuery = query.newBuilder().id(mapping.get(0)).build();
        }

        // Passing null as the fallback keeps the default source from delegating once more.
        return defaultDataSource.loadIds(
                null,
                remoteQuery,
                cachingOptions);
    }

    /**
     * Turns a content query's paging window into the repository query for its type; basket queries
     * also exclude every local basket id, and any other type gives null.
     */
    private RepositoryQuery asRepositoryQuery(ContentQuery contentQuery)
    {
        switch (contentQuery.getType()) {
            case TOUR:
                return ToursRepositoryQuery.builder()
                        .startIndex(contentQuery.getStartIndex())
                        .count(contentQuery.getCount())
                        .build();

            case CONDITION:
                return ConditionsRepositoryQuery.builder()
                        .startIndex(contentQuery.getStartIndex())
                        .count(contentQuery.getCount())
                        .build();

            case BASKET:
                // The cast is needed because startIndex and count return a more general builder
                // type that lacks excludeIds.
                return ((BasketsRepositoryQuery.Builder) BasketsRepositoryQuery.builder()
                        .startIndex(contentQuery.getStartIndex())
                        .count(contentQuery.getCount()))
                        .excludeIds(BasketsRepository.BasketId.allLocalIds())
                        .build();

            case COMMENT:
                return CommentsRepositoryQuery.builder()
                        .startIndex(contentQuery.getStartIndex())
                        .count(contentQuery.getCount())
                        .build();

            default:
                return null;
        }
    }

    @Override
    public CommunityChallengesModule.DataSource getChallengesDataSource()
    {
        return mChallengesDataSource;
    }

    /**
     * Translates local challenge ids for leaderboard requests, using the OAX passed on by the
     * outer setOA.
     */
    private static class LocalChallengesDataSource
            implements CommunityChallengesModule.DataSource
    {
        private OAX mOA;

        LocalChallengesDataSource() {}

        public OAX getOA()
        {
            return mOA;
        }

        public void setOA(OAX oa)
        {
            this.mOA = oa;
        }

        @Override
        public BaseRequest<ContentsIdDataListAnswer<ChallengeParticipant>> leaderboardRequest(
                final CommunityChallengesModule.DataSource defaultDataSource,
                final ChallengeLeaderboardQuery query,
                final CachingOptions cachingOptions)
        {
            // A non-local challenge id or a missing default source gives a null result at once.
            if (!SyncUtils.isLocalId(query.getChallengeId()) || defaultDataSource == null) {
                return RequestFactory.createResultRequest(null);
            }

            final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());

            final List<String> mapped = repositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(query.getChallengeId()));
            // Forwarding happens only when the mapping yields exactly one backend id.
            if (mapped == null || mapped.size() != 1) {
                return RequestFactory.createResultRequest(null);
            }

            return defaultDataSource.leaderboardRequest(
                    null,
                    query.newBuilder()
                            .challengeId(mapped.get(0))
                            .build(),
                    cachingOptions);
        }
    }

}
