/*
 * Builds the community module: its default caching policy, the incentives sub-module and a request
 * that yields the URL of the portal's ViewRanger merge page. getViewrangerMergeUrl wraps the URL
 * construction in an optional-session request, so the lambda gets a session or null and adds the
 * session token only in the first case. createViewrangerMergeUrl assembles the path and query
 * parameters on the portal base URI and returns the finished URL as a string.
 */
package com.zendelix.sdk.api.community;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.CommunityIncentivesModule;
import com.zendelix.sdk.modules.CommunityModuleX;
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.Arrays;
import java.util.Set;

/**
 * Community module
 */
public class CommunityApiX extends CommunityApi implements CommunityModuleX {

    public CommunityApiX(OAX oa, Configuration configuration) {
        super(oa, configuration);
    }

    protected OAX getOAX() {
        return (OAX) getOA();
    }

    /**
     * Cached data is served and then refreshed in the background, with a staleness limit of 900.
     */
    @Override
    public CachingOptions getDefaultCachingOptions() {
        return CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .maxStale(900)
                .build();
    }

    // Sub modules

    @Override
    public CommunityIncentivesModule incentives() {
        // Each call creates a new incentives module that shares this module's OAX and
        // configuration.
        return new CommunityIncentivesApi(getOAX(), getConfiguration());
    }

    // Api methods

    @Override
    public BaseRequest<String> getViewrangerMergeUrl(
            final boolean navigation,
            final String vrToken,
            final boolean enableSso,
            final Set<SingleSignOnProvider> signInProviders
    ) {
        // Only a URL string is produced here, wrapped as a result request, and the session just
        // supplies the optional token.
        return RequestFactory.createOptionalSessionBasedRequest(getOA(),
                // The session token is only added to the url if a session is available
                (session) -> RequestFactory.createResultRequest(createViewrangerMergeUrl(
                        navigation,
                        vrToken,
                        (session != null) ? session.getToken() : null,
                        enableSso,
                        signInProviders))
        );
    }

    private String createViewrangerMergeUrl(
            final boolean navigation,
            final String vrToken,
            final String token,
            final boolean enableSso,
            final Set<SingleSignOnProvider> signInProviders) {

        UriBuilder builder = getBasePortalUriBuilder()
                .appendPath("app-viewranger.html")
                .appendQueryParameter("navigation", Boolean.toString(navigation))
                .appendQueryParameter("vrToken", vrToken);

        // SSO parameters are added only when enableSso is true and at least one provider is given,
        // so enableSso=true with an empty or null set adds nothing and "enableSso" is always
        // written as "true".
        if (enableSso && (signInProviders != null) && !signInProviders.isEmpty()) {
            // signOnNative lists the raw values of the given providers in the set's iteration
            // order, while signOnSort is always GOOGLE, FACEBOOK, APPLE whatever the set contains.
            builder.appendQueryParameter("enableSso", Boolean.toString(enableSso))
                    .appendQueryParameter("signOnNative", UriBuilder.joinTokens(",", signInProviders,
                            (provider) -> provider.mRawValue))
                    .appendQueryParameter("signOnSort", UriBuilder.joinTokens(",", Arrays.asList(
                            SingleSignOnProvider.GOOGLE.mRawValue,
                            SingleSignOnProvider.FACEBOOK.mRawValue,
                            SingleSignOnProvider.APPLE.mRawValue)));
        }
        // With no session, the URL simply has no token parameter.
        if (token != null) {
            builder.appendQueryParameter("token", token);
        }

        return builder.build().toString();
    }
}
