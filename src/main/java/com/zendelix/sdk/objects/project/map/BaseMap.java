package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Structure for base map configurations.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class BaseMap implements Validatable {

    /**
     * Type of a base map.
     */
    public enum MapType {

        /**
         * Vector type.
         */
        @JsonProperty("vector")
        VECTOR,

        /**
         * Raster type.
         */
        @JsonProperty("raster")
        RASTER,

    }

    /**
     * Source of the map.
     */
    public enum Source {

        /**
         * 'osm'
         */
        @JsonProperty("osm")
        OSM("osm"),

        /**
         * 'oac'
         */
        @JsonProperty("oac")
        OAC("oac"),

        /**
         * 'swisstopo'
         */
        @JsonProperty("swisstopo")
        SWISSTOPO("swisstopo"),

        /**
         * 'ign'
         */
        @JsonProperty("ign")
        IGN("ign"),

        ;

        public final String mRawValue;

        Source(String rawValue) {
            mRawValue = rawValue;
        }

    }

    private final MapType mType;

    private final String mName;

    private final String mTitle;

    private final String mSubtitle;

    private final String mIconUrl;

    private final String mStyleFile;

    private final String mHelpKey;

    private final boolean mIsPreselected;

    private final List<AttributionEntry> mAttributions;

    private final List<MapRasterConfiguration> mRaster;

    private final int mProFeature;

    private final String mPayFeature;

    private final List<Source> mSources;

    private final List<BaseMapStyle> mStyles;

    private final List<BaseMapOverlay> mOverlays;

    private final boolean mIsAvailableForOffline;

    private final int mMinZoom;

    private final int mMaxZoom;

    private final List<MapRoyalty> mMapRoyalties;

    @JsonCreator
    public BaseMap(@JsonProperty("type") MapType type,
            @JsonProperty("name") String name,
            @JsonProperty("title") String title,
            @JsonProperty("subtitle") String subtitle,
            @JsonProperty("styleFile") String styleFile,
            @JsonProperty("helpKey") String helpKey,
            @JsonProperty("iconUrl") String iconUrl,
            @JsonProperty("isPreselected") Boolean isPreselected,
            @JsonProperty("attributions") List<AttributionEntry> attributions,
            @JsonProperty("raster") ObjectNode raster,
            @JsonProperty("proFeature") Integer proFeature,
            @JsonProperty("payFeature") String payFeature,
            @JsonProperty("sources") List<Source> sources,
            @JsonProperty("styles") List<BaseMapStyle> styles,
            @JsonProperty("overlays") List<BaseMapOverlay> overlays,
            @JsonProperty("isAvailableForOffline") Boolean isAvailableForOffline,
            @JsonProperty("minZoom") Integer minZoom,
            @JsonProperty("maxZoom") Integer maxZoom,
            @JsonProperty("mapRoyalties") List<MapRoyalty> mapRoyalties) {
        mType = type;
        mName = name;
        mTitle = title;
        mSubtitle = subtitle;
        mIconUrl = iconUrl;
        // A missing style file falls back to "zendelix", so mStyleFile is never null and that
        // part of isValid always passes.
        mStyleFile = (styleFile == null) ? "zendelix" : styleFile;
        mHelpKey = helpKey;

        // Missing flag means not preselected.
        mIsPreselected = (isPreselected != null) ? isPreselected : false;

        // The constructor keeps its own copy of each list; a missing list is passed to safeCopy
        // rather than stored as null.
        mAttributions = CollectionUtils.safeCopy(attributions);

        // Always a list even when nothing is parsed, so getRaster never returns null.
        mRaster = new ArrayList<>();
        // Raster entries are read only for RASTER maps; a raster object sent with a VECTOR map is
        // ignored.
        if (raster != null && type == MapType.RASTER) {
            // path() yields a missing node when "rasterStack" is absent, so the loop runs zero
            // times instead of throwing.
            for (JsonNode rasterNode : raster.path("rasterStack")) {
                // Each entry is converted with the shared validating mapper; entries that come
                // back null are dropped and the rest keep their order.
                MapRasterConfiguration rasterConfiguration = ObjectMappers.getSharedValidatingMapper()
                        .convertValue(rasterNode, MapRasterConfiguration.class);
                if (rasterConfiguration != null) {
                    mRaster.add(rasterConfiguration);
                }
            }
        }

        // -1 marks "no package level required" when proFeature is missing.
        mProFeature = (proFeature != null) ? proFeature : -1;
        mPayFeature = payFeature;

        mSources = CollectionUtils.safeCopy(sources);
        mStyles = CollectionUtils.safeCopy(styles);
        mOverlays = CollectionUtils.safeCopy(overlays);

        // Offline use defaults to true when the flag is missing.
        mIsAvailableForOffline = (isAvailableForOffline != null) ? isAvailableForOffline : true;

        // Zoom range defaults to 0..20; the two values are not checked against each other, so min
        // may exceed max.
        mMinZoom = (minZoom != null) ? minZoom : 0;
        mMaxZoom = (maxZoom != null) ? maxZoom : 20;

        mMapRoyalties = CollectionUtils.safeCopy(mapRoyalties);
    }

    /**
     * Type of the base map.
     *
     * @return type, either {@code vector} or {@code raster}
     * @see MapType
     */
    public MapType getMapType() {
        return mType;
    }

    /**
     * Name of the base map.
     *
     * @return the name string
     */
    public String getName() {
        return mName;
    }

    /**
     * Localized title of the base map.
     *
     * @return the title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Localized sub title of the base map.
     *
     * @return the sub title
     */
    public String getSubtitle() {
        return mSubtitle;
    }

    /**
     * Stylefile of the base map.
     *
     * @return the style file, {@code "zendelix"} if undefined
     */
    public String getStyleFile() {
        return mStyleFile;
    }

    /**
     * Help key for the base map.
     *
     * @return the help key
     */
    public String getHelpKey() {
        return mHelpKey;
    }

    /**
     * Link url of the base map thumbnail.
     *
     * @return the icon url
     */
    public String getIconUrl() {
        return mIconUrl;
    }

    /**
     * Tells whether this base map should be the default base map for the current context.
     *
     * @return the is preselected
     */
    public boolean isPreselected() {
        return mIsPreselected;
    }

    /**
     * Structure for possible map attributions.
     *
     * @return the attributions
     *
     * @see AttributionEntry
     */
    public List<AttributionEntry> getAttributions() {
        return mAttributions;
    }

    /**
     * Available map rasters for base maps with type {@code raster}.
     *
     * @return the raster, empty list if there are no rasters or this base map is of type {@code vector}
     *
     * @see MapRasterConfiguration
     */
    public List<MapRasterConfiguration> getRaster() {
        return mRaster;
    }

    /**
     * (Optional) Package level required to use this base map.
     *
     * @return the pro feature, {@code -1} if undefined
     */
    public int getProFeature() {
        return mProFeature;
    }

    /**
     * (Optional)
     *
     * @return the pay feature
     */
    public String getPayFeature() {
        return mPayFeature;
    }

    /**
     * Set of data sources of this base map.
     *
     * @return the sources
     *
     * @see Source
     */
    public List<Source> getSources() {
        return mSources;
    }

    /**
     * Available styles of a base map.
     *
     * @return the styles
     *
     * @see BaseMapStyle
     * @see #getStyleWithName(BaseMapStyle.Name)
     */
    public List<BaseMapStyle> getStyles() {
        return mStyles;
    }

    /**
     * Available overlays of a base map.
     *
     * @return the overlays
     *
     * @see BaseMapOverlay
     * @see #getOverlayWithName(BaseMapOverlay.Name)
     */
    public List<BaseMapOverlay> getOverlays() {
        return mOverlays;
    }

    /**
     * Tells whether this base map supports offline usage.
     *
     * @return whether the base map supports offline usage
     */
    public boolean isAvailableForOffline() {
        return mIsAvailableForOffline;
    }

    /**
     * Tells the minimum zoom this base map supports.
     *
     * @return the minimum zoom level
     */
    public int getMinZoom() {
        return mMinZoom;
    }

    /**
     * Tells the maximum zoom this base map supports.
     *
     * @return the maximum zoom level
     */
    public int getMaxZoom() {
        return mMaxZoom;
    }

    /**
     * A List of available royalty credits for this map.
     *
     * @return the list of map royalties
     *
     * @see MapRoyalty
     */
    public List<MapRoyalty> getMapRoyalties() {
        return mMapRoyalties;
    }

    @Override
    public boolean isValid() {
        // Type, name and title must be present; style file always has a value after the
        // constructor.
        return mType != null && mName != null && mTitle != null && mStyleFile != null;
    }

    /**
     * Returns the base map style of this map that has the given name.
     *
     * @param styleName name of the style
     *
     * @return the base map style, or null if there is no style with this name defined in {@code styles}
     */
    public BaseMapStyle getStyleWithName(BaseMapStyle.Name styleName) {
        // Returns the first matching style in list order; a null name can only match a style whose
        // name is null.
        for (BaseMapStyle style : getStyles()) {
            if (style.getStyleName() == styleName) {
                return style;
            }
        }

        return null;
    }

    /**
     * Returns the base map overlay of this map that has the given name.
     *
     * @param overlayName name of the overlay
     *
     * @return the base map overlay, or null if there is no overlay with this name defined in {@code overlays}
     */
    public BaseMapOverlay getOverlayWithName(BaseMapOverlay.Name overlayName) {
        // Returns the first matching overlay in list order, or null when none matches.
        for (BaseMapOverlay overlay : getOverlays()) {
            if (overlay.getOverlayName() == overlayName) {
                return overlay;
            }
        }

        return null;
    }

}
