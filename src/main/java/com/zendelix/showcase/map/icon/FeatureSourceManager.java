/*
 * Turns a subclass's map features into one GeoJSON string per LayerSourceType and pushes those
 * strings, plus the features' icons, into a map style. prepare loads the features, drops empty
 * geometries, reduces one-coordinate lines to points, groups them by layer and builds each layer's
 * JSON. Where the features or the resulting hash are unchanged, it reuses the previous manager's
 * JSON and hash instead. applyToMap then writes images and sources to the style. A new manager
 * takes over its predecessor's maps through the constructor and empties those shared maps once
 * applied. prepare must run before applyToMap, otherwise there is nothing to write.
 */
package com.zendelix.showcase.map.icon;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeature;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;
import com.zendelix.sdk.objects.geojson.GeometryCollection;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.geojson.Point;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.framework.DebugLog;
import com.zendelix.showcase.map.offline.BaseMapSelection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the GeoJSON sources and icons for a group of {@link MapFeature} and
 * applies them to a map style.
 */
public abstract class FeatureSourceManager {

    /**
     * Icons gathered from every loaded feature, including features later dropped for having no
     * usable geometry.
     */
    private final Set<MapIcon> icons = new HashSet<>();
    private final Map<LayerSourceType, String> sourceJsons = new HashMap<>();
    /**
     * Layers whose JSON and hash were reused from the previous manager; updateSources leaves these
     * sources untouched in UPDATE mode.
     */
    private final Set<LayerSourceType> skippedSources = new HashSet<>();
    private final Map<LayerSourceType, Integer> sourceHashes = new HashMap<>();

    private final Map<LayerSourceType, Set<MapFeature>> featureMap = new HashMap<>();

    /**
     * References to the predecessor's maps, not copies. They are read in prepare and emptied in
     * applyToMap, which also empties the predecessor's own maps when it had been applied.
     */
    private final Map<LayerSourceType, String> previousJsons;
    private final Map<LayerSourceType, Integer> previousHashes;
    private final Map<LayerSourceType, Set<MapFeature>> previousFeatures;

    private boolean prepared;
    private boolean restored;

    /**
     * A null previous manager means every layer is built and written fresh. If the previous
     * manager has not been both prepared and applied, the maps it inherited are passed on instead
     * of its own.
     */
    public FeatureSourceManager(FeatureSourceManager previousManager) {
        previousJsons = previousManager != null ? previousManager.getActiveJsons() : null;
        previousHashes = previousManager != null ? previousManager.getActiveHashes() : null;
        previousFeatures = previousManager != null ? previousManager.getActiveFeatures() : null;
        prepared = false;
        restored = false;
    }

    protected boolean isPrepared() {
        return prepared;
    }

    /**
     * Load all features for a specific update and map them to their layer type, then
     * build a json representation for each layer type and a couple of utilities for
     * determining if a update is necessary.
     *
     * @param context context
     */
    public void prepare(Context context) {
        // Repeated calls return at once and keep the result of the first completed run.
        if (isPrepared()) {
            return;
        }

        long start = System.currentTimeMillis();

        Set<MapFeature> mapFeatures = loadFeatures(context);
        icons.addAll(collectImages(mapFeatures));

        // Every layer type starts with an empty set, so layers without features still get JSON
        // built from an empty list, which is then written to that source. putAll replaces the sets
        // of layers that do have features.
        for (LayerSourceType layerType : LayerSourceType.values()) {
            featureMap.put(layerType, new HashSet<>());
        }

        Map<LayerSourceType, Set<MapFeature>> featuresBySource = groupFeaturesBySource(mapFeatures);
        featureMap.putAll(featuresBySource);

        for (Map.Entry<LayerSourceType, Set<MapFeature>> entry : featureMap.entrySet()) {

            Set<MapFeature> prevMapFeatures = previousFeatures != null ? previousFeatures.get(entry.getKey()) : null;

            // previousFeatures holds the predecessor's featureMap, which, like this one, contains
            // simplified features, so Set.equals compares like with like. Once the predecessor's
            // maps have been cleared, containsKey fails and this test never matches.
            if (previousFeatures != null && previousJsons != null && previousHashes != null && prevMapFeatures != null
                && prevMapFeatures.equals(entry.getValue()) && previousJsons.containsKey(entry.getKey())) {
                // no updates were made to mapfeatures of this layertype
                // so reuse source and json of previous update
                DebugLog.logDebug(this.getClass().getName(), "Skipping source and json-generation " + entry.getKey().name() + " cause previous mapFeatures are equals");
                skippedSources.add(entry.getKey());
                sourceJsons.put(entry.getKey(), previousJsons.get(entry.getKey()));
                sourceHashes.put(entry.getKey(), previousHashes.get(entry.getKey()));
                continue;
            }

            // Second skip test: the JSON is built and its String hashCode compared with the
            // previous hash. Example: features that differ only in fields outside their GeoJSON,
            // such as style layers, give identical JSON and so an equal hash.
            String featureJson = mergeToCollection(entry.getValue()).asJson();
            int sourceHash = featureJson.hashCode();

            Integer prevHash = previousHashes != null ? previousHashes.get(entry.getKey()) : null;
            // prevHash is unboxed for the comparison, so it must be non-null first, which the
            // preceding check ensures.
            if (previousFeatures != null && previousJsons != null && previousHashes != null && prevHash != null && prevHash == sourceHash) {
                // mapFeatures for this layer have changed so a update was made
                // but after building json its hashCode is the same as previously
                // skip replacing the source and use previously built values
                DebugLog.logDebug(this.getClass().getName(), "Skipping source " + entry.getKey().name() + " cause previous hashCode is the same");
                skippedSources.add(entry.getKey());
                sourceJsons.put(entry.getKey(), previousJsons.get(entry.getKey()));
                sourceHashes.put(entry.getKey(), previousHashes.get(entry.getKey()));
            } else {
                DebugLog.logDebug(this.getClass().getName(), "Updating source " + entry.getKey().name() + " with " + entry.getValue().size() + " mapFeatures");
                sourceJsons.put(entry.getKey(), featureJson);
                sourceHashes.put(entry.getKey(), sourceHash);
            }
        }

        // Set only after every layer type has a JSON string and a hash.
        prepared = true;

        DebugLog.logDebug(this.getClass().getName(), "Prepare took " + (System.currentTimeMillis() - start));
    }

    private Map<LayerSourceType, Set<MapFeature>> groupFeaturesBySource(Set<MapFeature> mapFeatures) {
        Map<LayerSourceType, Set<MapFeature>> featuresBySource = new HashMap<>();

        for (MapFeature mapFeature : mapFeatures) {
            // Features whose GeoJSON simplifies to null, because it is invalid or has no
            // coordinates, are dropped here. The layer is still read from the original feature.
            MapFeature mapFeatureData = buildFeatureData(mapFeature);
            if (mapFeatureData == null) {
                continue;
            }

            Set<MapFeature> features = featuresBySource.get(mapFeature.getLayer());

            if (features == null) {
                // LinkedHashSet keeps the order in which features are visited.
                features = new LinkedHashSet<>();
            }

            features.add(mapFeatureData);

            featuresBySource.put(mapFeature.getLayer(), features);
        }

        return featuresBySource;
    }

    private static MapFeature buildFeatureData(MapFeature mapFeature) {
        GeoJson simplifiedGeoJson = simplifyGeoJson(mapFeature.getGeoJson());
        if (simplifiedGeoJson == null) {
            return null;
        }

        return mapFeature.toBuilder()
            .geoJson(simplifiedGeoJson)
            .build();
    }

    /**
     * Empty removal runs first, so simplifyGeometry never sees a feature whose geometry was null
     * or empty; such a feature is already gone by then.
     */
    @Nullable
    private static GeoJson simplifyGeoJson(GeoJson geoJson) {
        // Removes any empty geometry items, simplifies single line geometries to point geometries
        return simplifyGeometry(removeEmptyGeometries(geoJson));
    }

    @Nullable
    private static GeoJson simplifyGeometry(GeoJson element) {
        if (element == null || !element.isValid()) {
            return null;
        }

        if (element.getType() == GeoJson.Type.FEATURE_COLLECTION) {
            GeoJsonFeatureCollection featureCollection = (GeoJsonFeatureCollection) element;
            List<GeoJsonFeature> features = new ArrayList<>();
            for (GeoJsonFeature feature : featureCollection.getFeatures()) {
                // A feature must be returned here
                features.add((GeoJsonFeature) simplifyGeometry(feature));
            }

            return featureCollection.newBuilder().features(features).build();
        } else if (element.getType() == GeoJson.Type.FEATURE) {
            GeoJsonFeature feature = (GeoJsonFeature) element;
            // Only a feature's LineString geometry is simplified. A GeometryCollection is returned
            // without descending into it.
            if (feature.getGeometry().getType() == GeoJson.Type.LINE_STRING) {
                feature = feature.newBuilder().geometry((GeoJsonGeometry) simplifyGeometry(feature.getGeometry())).build();
            }

            return feature;
        } else if (element.getType() == GeoJson.Type.LINE_STRING) {
            LineString lineString = (LineString) element;
            // Example: a LineString whose joined coordinates are a single position becomes a Point
            // at that position, taken from getPoint. Two or more positions keep the line.
            if (lineString.joinedCoordinates().size() == 1) {
                return Point.builder().coordinates(lineString.getPoint()).build();
            }

            return lineString;
        }

        return element;
    }

    @Nullable
    private static GeoJson removeEmptyGeometries(GeoJson element) {
        if (element == null || !element.isValid()) {
            return null;
        }

        // Collections are rebuilt with only their non-empty children. A collection whose children
        // are all removed is returned empty rather than null.
        if (element.getType() == GeoJson.Type.FEATURE_COLLECTION) {
            GeoJsonFeatureCollection featureCollection = (GeoJsonFeatureCollection) element;
            List<GeoJsonFeature> features = new ArrayList<>();
            for (GeoJsonFeature feature : featureCollection.getFeatures()) {
                GeoJson geometry = removeEmptyGeometries(feature);
                if (geometry != null) {
                    features.add((GeoJsonFeature) geometry);
                }
            }

            return featureCollection.newBuilder().features(features).build();
        } else if (element.getType() == GeoJson.Type.GEOMETRY_COLLECTION) {
            GeometryCollection geometryCollection = (GeometryCollection) element;
            List<GeoJsonGeometry<?>> geometries = new ArrayList<>();
            for (GeoJsonGeometry geometry : geometryCollection.getGeometries()) {
                GeoJson child = removeEmptyGeometries(geometry);
                if (child != null) {
                    geometries.add((GeoJsonGeometry<?>) child);
                }
            }

            return geometryCollection.newBuilder().geometries(geometries).build();
        } else if (element.getType() == GeoJson.Type.FEATURE) {
            GeoJsonFeature feature = (GeoJsonFeature) element;
            // A feature whose geometry is null, invalid or empty is removed as a whole, which
            // drops it from its parent collection.
            GeoJson child = removeEmptyGeometries(feature.getGeometry());
            return child != null ? feature.newBuilder().geometry((GeoJsonGeometry) child).build() : null;
        }

        // Leaf geometries count as empty when they join zero coordinates; for example, a
        // LineString with no positions returns null.
        return element.joinedCoordinates().size() == 0 ? null : element;
    }

    private Set<MapIcon> collectImages(Set<MapFeature> mapFeatures) {
        Set<MapIcon> images = new HashSet<>();

        for (MapFeature mapFeature : mapFeatures) {
            Set<MapIcon> mapIcons = mapFeature.getStyleLayers();
            if (mapIcons == null) {
                continue;
            }

            images.addAll(mapIcons);
        }

        return images;
    }

    /**
     * Only each feature's GeoJSON goes into the merged collection, so other fields affect neither
     * the JSON nor its hash.
     */
    private GeoJsonFeatureCollection mergeToCollection(Set<MapFeature> mapFeatures) {
        List<GeoJson> geoJsons = new ArrayList<>();

        for (MapFeature mapFeature : mapFeatures) {
            geoJsons.add(mapFeature.getGeoJson());
        }

        return GeoJsonUtils.merge(CollectionUtils.safe(geoJsons));
    }

    /**
     * Loads all managed {@link MapFeature mapFeatures}.
     *
     * @param context context
     * @return mapFeatures
     */
    protected abstract Set<MapFeature> loadFeatures(Context context);

    /**
     * Own maps are handed on only after this manager was prepared and applied. Until then the
     * inherited maps pass through, so a manager superseded before reaching the map forwards its
     * predecessor's state.
     */
    @Nullable
    private Map<LayerSourceType, String> getActiveJsons() {
        return isPrepared() && restored ? sourceJsons : previousJsons;
    }

    @Nullable
    private Map<LayerSourceType, Set<MapFeature>> getActiveFeatures() {
        return isPrepared() && restored ? featureMap : previousFeatures;
    }

    @Nullable
    private Map<LayerSourceType, Integer> getActiveHashes() {
        return isPrepared() && restored ? sourceHashes : previousHashes;
    }

    /**
     * Transfer prepared data to a map.
     *
     * @param fragment  reference to the map fragment
     * @param baseMap   map selection
     * @param mapboxMap reference to the map
     * @param loadMode  mode used when updating the style
     */
    void applyToMap(Fragment fragment, BaseMapSelection baseMap, @Nullable MapboxMap mapboxMap, StyleLoader.LoadMode loadMode) {
        // Without a style nothing is applied and restored stays false, so a successor inherits
        // this manager's inherited maps instead of its own.
        Style style = mapboxMap != null ? mapboxMap.getStyle() : null;
        if (style != null) {
            addImages(fragment, baseMap, style, icons, loadMode);
            updateSources(style, loadMode);
            restored = true;

            // These maps belong to the predecessor or were inherited by it. Reused entries were
            // already copied into this manager's maps during prepare, so emptying them loses
            // nothing here.
            if (previousJsons != null) {
                previousJsons.clear();
            }
            if (previousHashes != null) {
                previousHashes.clear();
            }
            if (previousFeatures != null) {
                previousFeatures.clear();
            }
        }
    }

    private void updateSources(Style style, StyleLoader.LoadMode loadMode) {
        long start = System.currentTimeMillis();

        for (Map.Entry<LayerSourceType, String> json : sourceJsons.entrySet()) {
            // A style that is not fully loaded receives no source writes. The loop continues
            // rather than breaks, so the check is repeated for each layer.
            if (!style.isFullyLoaded()) {
                continue;
            }

            LayerSourceType layerType = json.getKey();

            // on an update, sources unchanged since the previous manager are left as they are
            if (skippedSources.contains(json.getKey()) && loadMode == StyleLoader.LoadMode.UPDATE) {
                continue;
            }

            // In any load mode other than UPDATE, every layer's JSON is written, including reused
            // ones. Icon layers obtain their source through the layer type, which may create it;
            // other layers look up an existing source by id and add a new one when it is absent.
            GeoJsonSource currentSource = layerType.isIconLayer()
                ? layerType.getOrCreateSource(style)
                : (GeoJsonSource) style.getSource(layerType.getSourceId());

            if (currentSource != null) {
                currentSource.setGeoJson(json.getValue());
            } else {
                style.addSource(new GeoJsonSource(layerType.getSourceId(), json.getValue()));
            }
        }

        DebugLog.logDebug(this.getClass().getName(), "setSources took " + (System.currentTimeMillis() - start));
    }

    private void addImages(Fragment fragment, BaseMapSelection baseMap, Style style, Set<MapIcon> mapIcons, StyleLoader.LoadMode loadMode) {
        for (MapIcon icon : mapIcons) {
            // The cache key serves as the image id both for the immediate bitmap and for the later
            // Glide result, so the loaded image is added under the same id.
            String imageId = icon.cacheKey(fragment.requireContext());
            Bitmap mapIcon = MarkerFactory.createMapIcon(fragment.requireContext(), icon);
            if (mapIcon != null && style.isFullyLoaded()) {
                style.addImage(imageId, mapIcon);
            }

            int iconSize = MarkerFactory.getIconSize(fragment.requireContext(), icon);

            // Only icons that resolve an image get an asynchronous Glide load, sized to a square
            // of iconSize and passed through the marker transformation. Icons without one keep
            // just the bitmap from createMapIcon, if that was created.
            Object imageResource = icon.resolveImage(fragment.requireContext());
            if (imageResource == null) {
                continue;
            }

            OAGlide.with(fragment)
                .asBitmap()
                .load(imageResource)
                .override(iconSize, iconSize)
                .transform(new MarkerFactory.MarkerTransformation(fragment.requireContext(), icon))
                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(iconSize, iconSize) {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        // The style is checked again on delivery because the load completes later,
                        // when the style may no longer be fully loaded.
                        if (style.isFullyLoaded()) {
                            style.addImage(imageId, resource);
                        }
                    }
                });
        }
    }
}
