/*
 * Exposes the app's R.styleable attribute arrays as constants in two nested holders, so code can
 * reach them through this class.
 */
package com.zendelix.showcase;

import com.zendelix.erzgebirge.R;

/**
 * The attribute sets of the app's custom views.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    /**
     * Each constant is the same array object as its R.styleable field. The lower-case holder below
     * holds one more array.
     */
    public static final class Styleable {
        public static final int[] CardTextView = R.styleable.CardTextView;
        public static final int[] ChipView = R.styleable.ChipView;
        public static final int[] ElevationProfileView = R.styleable.ElevationProfileView;
        public static final int[] FeatureStatusBannerView = R.styleable.FeatureStatusBannerView;
        public static final int[] OoiSnippetView = R.styleable.OoiSnippetView;
        public static final int[] PercentageView = R.styleable.PercentageView;
        public static final int[] RatingView = R.styleable.RatingView;
    }

    public static final class styleable {
        public static final int[] HeaderDescriptionView = R.styleable.HeaderDescriptionView;
    }
}
