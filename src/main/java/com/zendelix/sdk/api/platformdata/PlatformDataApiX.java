/*
 * Adds to the platform-data API a session-bound POST that sends a set of category ids to
 * platform/map/royalties. The session supplies the token for the request headers, and the request
 * yields a single Boolean inside a CommunityResult.
 */
package com.zendelix.sdk.api.platformdata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.api.EmptyAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.PlatformDataModuleX;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.Set;

import okhttp3.Request;

public class PlatformDataApiX extends PlatformDataApi implements PlatformDataModuleX {

	public PlatformDataApiX(final OABase oa, final Configuration configuration) {
		super(oa, configuration);
	}

	@Override
	public BaseRequest<CommunityResult<Boolean>> mapRoyaltiesHit(final Set<String> categoryIds) {
		return mapRoyaltiesHit(categoryIds, null);
	}

	@Override
	public BaseRequest<CommunityResult<Boolean>> mapRoyaltiesHit(final Set<String> categoryIds,
																 final CachingOptions cachingOptions) {
		// Without caller options, the request uses the UPDATE policy and no tag, unlike the
		// inherited background-update defaults.
		final CachingOptions options = cachingOptions == null
			? CachingOptions.builder()
				.policy(CachingOptions.Policy.UPDATE)
				.build()
			: cachingOptions;

		// The request is built inside the session callback, because it needs session.getToken();
		// the single-result wrapper then reduces the list result to one Boolean.
		return RequestFactory.createSessionBasedRequest(getOA(), (session) -> RequestFactory.createSingleResultRequest(
			createBaseRequest(createMapRoyaltiesHitRequest(categoryIds, session.getToken()), new TypeReference<Response<EmptyAnswer, Boolean>>() {}, options)
		));
	}

	/**
	 * All ids are joined with "," into one path segment, and the token goes only into the headers,
	 * never into the URL.
	 */
	private Request createMapRoyaltiesHitRequest(final Set<String> categoryIds, final String token) {
		return createHttpPost(getBaseUriBuilder(false)
			.appendPath("platform")
			.appendPath("map")
			.appendPath("royalties")
			.appendPath(UriBuilder.joinTokens(",", categoryIds)),
			RequestFactory.createHeaders(token));
	}

}
