/*
 * Builds static map image URLs for a numeric ooi id, taking the server host, project id, API key
 * and language from the configuration. The one-argument overload passes a null size, which the URI
 * builder turns into Size.L_SQUARE. Invalid ids print to standard error and yield null before any
 * URI is built.
 */
package com.zendelix.sdk.api.staticmap;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.StaticMapModule;
import com.zendelix.sdk.utils.UriBuilder;

public class StaticMapApi
    extends BaseApi
    implements StaticMapModule
{
    public StaticMapApi(OABase base, Configuration configuration)
    {
        super(base, configuration);
    }

    @Override
    public String getStaticMapUrl(String ooiId)
    {
        return getStaticMapUrl(ooiId, null);
    }

    @Override
    public String getStaticMapUrl(String ooiId, Size size)
    {
        // Null is checked before matches to avoid a NullPointerException. matches requires the
        // full string to be digits, so "123" passes and "12 3" fails.
        if ((ooiId == null) || !ooiId.matches("[0-9]+")) {
            System.err.println("OASDK - " + getClass().getName() + "id parameter was invalid");
            return null;
        }

        UriBuilder uriBuilder = getStaticMapUriBuilder(ooiId, size);

        return uriBuilder.build().toString();
    }

    private UriBuilder getStaticMapUriBuilder(String ooiId, Size size)
    {
        // Unlike the share-image API, this URI is assembled from scratch rather than from
        // getBaseUriBuilder: https scheme, the configured API server as authority, and path
        // api/staticmap.
        return new UriBuilder()
            .scheme("https")
            .authority(getConfiguration().getApiServer().getValue())
            .appendPath("api")
            .appendPath("staticmap")
            .appendQueryParameter("project", getConfiguration().getProjectId())
            .appendQueryParameter("key", getConfiguration().getApiKey())
            .appendQueryParameter("lang", getLanguageFromLocale(getConfiguration().getLocale()))
            .appendQueryParameter("i", ooiId)
            .appendQueryParameter(
                "size",
                (size == null) ? Size.L_SQUARE.mIdentifier : size.mIdentifier);
    }

    /**
     * @return Default CachingOptions for this Api
     */
    @Override
    public CachingOptions getDefaultCachingOptions()
    {
        /**
         * maxStale: 2419200 seconds = 28 days
         */
        return CachingOptions.builder().maxStale(60 * 60 * 24 * 28).build();
    }
}
