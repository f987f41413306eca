package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseModule;

/**
 * Builds the urls of static map images of an ooi.
 */
public interface StaticMapModule extends BaseModule {

    String getStaticMapUrl(String ooiId);

    String getStaticMapUrl(String ooiId, Size size);

    /**
     * The sizes of static map images; the identifier is the value of the size parameter.
     */
    enum Size {
        S_SQUARE("s_square", 200, 200),
        M_SQUARE("m_square", 400, 400),
        L_SQUARE("l_square", 800, 800);

        public final String mIdentifier;
        public final int mWidth;
        public final int mHeight;

        Size(String identifier, int width, int height) {
            mIdentifier = identifier;
            mWidth = width;
            mHeight = height;
        }

        /**
         * Returns the smallest size that covers the given width and height, or the largest size
         * when none does. A side of 0 is not constrained.
         */
        public static Size findBestMatching(int width, int height) {
            for (Size size : values()) {
                if (size.mWidth >= width && size.mHeight >= height) {
                    return size;
                }
            }
            return L_SQUARE;
        }
    }
}
