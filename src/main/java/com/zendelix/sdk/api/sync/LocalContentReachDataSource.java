/*
 * Fetches the content reach report of a locally created object by looking up its backend id and
 * asking the default data source for that id instead. setOA must have supplied an OAX before a
 * local id arrives, because the repository is reached through its context.
 */
package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.ContentReachModule;
import com.zendelix.sdk.objects.contentreach.ContentReachReport;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

public class LocalContentReachDataSource
        implements ContentReachModule.DataSource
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
    public BaseRequest<ContentReachReport> loadReport(
            final ContentReachModule.DataSource defaultDataSource,
            final String objectId,
            final CachingOptions cachingOptions)
    {
        // Non-local ids and a missing default source give a null result without touching the
        // repository.
        if (!SyncUtils.isLocalId(objectId) || defaultDataSource == null) {
            return RequestFactory.createResultRequest(null);
        }
        final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());

        final List<String> mapped = repositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(objectId));
        // Anything but exactly one mapped id, including a null list, also yields a null result.
        if (mapped == null || mapped.size() != 1) {
            return RequestFactory.createResultRequest(null);
        }

        return defaultDataSource.loadReport(null, mapped.get(0), cachingOptions);
    }
}
