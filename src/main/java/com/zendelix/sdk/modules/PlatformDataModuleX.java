package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.community.CommunityResult;
import java.util.Set;

/**
 * The platform data requests that need a user session on top of {@link PlatformDataModule}.
 */
public interface PlatformDataModuleX extends PlatformDataModule {

    BaseRequest<CommunityResult<Boolean>> mapRoyaltiesHit(Set<String> categoryIds);

    BaseRequest<CommunityResult<Boolean>> mapRoyaltiesHit(Set<String> categoryIds, CachingOptions cachingOptions);
}

