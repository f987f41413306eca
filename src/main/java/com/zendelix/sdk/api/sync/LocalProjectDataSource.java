/*
 * Forwards two project requests for locally created objects to the default data source after
 * swapping the local object id for its backend id: a 3D flight URL and a flight video order. Both
 * methods follow the same steps and need an OAX from setOA to reach the repository.
 */
package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.modules.ProjectModuleX;
import com.zendelix.sdk.objects.project.FlightVideoCreationResponse;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

public class LocalProjectDataSource
        implements ProjectModuleX.DataSource
{

    private OAX mOA;

    public OAX getOA()
    {
        return mOA;
    }

    public void setOA(OAX oax)
    {
        mOA = oax;
    }

    @Override
    public BaseRequest<String> flight3DUrl(
            final ProjectModuleX.DataSource defaultDataSource,
            final String ooiId,
            final boolean includeVideoAssets)
    {
        // Only a local id with a default source present goes on; otherwise the result holds null.
        if (!SyncUtils.isLocalId(ooiId) || defaultDataSource == null) {
            return RequestFactory.createResultRequest(null);
        }

        final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());

        final List<String> mapped = repositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(ooiId));
        // Exactly one mapped id is required; a null list or any other count gives a null result.
        if (mapped == null || mapped.size() != 1) {
            return RequestFactory.createResultRequest(null);
        }

        return defaultDataSource.flight3DUrl(
                null,
                mapped.get(0),
                includeVideoAssets);
    }

    @Override
    public BaseRequest<List<FlightVideoCreationResponse>> requestFlightVideoCreation(
            final ProjectModuleX.DataSource defaultDataSource,
            String ooiId,
            String template,
            String email,
            String language,
            boolean renderHQ,
            boolean alsoAsWebM,
            int videoLength)
    {
        // Same guard as for the flight URL: non-local ids and a missing default source get a null
        // result.
        if (!SyncUtils.isLocalId(ooiId) || defaultDataSource == null) {
            return RequestFactory.createResultRequest(null);
        }

        final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());

        final List<String> mapped = repositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(ooiId));
        if (mapped == null || mapped.size() != 1) {
            return RequestFactory.createResultRequest(null);
        }

        // Every other argument passes through unchanged, and null replaces the fallback source.
        return defaultDataSource.requestFlightVideoCreation(
                null,
                mapped.get(0),
                template,
                email,
                language,
                renderHQ,
                alsoAsWebM,
                videoLength);
    }
}
