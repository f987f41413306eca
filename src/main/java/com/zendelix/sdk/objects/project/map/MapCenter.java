package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ApiLocation;

/**
 * Center point and zoom level of a map.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class MapCenter {

    private final ApiLocation mPoint;

    private final int mZoom;

    @JsonCreator
    public MapCenter(@JsonProperty("point") double[] point,
              @JsonProperty("zoom") Integer zoom) {
        // The point array is passed to ApiLocation.create as given, without checks here.
        mPoint = ApiLocation.create(point);
        // A missing zoom falls back to 11.
        mZoom = (zoom != null) ? zoom : 11;
    }

    /**
     * Geographic center.
     *
     * @return the center point
     */
    public ApiLocation getPoint() {
        return mPoint;
    }

    /**
     * Zoom level.
     *
     * @return the zoom level, {@code 11} if undefined
     */
    public int getZoom() {
        return mZoom;
    }

}
