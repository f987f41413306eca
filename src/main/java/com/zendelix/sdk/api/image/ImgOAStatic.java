package com.zendelix.sdk.api.image;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.ImageModule;
import com.zendelix.sdk.utils.UriBuilder;

/**
 * Api to create OA image urls for images with an id stored in OA.
 *
 * If the image is not stored in OA, such image url should be used directly without this api.
 */
public class ImgOAStatic extends BaseApi implements ImageModule {

    public ImgOAStatic(OABase oaBase, Configuration configuration) {
        super(oaBase, configuration);
    }

    @Override
    public String getImageUrl(String oaImageId) {
        return getImageUrl(oaImageId, null);
    }

    @Override
    public String getImageUrl(String imageId, BaseImageOptions imageOptions) {

        if (imageId == null) {
            // The message has no separator between the class name and the text.
            System.err.println("OASDK - " + this.getClass().getName() + "oaImageId parameter was null");
            return null;
        }

        // if the image id != null but is not a valid OA image id we just return it back
        if (!imageId.matches("[0-9]+")) {
            // Most likely an external image URL. Nothing to do.
            return imageId;
        }

        return getImgUriBuilder(imageId, imageOptions)
                .build()
                .toString();
    }

    @Override
    public CachingOptions getDefaultCachingOptions() {
        // Image URLs may be served from cache while up to 4 weeks stale: 4*7*24*60*60 = 2,419,200
        // seconds.
        return CachingOptions
                .builder()
                .maxStale(4 * 7 * 24 * 60 * 60) // 4 weeks
                .build();
    }

    private UriBuilder getImgUriBuilder(String imageId, BaseImageOptions imageOptions) {
        // The image host follows the configured API server, so switching environments also
        // switches image hosts.
        ApiImageServer imageServer = ApiImageServer.from(getConfiguration().getApiServer());

        final UriBuilder uriBuilder = new UriBuilder()
                .scheme("https")
                .authority(imageServer.value())
                .appendPath("img2")
                .appendPath(imageId);

        if (imageOptions != null) {
            String parameters = "";
            if (imageOptions.mSize != null) {
                parameters = imageOptions.mSize.value();
            }
            // The watermark flag is appended to the size part, so a 256x256 thumbnail with
            // watermark gives "256x256fw".
            if (imageOptions.mWatermark) {
                parameters += "w";
            }
            // With no size and no watermark an empty segment keeps the path shape, giving
            // "img2/<id>//.jpg".
            if (parameters.isEmpty()) {
                uriBuilder.appendEmptyPathSegment();
            }
            else {
                uriBuilder.appendPath(parameters);
            }
        }
        else {
            uriBuilder.appendEmptyPathSegment();
        }

        // The extension is its own last segment, and alpha picks PNG because JPEG holds no
        // transparency.
        uriBuilder.appendPath((imageOptions != null && imageOptions.mEnableAlpha) ? ".png" : ".jpg");
        return uriBuilder;
    }

    /**
     * Api Image server to use
     */
    public static class ApiImageServer {

        private final String mApiServer;

        /**
         * @return the Production server image service
         */
        public static ApiImageServer production() {
            return new ApiImageServer("img.oastatic.com");
        }

        /**
         * @return the Approval server image service
         */
        public static ApiImageServer approval() {
            return new ApiImageServer("approval.zendelix.com");
        }

        /**
         * @return the Development server image service
         */
        public static ApiImageServer development() {
            return new ApiImageServer("imgtesting.oastatic.com");
        }

        /**
         * @param other For specific api server configuration
         * @return a custom image server value
         */
        public static ApiImageServer other(String other) {
            return new ApiImageServer(other);
        }

        private ApiImageServer(String apiServer) {
            this.mApiServer = apiServer;
        }

        /**
         * @return Value of the custom API Image Server
         */
        public String value() {
            return this.mApiServer;
        }

        public static ApiImageServer from(final Configuration.ApiServer apiServer) {
            if (apiServer.isProduction()) {
                return ApiImageServer.production();
            }

            if (apiServer.isApproval()) {
                return ApiImageServer.approval();
            }

            if (apiServer.isDevelopment()) {
                return ApiImageServer.development();
            }

            // Any server that is not production, approval or development uses its raw value as the
            // image host.
            return ApiImageServer.other(apiServer.getValue());
        }
    }
}
