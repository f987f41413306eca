package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Structure for map configurations.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class MapConfiguration implements ApiResponse<MapConfiguration>, Validatable {

    private final String mMapboxAccessToken;

    private final String mFallbackLanguageCode;

    private final BoundingBox mBounds;

    private final MapCenter mCenter;

    private final List<BaseMap> mMaps;

    private final List<PayFeature> mPayFeatures;

    private final Set<String> mMapRoyaltyCandidates;

    @JsonCreator
    public MapConfiguration(@JsonProperty("mapboxAccessToken") String mapboxAccessToken,
                     @JsonProperty("fallbackLanguageCode") String fallbackLanguageCode,
                     @JsonProperty("maxBounds") BoundingBox bounds,
                     @JsonProperty("center") MapCenter center,
                     @JsonProperty("maps") List<BaseMap> maps,
                     @JsonProperty("payFeatures") List<PayFeature> payFeatures,
                     @JsonProperty("mapRoyaltyCandidates") Set<String> mapRoyaltyCandidates) {
        mMapboxAccessToken = mapboxAccessToken;
        mFallbackLanguageCode = fallbackLanguageCode;
        // A missing maxBounds becomes a box from -85/-180 to 85/180, the whole world clipped to
        // ±85° latitude.
        mBounds = (bounds == null) ?
                BoundingBox.builder()
                        .southWest(new ApiLocation(-85.0, -180.0))
                        .northEast(new ApiLocation(85.0, 180.0))
                        .build() :
                bounds;
        mCenter = center;

        mMaps = CollectionUtils.safeCopy(maps);
        mPayFeatures = CollectionUtils.safeCopy(payFeatures);

        mMapRoyaltyCandidates = CollectionUtils.safeCopy(mapRoyaltyCandidates);
    }

    /**
     * AccessToken for mapbox provided maps.
     *
     * @return the mapbox access token
     */
    public String getMapboxAccessToken() {
        return mMapboxAccessToken;
    }

    /**
     * Default fallback language for map styles.
     *
     * @return the map fallback language code, {@code "en"} if undefined
     */
    public String getFallbackLanguageCode() {
        // Computed on each call: "en" when no code was given.
        return (mFallbackLanguageCode == null) ? "en" : mFallbackLanguageCode;
    }

    /**
     * Geographical bounding box, used for maxBounds in MapView.
     *
     * @return the bounding box, the whole world if undefined or invalid
     */
    public BoundingBox getBounds() {
        // Bounds that were given but fail isValid are replaced by the whole-world box on every
        // call; mBounds itself is kept unchanged.
        return (mBounds != null && mBounds.isValid()) ?
                mBounds :
                new BoundingBox(-85.0, -180.0, 85.0, 180.0);
    }

    /**
     * The zoom level of the {@code center} or {@code 11} as fallback.
     *
     * @return the absolute zoom level
     */
    public int getCenterZoom() {
        // Falls back to 11 when no center was given, matching MapCenter's own default zoom.
        return (mCenter != null) ? mCenter.getZoom() : 11;
    }

    /**
     * List of supported {@link BaseMap base maps} for this project.
     *
     * @return the maps list
     */
    public List<BaseMap> getMaps() {
        return mMaps;
    }

    /**
     * List of pay features for this project.
     *
     * @return the pay features list, maybe empty
     */
    public List<PayFeature> getPayFeatures() {
        return mPayFeatures;
    }

    /**
     * Candidates for map royalties.
     *
     * @return the set of map royalty candidates
     */
    public Set<String> getMapRoyaltyCandidates() {
        return mMapRoyaltyCandidates;
    }

    /**
     * Returns the pay feature for the given id, or null if not found.
     *
     * @param id the id of the pay feature
     *
     * @return the pay feature
     */
    public PayFeature getPayFeatureForId(String id) {
        if (id == null) {
            return null;
        }

        // Returns the first match in list order; a feature whose getId returns null throws a
        // NullPointerException here.
        for (PayFeature feature : getPayFeatures()) {
            if (feature.getId().equals(id)) {
                return feature;
            }
        }

        return null;
    }

    // A configuration response always holds exactly one element, this instance.
    @Override
    public List<MapConfiguration> get() {
        List<MapConfiguration> list = new ArrayList<>();
        list.add(this);
        return list;
    }

    @Override
    public boolean isValid() {
        // Valid only when at least one base map is present; the individual maps are not validated
        // here.
        return !mMaps.isEmpty();
    }

}
