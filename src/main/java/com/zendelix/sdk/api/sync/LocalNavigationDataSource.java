/*
 * Loads navigation GeoJSON, preferring a copy stored offline and otherwise asking the default data
 * source with the navigation id mapped to its backend id. The offline blob lookup and the id
 * mapping run as chained requests. The blob request feeds the first step, and if no usable blob is
 * found, the mapping request feeds a second step that calls the default source. A stored copy is
 * used only when its recorded routing sources match those the query asks for.
 */
package com.zendelix.sdk.api.sync;

import android.net.Uri;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.navigation.NavigationQuery;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.modules.NavigationModule;
import com.zendelix.sdk.modules.RoutingModule;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

public class LocalNavigationDataSource
        implements NavigationModule.DataSource
{

    private OAX mOA;

    public OAX getOA()
    {
        return mOA;
    }

    public void setOA(OAX oa)
    {
        mOA = oa;
    }

    @Override
    public BaseRequest<GeoJsonFeatureCollection> loadNavigationGeoJson(
            final NavigationModule.DataSource defaultDataSource,
            final String navigationId,
            final NavigationQuery query,
            final CachingOptions cachingOptions)
    {
        // With no OAX there is no context for repository or stream access, so a null result is
        // returned.
        if (mOA == null) {
            return RequestFactory.createResultRequest(null);
        }
        final RepositoryManager repositoryManager = RepositoryManager.instance(mOA.getContext());

        // The blob is looked up under the navigation id with the kind "navigation".
        BaseRequest<SyncBlob> request = repositoryManager.getOffline().getBlob(navigationId, "navigation");

        //noinspection CodeBlock2Expr
        return new ChainedOptionalRequest<SyncBlob, GeoJsonFeatureCollection>(request)
        {
            @Override
            public BaseRequest<GeoJsonFeatureCollection> with(final SyncBlob syncBlob)
            {
                // A null query also skips the offline copy, since there are no sources to compare
                // it against.
                if (syncBlob != null && query != null) {
                    ObjectNode syncBlobData = syncBlob.getMetadata();
                    Uri dataUri = syncBlob.getDataUri() != null ? Uri.parse(syncBlob.getDataUri()) : null;
                    if (dataUri != null
                            && syncBlobData != null && syncBlobData.has("sources")) {
                        // The sources saved in the blob metadata are read back as a set, and set
                        // equality ignores order: stored {A, B} matches requested {B, A} but not
                        // {A}.
                        Set<RoutingModule.RoutingSource> sources =
                                ObjectMappers.getSharedValidatingMapper().convertValue(syncBlobData.path("sources"),
                                        new TypeReference<Set<RoutingModule.RoutingSource>>() {});
                        if (sources != null && sources.equals(query.getSources())) {
                            InputStream inputStream =
                                    StreamUtils.getStreamFromUri(mOA.getContext(), Uri.parse(syncBlob.getDataUri()));
                            // A parse error is printed and leads to the backend fallback below;
                            // the finally block closes the opened stream whether parsing succeeded
                            // or not.
                            if (inputStream != null) {
                                try {
                                    GeoJsonFeatureCollection featureCollection =
                                            ObjectMappers.getSharedValidatingMapper().readValue(inputStream,
                                                    GeoJsonFeatureCollection.class);
                                    if (featureCollection != null) {
                                        return RequestFactory.createResultRequest(featureCollection);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        inputStream.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                            }
                        }
                    }
                }

                // Try loading the navigation data from the backend

                BaseRequest<String> remoteIdRequest = mOA.util().block(() -> {
                    // Id mapping runs inside a block request; anything but exactly one backend id
                    // yields null as the remote id.
                    final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());

                    final List<String> mapped = repositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(navigationId));
                    if (mapped != null && mapped.size() == 1) {
                        return mapped.get(0);
                    } else {
                        return null;
                    }
                });

                return new ChainedRequest<String, GeoJsonFeatureCollection>(remoteIdRequest)
                {
                    @Override
                    public BaseRequest<GeoJsonFeatureCollection> with(String remoteNavigationId)
                    {
                        // The default source gets the backend id with the original query and
                        // caching options, and no further fallback.
                        return defaultDataSource.loadNavigationGeoJson(null, remoteNavigationId, query, cachingOptions);
                    }
                };
            }
        };
    }
}
