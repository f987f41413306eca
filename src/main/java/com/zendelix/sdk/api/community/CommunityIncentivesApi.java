/*
 * Fetches the incentive banner for the signed-in user. viewRangerBanner needs a session: it builds
 * an authenticated GET to user/profile/viewrangerIncentiveBanner, whose headers come from the
 * session token. It then parses the response as a single ViewRangerBanner result. The module's
 * default caching policy is DONT_CACHE.
 */
package com.zendelix.sdk.api.community;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.CommunityIncentivesModule;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner;

import okhttp3.Request;

/**
 * Incentive actions module
 *
 * @see CommunityModuleX
 */
public class CommunityIncentivesApi extends BaseApiX implements CommunityIncentivesModule {

    public CommunityIncentivesApi(OAX oa, Configuration configuration) {
        super(oa, configuration);
    }

    // Api methods

    @Override
    public BaseRequest<CommunityResult<ViewRangerBanner>> viewRangerBanner() {
        return viewRangerBanner(null);
    }

    @Override
    public BaseRequest<CommunityResult<ViewRangerBanner>> viewRangerBanner(
            final CachingOptions cachingOptions) {

        // Unlike the optional-session request in CommunityApiX, this lambda calls
        // session.getToken() directly, so it needs a non-null session.
        return RequestFactory.createSessionBasedRequest(getOAX(),
                session -> RequestFactory.createSingleResultRequest(
                        createBaseRequest(
                                createViewRangerIncentiveBannerRequest(session.getToken()),
                                new TypeReference<Response<ContentsAnswer<ViewRangerBanner>, ViewRangerBanner>>() {
                                },
                                cachingOptions)));
    }

    // Private methods

    private Request createViewRangerIncentiveBannerRequest(final String token) {
        // The three path segments are appended in order to the base API URI.
        return createHttpGet(
                getBaseUriBuilder()
                        .appendPath("user")
                        .appendPath("profile")
                        .appendPath("viewrangerIncentiveBanner"),
                RequestFactory.createHeaders(token));
    }

    /**
     * Overrides the background-update policy that CommunityApiX uses, so banner requests are not
     * cached by default.
     */
    @Override
    public CachingOptions getDefaultCachingOptions() {
        return CachingOptions.builder()
                .policy(CachingOptions.Policy.DONT_CACHE)
                .build();
    }
}
