/*
 * Serves project-level requests: map configuration, CMS project settings, portal page content and
 * URLs, 3D flight URLs, inquiry URLs and flight video creation. Each HTTP request is built from
 * the portal or API base URI builder and wrapped in a BaseRequest with caching options. Flight URL
 * and flight video requests use two data sources. When an external DataSource is supplied, it is
 * called first and handed the inner RemoteDataSource, and a null result falls back to the remote
 * source. RemoteDataSource accepts only all-digit object ids and signs requests with the session
 * token. Portal pages map from a PortalPage value to a file path, and both the page URL and the
 * page download use that path plus a language-based cache key.
 */
package com.zendelix.sdk.api.project;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.ProjectModuleX;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.project.CmsProjectSettings;
import com.zendelix.sdk.objects.project.FlightVideoCreationResponse;
import com.zendelix.sdk.objects.project.map.MapConfiguration;
import com.zendelix.sdk.utils.UriBuilder;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

public class ProjectApiX extends ProjectApi implements ProjectModuleX {

    /**
     * Appended to the portal base URI for the map configuration request, and also used as the
     * first part of that request's apiCacheKey.
     */
    private static final String MAP_CONFIG_PATH = "mapConfig.json";

    /**
     * Always present: it builds the real requests, is the fallback when the external source yields
     * null, and is the source handed to the external one.
     */
    private final DataSource mRemoteDataSource = new RemoteDataSource();
    /**
     * Null when the two-argument constructor is used; every flight request then goes straight to
     * the remote source.
     */
    private final DataSource mExternalDataSource;

    /**
     * Constructs the project api.
     *
     * @param oa the base instance
     * @param configuration the config
     */
    public ProjectApiX(final OABase oa, final Configuration configuration) {
        this(oa, configuration, null);
    }

    /**
     * Constructs the project api.
     *
     * @param oa the base instance
     * @param configuration the config
     */
    public ProjectApiX(final OABase oa, final Configuration configuration, final DataSource externalDataSource) {
        super(oa, configuration);
        mExternalDataSource = externalDataSource;
    }

    /**
     * {@inheritDoc}
     *
     * By default, the following caching options are used for results returned
     * by this api:
     *
     * <ul>
     * <li>for one week: {@code CachingOptions.builder().maxStale(60 * 60 * 24 * 7).policy(CachingOptions.Policy.UPDATE_BACKGROUND).build()}</li>
     * </ul>
     */
    @Override
    public CachingOptions getDefaultCachingOptions() {
        // Seven days is 604800 seconds of allowed staleness; portal page downloads use these
        // options whenever the caller passes null.
        return CachingOptions.builder()
            .maxStale((int) TimeUnit.DAYS.toSeconds(7))
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseRequest<MapConfiguration> mapConfiguration() {
        return mapConfiguration(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseRequest<MapConfiguration> mapConfiguration(final CachingOptions cachingOptions) {
        // The session is optional, so signed-out callers still get a configuration. The request is
        // built inside the lambda, so the token and cache key follow whichever session is present
        // when it runs. The file is parsed straight into MapConfiguration, without a Response
        // envelope.
        return RequestFactory.createOptionalSessionBasedRequest(getOA(),
            session -> RequestFactory.createSingleResultRequest(
                createBaseRequest(createMapConfigurationRequest(session), new TypeReference<MapConfiguration>() {},
                    cachingOptions)
            )
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseRequest<CmsProjectSettings> cmsProjectSettings() {
        return cmsProjectSettings(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseRequest<CmsProjectSettings> cmsProjectSettings(final CachingOptions cachingOptions) {
        // Caller options win; otherwise the settings use the UPDATE policy, a maxStale of -1, and
        // stale cached data is not allowed before failing.
        CachingOptions withDefaultCachingOptions = cachingOptions != null
            ? cachingOptions
            : CachingOptions.builder()
                .maxStale(-1)
                .policy(CachingOptions.Policy.UPDATE)
                .allowStaleDataBeforeFailing(false)
                .build();
        // Settings arrive in a Response/ContentsAnswer envelope that createBaseRequest turns into
        // a list; createSingleResultRequest reduces that list to one CmsProjectSettings.
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(createCmsProjectSettingsRequest(),
                new TypeReference<Response<ContentsAnswer<CmsProjectSettings>, CmsProjectSettings>>() {},
                withDefaultCachingOptions)
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseRequest<String> flight3DUrl(final String ooiId, final boolean virtualReality) {
        // With an external source, that source runs first and may answer from its own data or
        // delegate to the remote source it is given.
        if (null != mExternalDataSource) {
            final BaseRequest<String> chainedRequest =
                mExternalDataSource.flight3DUrl(mRemoteDataSource, ooiId, virtualReality);
            // with() receives the chained result: a non-null URL is wrapped as a finished result,
            // and null triggers a second lookup through the remote source.
            return new ChainedOptionalRequest<String, String>(chainedRequest) {
                @Override
                public BaseRequest<String> with(final String input) {
                    // First option is to return the value from the chain if it's non-null
                    if (null != input) {
                        return RequestFactory.createResultRequest(input);
                    }

                    // Null is passed as the source because the remote source does not chain any
                    // further.
                    return mRemoteDataSource.flight3DUrl(null, ooiId, virtualReality);
                }
            };
        } else {
            return mRemoteDataSource.flight3DUrl(null, ooiId, virtualReality);
        }
    }

    /**
     * For example, ooiId "123" with VR on and a token "t" gives the portal base plus
     * app-fly-ooi.html?i=123&vr=1&token=t; vr and token are omitted when off or null.
     */
    private String createFlight3DUrl(final String ooiId, final boolean virtualReality, final String token) {
        UriBuilder builder = getBasePortalUriBuilder()
            .appendPath("app-fly-ooi.html")
            .appendQueryParameter("i", ooiId);
        if (virtualReality) {
            builder.appendQueryParameter("vr", "1");
        }
        if (token != null) {
            builder.appendQueryParameter("token", token);
        }
        return builder.build().toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseRequest<InputStream> portalPage(final PortalPage portalPage) {
        return portalPage(portalPage, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseRequest<InputStream> portalPage(final PortalPage portalPage, final CachingOptions cachingOptions) {
        // The page is fetched as a raw stream rather than parsed, with the weekly default when
        // cachingOptions is null.
        return createHttpStreamRequest(createPortalPageRequest(portalPage), cachingOptions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String portalPageUrl(final PortalPage portalPage) {
        final UriBuilder builder = portalPageUrlBuilder(portalPage);
        // Null for any PortalPage that pathForPortalPage does not map, so callers must handle a
        // missing URL.
        return null != builder
            ? builder.build().toString()
            : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String inquireUrl(final OoiSnippet ooiSnippet) {
        // ooiSnippet must be non-null because its id is read directly. The URL is built locally
        // with no session token and no request.
        final UriBuilder builder = getBasePortalUriBuilder();
        builder.appendPath("app-touchpoint-dialog.html");
        builder.appendQueryParameter("i", ooiSnippet.getId());
        return builder.build().toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseRequest<List<FlightVideoCreationResponse>> requestFlightVideoCreation(
        String ooiId,
        String ooiType,
        String title,
        String audio,
        boolean oneMinuteVideo,
        boolean publishToYouTube,
        int directDownload) {
        // Same chaining as flight3DUrl: the external source first, then the remote source when the
        // chained list is null.
        if (null != mExternalDataSource) {
            final BaseRequest<List<FlightVideoCreationResponse>> chainedRequest =
                mExternalDataSource.requestFlightVideoCreation(mRemoteDataSource, ooiId, ooiType, title, audio,
                    oneMinuteVideo, publishToYouTube, directDownload);

            return new ChainedOptionalRequest<List<FlightVideoCreationResponse>, List<FlightVideoCreationResponse>>(
                chainedRequest) {
                @Override
                public BaseRequest<List<FlightVideoCreationResponse>> with(final List<FlightVideoCreationResponse>
                    input) {
                    // First option is to return the value from the chain if it's non-null
                    if (null != input) {
                        return RequestFactory.createResultRequest(input);
                    }

                    return mRemoteDataSource.requestFlightVideoCreation(null, ooiId, ooiType, title, audio,
                        oneMinuteVideo, publishToYouTube, directDownload);
                }
            };
        } else {
            return mRemoteDataSource.requestFlightVideoCreation(null, ooiId, ooiType, title, audio, oneMinuteVideo,
                publishToYouTube, directDownload);
        }
    }

    /**
     * The cache key is the path plus the language, so each page and language is cached separately.
     * For example, IMPRINT with language "en" gives apiCacheKey "app-imprint.html-en".
     */
    private UriBuilder portalPageUrlBuilder(final PortalPage portalPage) {
        final String path = pathForPortalPage(portalPage);
        return null != path
            ? getBasePortalUriBuilder()
                .appendPath(path)
                .appendQueryParameter("inlineScripts", "true")
                .appendQueryParameter("apiCacheKey",
                    path.concat("-").concat(getLanguageFromLocale(getConfiguration().getLocale())))
            : null;
    }

    /**
     * The token is null when signed out, and the headers are then created without one.
     */
    private Request createMapConfigurationRequest(final Session session) {
        final UriBuilder builder = getBasePortalUriBuilder()
            .appendPath(MAP_CONFIG_PATH);
        String token = session != null ? session.getToken() : null;

        // Cache key from the file name, the account id if signed in, and the language
        return createHttpGet(
            builder.appendQueryParameter("apiCacheKey",
                null != session
                    ? MAP_CONFIG_PATH.concat("-").concat(session.getAccountId()).concat("-").concat(getLanguageFromLocale(
                    getConfiguration().getLocale()))
                    : MAP_CONFIG_PATH.concat("-").concat(getLanguageFromLocale(getConfiguration().getLocale()))),
            RequestFactory.createHeaders(token));
    }

    private Request createCmsProjectSettingsRequest() {
        // Settings come from the API base URI, not the portal base used by the page and map
        // requests.
        return createHttpGet(getBaseUriBuilder()
            .appendPath("settings"));
    }

    private Request createPortalPageRequest(final PortalPage portalPage) {
        return createHttpGet(portalPageUrlBuilder(portalPage));
    }

    private String pathForPortalPage(final PortalPage portalPage) {
        // COMMUNITY maps to a bare path without .html. Any value not listed falls to default and
        // yields null, which makes portalPageUrl return null.
        switch (portalPage) {
            case IMPRINT:
                return "app-imprint.html";
            case PRIVACY:
                return "app-privacy.html";
            case TERMS_AND_CONDITIONS:
                return "app-terms-and-conditions.html";
            case IMAGE_HANDLING:
                return "app-image-handling.html";
            case MAP_COPYRIGHT:
                return "app-map-copyright.html";
            case CUSTOMER_INFORMATION:
                return "app-customer-information.html";
            case RIGHT_OF_REVOCATION:
                return "app-right-of-revocation.html";
            case TERMS_OF_PAYMENT:
                return "app-terms-of-payment.html";
            case PRO:
                return "app-pro.html";
            case COMMUNITY:
                return "community";
            default:
                return null;
        }
    }

    private BaseRequest<InputStream> createHttpStreamRequest(final Request request, final CachingOptions options) {
        // A null options argument falls back to this class's seven-day default rather than to
        // anything from the caller.
        return BaseApiX.createHttpStreamRequest(this, request,
            options != null ? options : getDefaultCachingOptions());
    }

    private Request createFlightVideoCreationRequest(String token, String ooiId, String ooiType, ObjectNode body) {
        // POST to the API base with the path flightvideo/{ooiType}/{ooiId}, carrying the session
        // token header and the JSON body.
        return createHttpPost(getBaseUriBuilder().appendPath("flightvideo").appendPath(ooiType).appendPath(ooiId),
            RequestFactory.createHeaders(token), body);
    }

    /**
     * The source argument is ignored here; this class answers every request itself.
     */
    private class RemoteDataSource implements DataSource {
        @Override
        public BaseRequest<String> flight3DUrl(final DataSource source, final String ooiId,
            final boolean virtualReality) {
            // Only ids made entirely of digits qualify: "123" passes, while "abc" and "" do not.
            // ooiId must be non-null because matches is called on it.
            if (ooiId.matches("[0-9]+")) {
                return RequestFactory.createOptionalSessionBasedRequest(getOA(),
                    session -> RequestFactory.createResultRequest(createFlight3DUrl(ooiId,
                        virtualReality,
                        null != session
                            ? session.getToken()
                            : null)));
            } else {
                // Unsupported ids give a completed request whose result is null, not an error.
                return new ResultRequest<>((String) null);
            }
        }

        @Override
        public BaseRequest<List<FlightVideoCreationResponse>> requestFlightVideoCreation(DataSource source,
            String ooiId, String ooiType, String title, String audio, boolean oneMinuteVideo,
            boolean publishToYouTube, int directDownload) {
            // Unlike the flight URL, creation needs a session, so createSessionBasedRequest is
            // used and the token is read without a null check.
            if (ooiId.matches("[0-9]+")) {
                final BaseRequest<CommunityResult<List<FlightVideoCreationResponse>>> request =
                    RequestFactory.createSessionBasedRequest(getOA(),
                        session -> {
                            // The body always carries title, oneMinuteVideo, publishToYouTube and
                            // directDownload; audio is added only when non-null.
                            final ObjectNode body = ObjectMappers.getSharedMapper().createObjectNode()
                                .put("title", title)
                                .put("oneMinuteVideo", oneMinuteVideo)
                                .put("publishToYouTube", publishToYouTube)
                                .put("directDownload", directDownload);
                            if (null != audio) {
                                body.put("audio", audio);
                            }
                            // The response is a Response/ContentsAnswer envelope turned into a
                            // list. The options force the UPDATE policy with maxStale -1 so each
                            // creation call goes through.
                            return createBaseRequest(createFlightVideoCreationRequest(session.getToken(), ooiId, ooiType,
                                body),
                                new TypeReference<Response<ContentsAnswer<FlightVideoCreationResponse>, FlightVideoCreationResponse>>() {},
                                // no caching
                                CachingOptions.builder()
                                    .maxStale(-1)
                                    .policy(CachingOptions.Policy.UPDATE)
                                    .build());
                        });

                // Unwraps the CommunityResult so callers get the plain list of creation responses.
                return new TransformRequest<CommunityResult<List<FlightVideoCreationResponse>>,
                    List<FlightVideoCreationResponse>>(request) {
                    @Override
                    public List<FlightVideoCreationResponse> to(
                        final CommunityResult<List<FlightVideoCreationResponse>> from) {
                        // A result with an error or with no data becomes an empty list, which
                        // callers show as a failed creation; null stays for an unsupported id.
                        if (from != null && from.getError() == null && from.getData() != null) {
                            return from.getData();
                        }
                        return Collections.emptyList();
                    }
                };
            } else {
                return new ResultRequest<>((List<FlightVideoCreationResponse>) null);
            }
        }

    }

}
