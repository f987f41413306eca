/*
 * Holds one raster base map's tile setup as read from JSON through the annotated creator: template
 * URLs, an optional tile list URL and subdomains, a zoom range, bounds, attributions and royalty
 * kinds. The constructor fills gaps once by defaulting the zoom range and looking up bounds by
 * name, so every getter afterwards just returns a final field. Callers check isValid before use,
 * and it accepts only raster-typed entries that have a name and at least one template URL.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

public class MapRasterConfiguration implements Validatable {

    private final BaseMap.MapType mBaseMapType;
    private final String mName;
    private final BoundingBox mBounds;
    private final List<String> mTemplateUrls;
    private final String mTilelistUrl;
    private final String mSubdomains;
    private final int mMinZoom;
    private final int mMaxZoom;
    private final List<AttributionEntry> mAttributions;
    private final List<MapRoyalty> mMapRoyalties;

    /**
     * Jackson passes each JSON key into the matching parameter; the zooms are boxed Integer so
     * that a missing key arrives as null and can be told apart from an explicit 0.
     */
    @JsonCreator
    public MapRasterConfiguration(@JsonProperty("type")
    BaseMap.MapType baseMapType, @JsonProperty("name")
    String name, @JsonProperty("bounds")
    BoundingBox bounds, @JsonProperty("tiles")
    List<String> templateUrls, @JsonProperty("tilelistUrl")
    String tilelistUrl, @JsonProperty("subdomains")
    String subdomains, @JsonProperty("minZoom")
    Integer minZoom, @JsonProperty("maxZoom")
    Integer maxZoom, @JsonProperty("attributions")
    List<AttributionEntry> attributions, @JsonProperty("mapRoyalties")
    List<MapRoyalty> mapRoyalties) {
        this.mBaseMapType = baseMapType;
        this.mName = name;
        // Explicit bounds win; otherwise the name picks a built-in box, e.g. name "topo_pdok" with
        // no bounds gets the pdok box, while an unknown or null name leaves bounds null.
        this.mBounds = bounds == null ? boundsFor(name) : bounds;
        this.mTemplateUrls = CollectionUtils.safeCopy(templateUrls);
        this.mTilelistUrl = tilelistUrl;
        this.mSubdomains = subdomains;
        // A missing minZoom becomes 0 and a missing maxZoom becomes 20, so JSON giving neither
        // yields the range 0 to 20; given values are kept as they are.
        this.mMinZoom = minZoom != null ? minZoom : 0;
        this.mMaxZoom = maxZoom != null ? maxZoom : 20;
        this.mAttributions = CollectionUtils.safeCopy(attributions);
        this.mMapRoyalties = CollectionUtils.safeCopy(mapRoyalties);
    }

    public String getName() {
        return mName;
    }

    public BaseMap.MapType getBaseMapType() {
        return mBaseMapType;
    }

    public BoundingBox getBounds() {
        return mBounds;
    }

    public List<String> getTemplateUrls() {
        return mTemplateUrls;
    }

    public String getTilelistUrl() {
        return mTilelistUrl;
    }

    public String getSubdomains() {
        return mSubdomains;
    }

    public int getMinZoom() {
        return mMinZoom;
    }

    public int getMaxZoom() {
        return mMaxZoom;
    }

    public List<AttributionEntry> getAttributions() {
        return mAttributions;
    }

    public List<MapRoyalty> getMapRoyalties() {
        return mMapRoyalties;
    }

    @Override
    public boolean isValid() {
        // Fails for an empty template list, a missing name, or any type other than RASTER, so a
        // configuration for another base map kind is rejected even when otherwise complete.
        return !mTemplateUrls.isEmpty() && mName != null && mBaseMapType != null && mBaseMapType == BaseMap.MapType.RASTER;
    }

    // Fallback bounds for known map names when none are given
    private static BoundingBox boundsFor(String name) {
        if (name == null) {
            return null;
        }

        // Matching uses String.equals, so it is exact and case-sensitive: "TOPO_PDOK" falls to
        // default and yields null; each match builds a new BoundingBox from its four coordinates.
        switch (name) {
            case "topo_kartverket":
                return BoundingBox.create(new double[]{2, 55, 34, 76});
            case "topo_avk":
                return BoundingBox.create(new double[]{10, 46, 15, 48});
            case "topo_mml":
                return BoundingBox.create(new double[]{18, 59, 34, 71});
            case "topo_bev":
                return BoundingBox.create(new double[]{8.6, 45.7, 18.5, 49.6});
            case "topo_pdok":
                return BoundingBox.create(new double[]{3, 50, 8, 54});
            case "topo_kort":
                return BoundingBox.create(new double[]{7, 54, 16, 58});
            case "topo_swisstopo":
                return BoundingBox.create(new double[]{6, 43, 14, 49});
            case "topo_bkg":
                return BoundingBox.create(new double[]{5, 47, 16, 55});
            case "topo_ign":
                return BoundingBox.create(new double[]{-6, 41, 11, 52});
            case "x_paerke":
                return BoundingBox.create(new double[]{6, 45, 11, 49});
            case "topo_usgs":
                return BoundingBox.create(new double[]{-116.4, 35.7, -106.6, 42.9});
            case "topo_linz":
                return BoundingBox.create(new double[]{155.3, -53.8, 188.9, -30.1});
            default:
                break;
        }

        return null;
    }
}
