/*
 * Lists the GeoJSON source ids the map uses, and for some of them adds a matching source and layer
 * to a Mapbox Style on demand. Each constant's id string names both its source and its layer, and
 * the layer reads from the source with that same id. isIconLayer picks the seven constants that
 * getOrCreateSource handles; for any other constant it returns null. getOrCreateSource can be
 * called again and again: it looks up the source and layer by id, adds only what is missing, and
 * places new layers relative to related layers already in the style.
 */
package com.zendelix.showcase.map.icon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

/**
 * A type of map layer source.
 */
public enum LayerSourceType {

    GEOJSON("geojson"),

    GEOJSON_PLANNING("geojson-planning"),
    GEOJSON_TRACKING("geojson-tracking"),
    GEOJSON_TEMPLATE("geojson-template"),
    GEOJSON_MY_MAP("geojson-mymap"),
    GEOJSON_MY_MAP_ICONS("geojson-mymap-icons"),
    GEOJSON_SINGLE("geojson-single"),
    /**
     * Not an icon layer, so getOrCreateSource never creates it, but its id is the reference point
     * when image, nearby and buddy beacon layers are placed in the layer stack.
     */
    GEOJSON_MAP_ICONS("geojson-map-icons"),
    GEOJSON_REGIONS("geojson-regions"),
    GEOJSON_POLYGONS("geojson-polygons"),
    GEOJSON_OVERLAY_POLYGONS("geojson-overlay-polygons"),
    GEOJSON_NOTICE("geojson-notice"),
    GEOJSON_CLOSURE("geojson-closure"),
    GEOJSON_AUDIO_GUIDES("geojson-audio-guides"),
    /**
     * This id has an underscore where the others have hyphens; lookups by id must match the string
     * exactly.
     */
    GEOJSON_NEARBY("geojson_nearby"),
    GEOJSON_WAYPOINT_ICONS("geojson-waypoint-icons"),
    GEOJSON_WAYPOINT_ICONS_OVERLAY("geojson-waypoint-icons-overlay"),
    GEOJSON_IMAGE_ICONS("geojson-image-icons"),
    GEOJSON_TRACKING_IMAGE_ICONS("geojson-tracking-image-icons"),
    GEOJSON_BUDDY_BEACON_ICONS("geojson-buddy-beacon-icons"),
    GEOJSON_OFFLINE_MAPS("geojson-offline-maps");

    /**
     * Serves as both the source id and the layer id, so one call to getSource and one to getLayer
     * with this value find the pair.
     */
    @NonNull
    private final String mSourceId;

    LayerSourceType(@NonNull String sourceId) {
        mSourceId = sourceId;
    }

    public String getSourceId() {
        return mSourceId;
    }

    /**
     * Must stay in step with the switch in getOrCreateSource: every constant that returns true
     * here has a case there, which is why that method never falls through with a null source after
     * its guard.
     */
    public boolean isIconLayer() {
        switch (this) {
            case GEOJSON_WAYPOINT_ICONS:
            case GEOJSON_WAYPOINT_ICONS_OVERLAY:
            case GEOJSON_IMAGE_ICONS:
            case GEOJSON_TRACKING_IMAGE_ICONS:
            case GEOJSON_BUDDY_BEACON_ICONS:
            case GEOJSON_OFFLINE_MAPS:
            case GEOJSON_NEARBY:
                return true;
            default:
                return false;
        }
    }

    /**
     * getOrCreateSource passes the literal anchors "top-left" and "bottom" to its layers rather
     * than calling this method; those literals equal what this returns for the same constants.
     */
    @Nullable
    public String getIconAnchor() {
        switch (this) {
            case GEOJSON_WAYPOINT_ICONS:
                return "top-left";
            case GEOJSON_BUDDY_BEACON_ICONS:
                return "bottom";
            default:
                return null;
        }
    }

    /**
     * A new array on each call. With Mapbox's y axis pointing down, {-6, -6} moves waypoint icons
     * six units left and up from their top-left anchor, and {0, 7.5} moves buddy beacon icons 7.5
     * units down from their bottom anchor.
     */
    @Nullable
    public Float[] getIconOffset() {
        switch (this) {
            case GEOJSON_WAYPOINT_ICONS:
                return new Float[]{-6f, -6f};
            case GEOJSON_BUDDY_BEACON_ICONS:
                return new Float[]{0f, 7.5f};
            default:
                return null;
        }
    }

    /**
     * Adds the source and its layer to the {@link Style} if they haven't been added before and
     * returns the source.
     *
     * @param style the map style
     * @return a GeoJsonSource, or null if the style is null or not ready or this is no icon layer
     */
    @Nullable
    public GeoJsonSource getOrCreateSource(@Nullable Style style) {
        // Nothing is added to a style that is still loading, and constants without a case below
        // stop here, so callers must handle null and retry once the style is loaded.
        if (style == null || !style.isFullyLoaded() || !isIconLayer()) {
            return null;
        }

        // Set in each of the seven cases below, so after the guard this is the existing or newly
        // added source.
        GeoJsonSource source = null;
        SymbolLayer iconLayer;

        switch (this) {
            case GEOJSON_WAYPOINT_ICONS:
                // add waypoint icon source
                source = (GeoJsonSource) style.getSource(mSourceId);
                // Reusing the source already in the style returns the same object on later calls
                // and avoids adding a second source under the same id.
                if (source == null) {
                    source = new GeoJsonSource(mSourceId);
                    style.addSource(source);
                }
                // add waypoint icon layer
                iconLayer = (SymbolLayer) style.getLayer(mSourceId);
                // The layer is checked separately from the source, since a source can exist in the
                // style without its layer.
                if (iconLayer == null) {
                    // "{marker-symbol}" takes each feature's marker-symbol property as the image
                    // name, so one layer can draw a different image for each feature.
                    iconLayer = new SymbolLayer(mSourceId, mSourceId)
                            .withProperties(
                                    PropertyFactory.iconRotationAlignment("viewport"),
                                    PropertyFactory.iconOffset(getIconOffset()),
                                    PropertyFactory.iconImage("{marker-symbol}"),
                                    PropertyFactory.iconAnchor("top-left")
                            );
                    // place relative to the waypoint icon overlay layer if present
                    Layer belowLayer = style.getLayer(GEOJSON_WAYPOINT_ICONS_OVERLAY.getSourceId());
                    // Together with the overlay case this keeps the overlay on top whatever the
                    // creation order: if the overlay exists this layer goes beneath it, otherwise
                    // the overlay later adds itself above this one.
                    if (belowLayer != null) {
                        style.addLayerBelow(iconLayer, belowLayer.getId());
                    } else {
                        style.addLayer(iconLayer);
                    }
                }
                break;
            case GEOJSON_WAYPOINT_ICONS_OVERLAY:
                // add waypoint icon overlay source
                source = (GeoJsonSource) style.getSource(mSourceId);
                if (source == null) {
                    source = new GeoJsonSource(mSourceId);
                    style.addSource(source);
                }
                // add waypoint icon overlay layer
                iconLayer = (SymbolLayer) style.getLayer(mSourceId);
                if (iconLayer == null) {
                    // Shrinks overlay symbols to 0.6 and lets them overlap, so symbol collision
                    // does not hide them over the icons they sit on.
                    iconLayer = new SymbolLayer(mSourceId, mSourceId)
                            .withProperties(
                                    PropertyFactory.iconSize(0.6f),
                                    PropertyFactory.iconAllowOverlap(true),
                                    PropertyFactory.iconImage("{marker-symbol}")
                            );
                    Layer aboveLayer = style.getLayer(GEOJSON_WAYPOINT_ICONS.getSourceId());
                    // Mirror of the waypoint case: if waypoint icons already exist the overlay
                    // goes directly above them, otherwise it goes on top and the waypoint layer
                    // later places itself below.
                    if (aboveLayer != null) {
                        style.addLayerAbove(iconLayer, aboveLayer.getId());
                    } else {
                        style.addLayer(iconLayer);
                    }
                }
                break;
            case GEOJSON_IMAGE_ICONS:
            case GEOJSON_TRACKING_IMAGE_ICONS:
                // add image icon source
                source = (GeoJsonSource) style.getSource(mSourceId);
                if (source == null) {
                    source = new GeoJsonSource(mSourceId);
                    style.addSource(source);
                }
                // add image icon layer
                iconLayer = (SymbolLayer) style.getLayer(mSourceId);
                if (iconLayer == null) {
                    iconLayer = new SymbolLayer(mSourceId, mSourceId)
                            .withProperties(
                                    PropertyFactory.iconImage("{marker-symbol}"),
                                    PropertyFactory.iconAnchor("center")
                            );
                    // Tracking image icons go to the top of the stack, while plain image icons go
                    // beneath the layer whose id is the map icons source id.
                    if (this == GEOJSON_TRACKING_IMAGE_ICONS) {
                        style.addLayer(iconLayer);
                    } else {
                        style.addLayerBelow(iconLayer, GEOJSON_MAP_ICONS.getSourceId());
                    }
                }
                break;
            case GEOJSON_BUDDY_BEACON_ICONS:
                // add buddy beacon icon source
                source = (GeoJsonSource) style.getSource(mSourceId);
                if (source == null) {
                    source = new GeoJsonSource(mSourceId);
                    style.addSource(source);
                }
                // add buddy beacon icon layer
                iconLayer = (SymbolLayer) style.getLayer(mSourceId);
                if (iconLayer == null) {
                    iconLayer = new SymbolLayer(mSourceId, mSourceId)
                            .withProperties(
                                    PropertyFactory.iconRotationAlignment("viewport"),
                                    PropertyFactory.iconOffset(getIconOffset()),
                                    PropertyFactory.iconImage("{marker-symbol}"),
                                    PropertyFactory.iconAnchor("bottom")
                            );
                    // place relative to the map icon layer if present
                    Layer aboveLayer = style.getLayer(GEOJSON_MAP_ICONS.getSourceId());
                    // Buddy beacons are drawn above the map icons layer when it exists, otherwise
                    // on top of the stack.
                    if (aboveLayer != null) {
                        style.addLayerAbove(iconLayer, aboveLayer.getId());
                    } else {
                        style.addLayer(iconLayer);
                    }
                }
                break;
            case GEOJSON_OFFLINE_MAPS:
                // add offline maps source
                source = (GeoJsonSource) style.getSource(mSourceId);
                if (source == null) {
                    source = new GeoJsonSource(mSourceId);
                    style.addSource(source);
                }
                // add offline maps layer
                LineLayer linelayer = (LineLayer) style.getLayer(mSourceId);
                // Unlike the other cases this builds a LineLayer; each feature's "color" and
                // "opacity" properties set its own line colour and opacity, with a fixed width of
                // 3 and rounded caps and joins.
                if (linelayer == null) {
                    linelayer = new LineLayer(mSourceId, mSourceId)
                            .withProperties(
                                    PropertyFactory.lineColor(Expression.get("color")),
                                    PropertyFactory.lineCap("round"),
                                    PropertyFactory.lineJoin("round"),
                                    PropertyFactory.lineWidth(3f),
                                    PropertyFactory.lineOpacity(Expression.get("opacity"))
                            );
                    style.addLayer(linelayer);
                }
                break;
            case GEOJSON_NEARBY:
                // add nearby source
                source = (GeoJsonSource) style.getSource(mSourceId);
                if (source == null) {
                    source = new GeoJsonSource(mSourceId);
                    style.addSource(source);
                }
                // add nearby layer
                iconLayer = (SymbolLayer) style.getLayer(mSourceId);
                if (iconLayer == null) {
                    iconLayer = new SymbolLayer(mSourceId, mSourceId)
                            .withProperties(
                                    PropertyFactory.iconSize(0.75f),
                                    PropertyFactory.iconImage("{marker-symbol}"),
                                    PropertyFactory.iconAnchor("center")
                            );
                    // place relative to the map icon layer if present
                    Layer aboveLayer = style.getLayer(GEOJSON_MAP_ICONS.getSourceId());
                    // Nearby icons go beneath the map icons layer when it exists, the opposite of
                    // buddy beacons, which go above it.
                    if (aboveLayer != null) {
                        style.addLayerBelow(iconLayer, aboveLayer.getId());
                    } else {
                        style.addLayer(iconLayer);
                    }
                }
                break;
        }

        // Only the source is returned; callers update the features through it, and the layer picks
        // up the changes because it shares the id.
        return source;
    }

}
