package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseModule;

/**
 * Builds the urls of the images that are shared for an ooi: the ooi on a map, or one of its
 * images.
 */
public interface SocialShareImageModule extends BaseModule {

    String getSocialMapUrl(String id, SocialShareImageModule.Size size);

    String getSocialImageUrl(String id, String imageId, SocialShareImageModule.Size size);

    /**
     * The size of a share image; the identifier is the value of the size parameter.
     */
    enum Size {
        /**
         * The size the server finds best for sharing.
         */
        BEST("best");

        public final String mIdentifier;

        Size(String identifier) {
            mIdentifier = identifier;
        }
    }
}
