/*
 * Fetches the weather forecast of a locally created object from the default data source, using the
 * backend id the repository maps it to; setOA must supply an OAX first.
 */
package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.WeatherModule;
import com.zendelix.sdk.objects.weather.WeatherForecast;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

public class LocalWeatherDataSource
        implements WeatherModule.DataSource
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
    public BaseRequest<WeatherForecast> loadForecast(
            final WeatherModule.DataSource defaultDataSource,
            final String objectId,
            final CachingOptions cachingOptions)
    {
        // Ids that are not local, or a missing default source, give a null result.
        if (!SyncUtils.isLocalId(objectId) || defaultDataSource == null) {
            return RequestFactory.createResultRequest(null);
        }

        final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());

        final List<String> mapped = repositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(objectId));
        // The forecast is requested only when the mapping gives exactly one backend id; otherwise
        // the result holds null.
        if (mapped == null || mapped.size() != 1) {
            return RequestFactory.createResultRequest(null);
        }

        return defaultDataSource.loadForecast(null, mapped.get(0), cachingOptions);
    }
}
