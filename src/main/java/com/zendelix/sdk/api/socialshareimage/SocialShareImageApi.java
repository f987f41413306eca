/*
 * Builds share-image URLs for an ooi on top of the base API URI. The map variant needs only a
 * numeric ooi id, and the image variant needs both a numeric ooi id and a numeric image id. Each
 * public method checks its ids first; on bad input it prints to standard error and returns null.
 * Only after that does it assemble the URI through its private builder, where a null size falls
 * back to Size.BEST.
 */
package com.zendelix.sdk.api.socialshareimage;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.SocialShareImageModule;
import com.zendelix.sdk.utils.UriBuilder;

public class SocialShareImageApi
    extends BaseApi
    implements SocialShareImageModule
{
    public SocialShareImageApi(OABase base, Configuration configuration)
    {
        super(base, configuration);
    }

    @Override
    public String getSocialMapUrl(String id, SocialShareImageModule.Size size)
    {
        // The null check runs before matches, so a null id returns null instead of throwing.
        // matches needs the whole string to be digits: "42" passes, while "", "4a" or " 42" fail.
        if ((id == null) || !id.matches("[0-9]+")) {
            System.err.println("OASDK - " + getClass().getName() + "id parameter was invalid");
            return null;
        }

        UriBuilder uriBuilder = getShareMapUriBuilder(id, size);

        return uriBuilder.build().toString();
    }

    @Override
    public String getSocialImageUrl(String id, String imageId,
                                    SocialShareImageModule.Size size)
    {
        // Both ids must be non-null and all digits, so for example id "7" with imageId null is
        // rejected here.
        if ((id == null) || !id.matches("[0-9]+") || (imageId == null) || !imageId.matches("[0-9]+")) {
            System.err.println("OASDK - " + getClass().getName() + "ooiId or imageId parameter was invalid");
            return null;
        }

        UriBuilder uriBuilder = getShareImageUriBuilder(id, imageId, size);

        return uriBuilder.build().toString();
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

    private UriBuilder getShareMapUriBuilder(String ooiId, SocialShareImageModule.Size size)
    {
        size = (size == null) ? SocialShareImageModule.Size.BEST : size;

        // removePath drops the "v2" segment from the base URI before "shareImage" is appended. The
        // query then carries the ooi id as "i", a "map" parameter passed with null, and the size
        // identifier.
        return getBaseUriBuilder(false)
            .removePath("v2")
            .appendPath("shareImage")
            .appendQueryParameter("i", ooiId)
            .appendQueryParameter("map", null)
            .appendQueryParameter("size", size.mIdentifier);
    }

    private UriBuilder getShareImageUriBuilder(String ooiId, String imageId, SocialShareImageModule.Size size)
    {
        return getBaseUriBuilder(false)
            .removePath("v2")
            .appendPath("shareImage")
            .appendQueryParameter("i", ooiId)
            .appendQueryParameter("image", imageId)
            .appendQueryParameter(
                "size",
                (size == null) ? SocialShareImageModule.Size.BEST.mIdentifier : size.mIdentifier);
    }
}
