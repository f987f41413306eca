package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseModule;
import com.zendelix.sdk.api.image.BaseImageOptions;

/**
 * Builds image urls for asset ids.
 */
public interface ImageModule extends BaseModule {

    /**
     * Generates a uri-string for the given asset id.
     *
     * @param assetId the id of the asset
     * @return the uri string
     */
    String getImageUrl(String assetId);

    /**
     * Generates a uri-string for the given asset id.
     *
     * @param assetId      the id of the asset
     * @param imageOptions optional parameters for image-service
     * @return the uri string
     */
    String getImageUrl(String assetId, BaseImageOptions imageOptions);
}
