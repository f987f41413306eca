/*
 * Declares the single incentives request, which yields a ViewRangerBanner inside a
 * CommunityResult, with and without CachingOptions.
 */
package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseModule;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner;

public interface CommunityIncentivesModule extends BaseModule {

    BaseRequest<CommunityResult<ViewRangerBanner>> viewRangerBanner();

    /**
     * Same request with the caching options as the trailing argument.
     */
    BaseRequest<CommunityResult<ViewRangerBanner>> viewRangerBanner(CachingOptions cachingOptions);

}
