/*
 * Holds one map feature: its GeoJson geometry, the layer it belongs to, an optional id and an
 * optional set of icons, all fixed once built. Instances come only from the nested builder, which
 * rejects a missing layer or GeoJson. Equality and hashing use only the id and the layer, so a Set
 * keeps the first feature added for a given id and layer and drops later ones, even when their
 * geometry or icons differ. toBuilder seeds a builder with the current values so a changed variant
 * can be built while this instance stays as it is.
 */
package com.zendelix.showcase.map.icon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class MapFeature {

    /**
     * Identity of the feature together with its layer; when null, equality
     * falls back to object identity.
     */
    @Nullable
    private final String mapFeatureId;
    /**
     * Always set on a built instance, because build() refuses a null layer.
     */
    @NonNull
    private final LayerSourceType layer;
    @NonNull
    private final GeoJson geoJson;
    /**
     * Null in the builder until addStyleLayer is first called; the value here is whatever
     * CollectionUtils.safeCopy returns for the builder's set.
     */
    @Nullable
    private final Set<MapIcon> styleLayers;

    @Nullable
    public Set<MapIcon> getStyleLayers() {
        return styleLayers;
    }

    /**
     * Returns the same field as getStyleLayers, without the nullness annotation.
     */
    public Set<MapIcon> getMapIcons() {
        return styleLayers;
    }

    @NonNull
    public LayerSourceType getLayer() {
        return layer;
    }

    @NonNull
    public GeoJson getGeoJson() {
        return geoJson;
    }

    /**
     * Geometry and icons are ignored: id "a" in layer X equals any other "a" in X, but not "a" in
     * another layer.
     */
    @Override
    public boolean equals(Object o) {
        if (mapFeatureId == null) {
            return super.equals(o);
        }

        if (this == o) return true;
        // The exact class check means an instance of a subclass never equals a plain MapFeature.
        if (o == null || getClass() != o.getClass()) return false;

        MapFeature mapFeature = (MapFeature) o;

        return Objects.equals(mapFeatureId, mapFeature.mapFeatureId) && layer == mapFeature.layer;
    }

    /**
     * Mirrors equals by hashing the same two fields, and uses the identity hash when the id is
     * null, so equal objects always share a hash.
     */
    @Override
    public int hashCode() {
        if (mapFeatureId == null) {
            return super.hashCode();
        }

        return Objects.hash(mapFeatureId, layer);
    }

    /**
     * Private so that every instance passes through the null checks in build().
     */
    private MapFeature(MapFeatureBuilder builder) {
        mapFeatureId = builder.id;
        layer = builder.layer;
        geoJson = builder.geoJson;
        styleLayers = CollectionUtils.safeCopy(builder.styleLayers);
    }

    public MapFeatureBuilder toBuilder() {
        return new MapFeatureBuilder(this);
    }

    public MapFeatureBuilder newBuilder() {
        return toBuilder();
    }

    public static MapFeatureBuilder builder() {
        return new MapFeatureBuilder();
    }

    public static final class MapFeatureBuilder {
        private String id;
        private LayerSourceType layer;
        private GeoJson geoJson;
        private Set<MapIcon> styleLayers;

        public MapFeatureBuilder() {
        }

        public MapFeatureBuilder(MapFeature mapFeature) {
            this.id = mapFeature.mapFeatureId;
            this.layer = mapFeature.layer;
            this.geoJson = mapFeature.geoJson;
            this.styleLayers = CollectionUtils.safeCopy(mapFeature.styleLayers);
        }

        /**
         * A null id is allowed and makes the built feature equal only to itself.
         */
        public MapFeatureBuilder setId(@Nullable final String id) {
            this.id = id;
            return this;
        }

        public MapFeatureBuilder mapFeatureId(@Nullable final String id) {
            return setId(id);
        }

        public MapFeatureBuilder layer(@NonNull final LayerSourceType layer) {
            return setLayer(layer);
        }

        public MapFeatureBuilder geoJson(@NonNull final GeoJson geoJson) {
            return setGeoJson(geoJson);
        }

        public MapFeatureBuilder mapIcon(@NonNull final MapIcon styleLayer) {
            return addStyleLayer(styleLayer);
        }

        public MapFeatureBuilder setLayer(@NonNull final LayerSourceType layer) {
            this.layer = layer;
            return this;
        }

        public MapFeatureBuilder setGeoJson(@NonNull final GeoJson geoJson) {
            this.geoJson = geoJson;
            return this;
        }

        /**
         * The set is created lazily on the first add; adding an icon already present leaves the
         * set unchanged.
         */
        public MapFeatureBuilder addStyleLayer(@NonNull final MapIcon styleLayer) {
            if (this.styleLayers == null){
                this.styleLayers = new HashSet<>();
            }

            this.styleLayers.add(styleLayer);

            return this;
        }

        /**
         * Only the layer and the GeoJson are required; the id and the icons may stay unset.
         */
        public MapFeature build() {
            if (layer == null || geoJson == null) {
                throw new IllegalArgumentException("MapFeature must have GeoJsonLayer and GeoJson");
            }

            return new MapFeature(this);
        }
    }
}
