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
 * Base map styles.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class BaseMapStyle implements Validatable {

    /**
     * Names of available base map styles.
     */
    public enum Name {

        /**
         * 'raster'
         */
        @JsonProperty("raster")
        RASTER("raster"),

        /**
         * 'summer'
         */
        @JsonProperty("summer")
        SUMMER("summer"),

        /**
         * 'winter'
         */
        @JsonProperty("winter")
        WINTER("winter"),

        /**
         * 'hybrid'
         */
        @JsonProperty("hybrid")
        HYBRID("hybrid"),

        /**
         * 'topo'
         */
        @JsonProperty("topo")
        TOPO("topo"),

        /**
         * 'kompass_topo'
         */
        @JsonProperty("kompass_topo")
        KOMPASS_TOPO("kompass_topo"),

        /**
         * 'kompass_touristic'
         */
        @JsonProperty("kompass_touristic")
        KOMPASS_TOURISTIC("kompass_touristic");

        public final String mRawValue;

        Name(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Returns null for an unknown or null raw value.
         */
        public static Name from(String rawValue) {
            for (Name name : values()) {
                if (name.mRawValue.equals(rawValue)) {
                    return name;
                }
            }
            return null;
        }

    }

    /**
     * Pro feature level used when a style defines no {@code proFeature}.
     */
    public static int FALLBACK_PRO_FEATURE_LEVEL = -1;

    private final BaseMap.MapType mType;

    private final Name mName;

    private final String mTitle;

    private final String mSubtitle;

    private final String mHelpKey;

    private final String mIconUrl;

    private final boolean mIsPreselected;

    private final List<AttributionEntry> mAttributions;

    private final int mProFeature;

    private final boolean mIsAvailableForOffline;

    private final List<MapRasterConfiguration> mRaster;

    private final List<MapRoyalty> mMapRoyalties;

    @JsonCreator
    public BaseMapStyle(@JsonProperty("type") BaseMap.MapType type,
                 @JsonProperty("name") Name name,
                 @JsonProperty("title") String title,
                 @JsonProperty("subtitle") String subtitle,
                 @JsonProperty("helpKey") String helpKey,
                 @JsonProperty("iconUrl") String iconUrl,
                 @JsonProperty("isPreselected") Boolean isPreselected,
                 @JsonProperty("attributions") List<AttributionEntry> attributions,
                 @JsonProperty("proFeature") Integer proFeature,
                 @JsonProperty("isAvailableForOffline") Boolean isAvailableForOffline,
                 @JsonProperty("raster") ObjectNode raster,
                 @JsonProperty("mapRoyalties") List<MapRoyalty> mapRoyalties) {
        mType = type;
        // A missing name becomes SUMMER, so mName is never null after construction.
        mName = (name == null) ? Name.SUMMER : name;
        mTitle = title;
        mSubtitle = subtitle;
        mHelpKey = helpKey;

        mIconUrl = iconUrl;

        // Missing flag means not preselected.
        mIsPreselected = (isPreselected != null) ? isPreselected : false;

        mAttributions = CollectionUtils.safeCopy(attributions);

        // Read at construction time, so the current value of FALLBACK_PRO_FEATURE_LEVEL is
        // captured per instance.
        mProFeature = (proFeature != null) ? proFeature : FALLBACK_PRO_FEATURE_LEVEL;
        // Offline use defaults to true when the flag is missing.
        mIsAvailableForOffline = (isAvailableForOffline != null) ? isAvailableForOffline : true;

        mRaster = new ArrayList<>();
        // Raster entries are read only for RASTER styles; a missing "rasterStack" gives an empty
        // list.
        if (raster != null && type == BaseMap.MapType.RASTER) {
            for (JsonNode rasterNode : raster.path("rasterStack")) {
                // Entries converted to null by the validating mapper are dropped.
                MapRasterConfiguration rasterConfiguration = ObjectMappers.getSharedValidatingMapper()
                        .convertValue(rasterNode, MapRasterConfiguration.class);
                if (rasterConfiguration != null) {
                    mRaster.add(rasterConfiguration);
                }
            }
        }

        mMapRoyalties = CollectionUtils.safeCopy(mapRoyalties);
    }

    /**
     * Unique identifier of this style.
     *
     * @return the name
     */
    public Name getStyleName() {
        return mName;
    }

    /**
     * Type of this style.
     *
     * @return the type
     */
    public BaseMap.MapType getMapType() {
        return mType;
    }

    /**
     * Localized title of this style.
     *
     * @return the title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Localized sub title of this style.
     *
     * @return the sub title
     */
    public String getSubtitle() {
        return mSubtitle;
    }

    /**
     * Help key for this map style.
     *
     * @return the help key
     */
    public String getHelpKey() {
        return mHelpKey;
    }

    /**
     * Link url of the base map style thumbnail.
     *
     * @return the icon url
     */
    public String getIconUrl() {
        return mIconUrl;
    }

    /**
     * Tells whether this style should be the default style for the current context.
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
     * (Optional) Package level required to use this style.
     *
     * @return the pro feature, {@link #FALLBACK_PRO_FEATURE_LEVEL} if undefined
     */
    public int getProFeature() {
        return mProFeature;
    }

    /**
     * Tells whether this style supports offline usage.
     *
     * @return whether the style supports offline usage
     */
    public boolean isAvailableForOffline() {
        return mIsAvailableForOffline;
    }

    /**
     * Available map rasters for base map styles with type {@code raster}.
     *
     * @return the raster, empty list if there are no rasters or this base map style is not of type {@code raster}
     *
     * @see MapRasterConfiguration
     */
    public List<MapRasterConfiguration> getRaster() {
        return mRaster;
    }

    /**
     * A List of available royalty credits for this map style.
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
        // The type must be VECTOR or RASTER; the name check always passes because the constructor
        // supplies SUMMER for a missing name.
        return mType != null && (BaseMap.MapType.VECTOR == mType || BaseMap.MapType.RASTER == mType) &&
                mName != null;
    }

}
