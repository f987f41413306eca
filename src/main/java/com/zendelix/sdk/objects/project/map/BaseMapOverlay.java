package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Structure for base map overlay configurations.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class BaseMapOverlay implements Validatable {

    /**
     * Names of a base map overlay that are available for configuration.
     */
    public enum Name {

        /**
         * 'avalancheInfo'
         */
        @JsonProperty("avalancheInfo") AVALANCHE_INFO("avalancheInfo"),

        /**
         * 'buddy_beacon'
         */
        @JsonProperty("buddy_beacon") BUDDY_BEACON("buddy_beacon"),

        /**
         * 'contour'
         */
        @JsonProperty("contour") CONTOUR("contour"),

        /**
         * 'cycling'
         */
        @JsonProperty("cycling") CYCLING("cycling"),

        /**
         * 'hiking'
         */
        @JsonProperty("hiking") HIKING("hiking"),

        /**
         * 'horse'
         */
        @JsonProperty("horse") HORSE("horse"),

        /**
         * 'images'
         */
        @JsonProperty("images") IMAGES("images"),

        /**
         * 'mtb'
         */
        @JsonProperty("mtb") MTB("mtb"),

        /**
         * 'alerts'
         */
        @JsonProperty("alerts") ALERTS("alerts"),

        /**
         * 'shading'
         */
        @JsonProperty("shading") SHADING("shading"),

        /**
         * 'slope'
         */
        @JsonProperty("slope") SLOPE("slope"),

        /**
         * 'webcams'
         */
        @JsonProperty("webcams") WEBCAM("webcams"),

        /**
         * 'weather'
         */
        @JsonProperty("weather") WEATHER("weather"),

        /**
         * 'winter_alpine'
         */
        @JsonProperty("winter_alpine") WINTER_ALPINE("winter_alpine"),

        /**
         * 'slope_avk'
         */
        @JsonProperty("slope_avk") SLOPE_AVK("slope_avk"),

        /**
         * 'mtb_avk'
         */
        @JsonProperty("mtb_avk") MTB_AVK("mtb_avk");

        public final String mRawValue;

        Name(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Returns null for an unknown raw value; a null argument also yields null because equals
         * is called on the constant's value.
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
     * Type of a base map overlay.
     */
    public enum Type {

        /**
         * Vector type.
         */
        @JsonProperty("vector") VECTOR("vector"),

        /**
         * Raster type.
         */
        @JsonProperty("raster") RASTER("raster"),

        /**
         * Programmatic type.
         */
        @JsonProperty("programmatic") PROGRAMMATIC("programmatic"),

        ;

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }

    }

    private final Type mType;

    private final Name mName;

    private final String mTitle;

    private final String mSubtitle;

    private final String mIconUrl;

    private final String mHelpKey;

    private final List<BaseMapStyle.Name> mAvailableForStyles;

    private final List<BaseMapStyle.Name> mPreselectedForStyles;

    private final List<AttributionEntry> mAttributions;

    private final List<MapRasterConfiguration> mRaster;

    private final boolean mIsChangeable;

    private final boolean mIsActivity;

    private final boolean mIsAvailableForOffline;

    private final int mMinZoom;

    private final int mMaxZoom;

    private final int mProFeature;

    @JsonCreator
    public BaseMapOverlay(@JsonProperty("type") Type type,
                   @JsonProperty("name") Name name,
                   @JsonProperty("title") String title,
                   @JsonProperty("subtitle") String subtitle,
                   @JsonProperty("iconUrl") String iconUrl,
                   @JsonProperty("helpKey") String helpKey,
                   @JsonProperty("availableForStyles") List<BaseMapStyle.Name> availableForStyles,
                   @JsonProperty("preselectedForStyles") List<BaseMapStyle.Name> preselectedForStyles,
                   @JsonProperty("raster") ObjectNode raster,
                   @JsonProperty("attributions") List<AttributionEntry> attributions,
                   @JsonProperty("isChangeable") Boolean isChangeable,
                   @JsonProperty("isActivity") Boolean isActivity,
                   @JsonProperty("isAvailableForOffline") Boolean isAvailableForOffline,
                   @JsonProperty("proFeature") Integer proFeature,
                   @JsonProperty("minZoom") Integer minZoom,
                   @JsonProperty("maxZoom") Integer maxZoom) {
        mType = type;
        mName = name;
        mTitle = title;
        mSubtitle = subtitle;
        mIconUrl = iconUrl;
        mHelpKey = helpKey;

        // Without an explicit list the overlay is available for every style
        mAvailableForStyles = (availableForStyles != null) ?
                CollectionUtils.safeCopy(availableForStyles) :
                Arrays.asList(BaseMapStyle.Name.values());
        // No explicit list means the overlay is preselected on no style.
        mPreselectedForStyles = (preselectedForStyles != null) ?
                CollectionUtils.safeCopy(preselectedForStyles) :
                new ArrayList<BaseMapStyle.Name>();

        mAttributions = CollectionUtils.safeCopy(attributions);

        // Always a list, so getRaster never returns null.
        mRaster = new ArrayList<>();
        // Raster entries are read only for RASTER overlays; VECTOR and PROGRAMMATIC overlays keep
        // an empty list.
        if (raster != null && type == Type.RASTER) {
            // A missing "rasterStack" yields a missing node and zero iterations.
            for (JsonNode rasterNode : raster.path("rasterStack")) {
                // Entries converted to null by the validating mapper are skipped.
                MapRasterConfiguration rasterConfiguration = ObjectMappers.getSharedValidatingMapper()
                        .convertValue(rasterNode, MapRasterConfiguration.class);
                if (rasterConfiguration != null) {
                    mRaster.add(rasterConfiguration);
                }
            }
        }

        // Missing flag means the user may change the overlay; a missing activity flag means it is
        // not an activity overlay.
        mIsChangeable = (isChangeable != null) ? isChangeable : true;
        mIsActivity = (isActivity != null) ? isActivity : false;

        // A missing flag counts as true, but PROGRAMMATIC overlays are never offline, even when
        // the JSON says true. Example: null with VECTOR gives true, true with PROGRAMMATIC gives
        // false.
        mIsAvailableForOffline = (isAvailableForOffline == null || isAvailableForOffline) &&
                type != Type.PROGRAMMATIC;

        // Zoom range defaults to 0..20 and is not checked for order.
        mMinZoom = (minZoom != null) ? minZoom : 0;
        mMaxZoom = (maxZoom != null) ? maxZoom : 20;

        // -1 marks "no package level required".
        mProFeature = (proFeature != null) ? proFeature : -1;
    }

    /**
     * Unique identifier of this overlay.
     *
     * @return the name
     */
    public Name getOverlayName() {
        return mName;
    }

    /**
     * Type of this overlay.
     *
     * @return the type
     */
    public Type getOverlayType() {
        return mType;
    }

    /**
     * Localized title of this overlay.
     *
     * @return the title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Localized sub title of this overlay.
     *
     * @return the sub title
     */
    public String getSubtitle() {
        return mSubtitle;
    }

    /**
     * Link url of the base map overlay thumbnail.
     *
     * @return the icon url
     */
    public String getIconUrl() {
        return mIconUrl;
    }

    /**
     * Help key for this overlay.
     *
     * @return the help key
     */
    public String getHelpKey() {
        return mHelpKey;
    }

    /**
     * List of base map styles, for which this overlay is available.
     *
     * @return a list of style names
     */
    public List<BaseMapStyle.Name> getAvailableForStyles() {
        return mAvailableForStyles;
    }

    /**
     * List of base map styles, for which this overlay should be enabled by default.
     *
     * @return a list of style names, maybe empty
     */
    public List<BaseMapStyle.Name> getPreselectedForStyles() {
        return mPreselectedForStyles;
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
     * Available map rasters for overlays with type {@code raster}.
     *
     * @return the raster, empty list if there are no rasters or this overlay is not of type {@code raster}
     *
     * @see MapRasterConfiguration
     */
    public List<MapRasterConfiguration> getRaster() {
        return mRaster;
    }

    /**
     * Allows to define whether this overlay can be changed by user.
     *
     * @return whether this overlay is changeable
     */
    public boolean isChangeable() {
        return mIsChangeable;
    }

    /**
     * Whether this overlay is an activity overlay.
     *
     * @return whether this overlay is an activity overlay
     */
    public boolean isActivity() {
        return mIsActivity;
    }

    /**
     * Tells whether this overlay supports offline usage. Programmatic overlays never do.
     *
     * @return whether the overlay supports offline usage
     */
    public boolean isAvailableForOffline() {
        return mIsAvailableForOffline;
    }

    /**
     * Tells the minimum zoom this overlay supports.
     *
     * @return the minimum zoom level
     */
    public int getMinZoom() {
        return mMinZoom;
    }

    /**
     * Tells the maximum zoom this overlay supports.
     *
     * @return the maximum zoom level
     */
    public int getMaxZoom() {
        return mMaxZoom;
    }

    /**
     * (Optional) Package level required to use this overlay.
     *
     * @return the pro feature, {@code -1} if undefined
     */
    public int getProFeature() {
        return mProFeature;
    }

    // Only type and name are required; title and the other fields may be null.
    @Override
    public boolean isValid() {
        return mType != null && mName != null;
    }

    /**
     * Tests whether this overlay is enabled by default on the map style with given name.
     *
     * @param style name of the map style
     *
     * @return whether this overlay is enabled by default on the given map style
     */
    public boolean isDefaultActiveOnMapStyle(BaseMapStyle.Name style) {
        // A null style is never preselected, and no contains call is made with null.
        if (style == null) {
            return false;
        }
        return getPreselectedForStyles().contains(style);
    }

    /**
     * Tests whether this overlay is available on the map style with given name.
     *
     * @param style name of the map style
     *
     * @return whether this overlay is available on the given map style
     */
    public boolean isAvailableOnMapStyle(BaseMapStyle.Name style) {
        // A null style is never available, even when the default list of all styles is in use.
        if (style == null) {
            return false;
        }
        return getAvailableForStyles().contains(style);
    }

}
