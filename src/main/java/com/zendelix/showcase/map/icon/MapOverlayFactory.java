/*
 * Turns content objects into lists of MapFeature values for the map. These include snippets,
 * detailed objects, tours, tracks, planner segments, buddy-beacon messages, offline-map boxes and
 * raw GeoJSON. Each MapFeature pairs a GeoJSON payload with a layer and often a MapIcon, and the
 * icon's cacheKey is written into the feature's "marker-symbol" property. Point markers for
 * snippets pass through the overload chain that ends in createMarkerOverlaysFull. Line and area
 * geometry passes through styleGeoJson, which normalizes any GeoJson into a feature collection and
 * stamps a "color" on line and polygon features. Detailed objects are dispatched to an
 * OverlayCollector, whose handle overload leaves its result in a field that is read after apply
 * returns. Many methods return null rather than an empty list when there is nothing to draw, so
 * callers must check for null.
 */
package com.zendelix.showcase.map.icon;

import android.content.Context;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeature;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.geojson.Point;
import com.zendelix.sdk.objects.geojson.Polygon;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.Danger;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.MapRegionConfig;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.buddybeacon.Freshness;
import com.zendelix.showcase.content.audioguide.player.AudioGuidePreferences;
import com.zendelix.showcase.content.audioguide.player.MediaItems;
import com.zendelix.showcase.framework.ResourceUtils;
import com.zendelix.showcase.framework.extensions.GeoExtensionsKt;
import com.zendelix.showcase.framework.extensions.OoiExtensionsKt;
import com.zendelix.showcase.tourplanner.TourPlanner;
import com.zendelix.showcase.tourplanner.WayTypes;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.showcase.framework.ColorUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds map features (geometries and markers) for OOIs, segments and GeoJSON data.
 */
@SuppressWarnings("ConstantConditions")
public class MapOverlayFactory {

    /**
     * Draws the configured region outline as one polygon feature. It returns null when the app
     * state has no region config or the config has no polygon.
     */
    public static List<MapFeature> buildProjectRegionOverlays(Context context) {
        final MapRegionConfig region = OAApplication.getAppState(context);

        // The app state may be absent, so the config is checked before its polygon is read.
        final GeoJsonGeometry regionGeoJson = (region == null ? null : region.getRegionPolygon());
        if (regionGeoJson == null) {
            return null;
        }

        // the region polygon gets a fully transparent border
        final GeoJsonFeature feature = GeoJsonFeature.builder()
                .geometry(regionGeoJson)
                .addProperty("stroke", "#ff0000")
                .addProperty("opacity", 0.0d)
                .build();
        // This is the only place in this class that sets a mapFeatureId. The feature goes on the
        // polygon overlay layer and carries no icon.
        return CollectionUtils.wrap(MapFeature.builder()
                .mapFeatureId("project_region")
                .layer(LayerSourceType.GEOJSON_OVERLAY_POLYGONS)
                .geoJson(feature)
                .build());
    }

    /**
     * Plain snippet marker: no color override, not selected, not on the nearby layer.
     */
    public static List<MapFeature> createSnippetOverlays(Context context, @Nullable OoiSnippet snippet) {
        return createSnippetOverlaysWithColor(context, snippet, null, false);
    }

    /**
     * Passes nearby as true, so createMarkerOverlaysFull moves the marker onto GEOJSON_NEARBY
     * whatever layer it chose. The selected flag only changes the result for audio-guide snippets.
     */
    public static List<MapFeature> createSnippetOverlaysWithFlag(Context context, @Nullable OoiSnippet snippet, boolean selected) {
        return createSnippetOverlaysFull(context, snippet, null, selected, true);
    }

    /**
     * A non-null markerColor replaces the category icon color in createMarkerOverlaysFull. It is
     * ignored for images and buddy beacons, which have their own builders.
     */
    public static List<MapFeature> createSnippetOverlaysWithColor(Context context, @Nullable OoiSnippet snippet, @Nullable String markerColor, boolean selected) {
        return createSnippetOverlaysFull(context, snippet, markerColor, selected, false);
    }

    /**
     * Returns null for a missing snippet or point before any icon work is done. Everything else
     * goes to createMarkerOverlaysFull.
     */
    public static List<MapFeature> createSnippetOverlaysFull(Context context, @Nullable OoiSnippet snippet, @Nullable String markerColor, boolean selected, boolean nearby) {
        if (snippet == null || snippet.getPoint() == null) {
            return null;
        }

        return createMarkerOverlaysFull(context, snippet, markerColor, selected, nearby);
    }

    /**
     * Same marker as createSnippetOverlays, but with the category color forced to a fixed grey.
     */
    public static List<MapFeature> createGreySnippetOverlays(Context context, @Nullable OoiSnippet snippet) {
        return createSnippetOverlaysWithColor(context, snippet, "#878787", false);
    }

    /**
     * Unselected form of createPointMarkersWithFlag.
     */
    public static List<MapFeature> createPointMarkers(@NonNull Context context, @NonNull OoiSnippet item) {
        return createPointMarkersWithFlag(context, item, false);
    }

    /**
     * Builds a simplified marker that always uses an OoiMapIcon with no symbol id, so only the
     * category icon color varies. Unlike createMarkerOverlaysFull, it applies no per-type icon
     * rules.
     */
    public static List<MapFeature> createPointMarkersWithFlag(@NonNull Context context, @NonNull OoiSnippet item, boolean selected) {
        final Point geometry = Point.builder().coordinates(item.getPoint()).build();

        // An empty point geometry yields null instead of a marker at an undefined position.
        if (geometry.isEmpty()) {
            return null;
        }

        final MapIcon mapIcon;
        String markerColor = null;
        LayerSourceType layer = LayerSourceType.GEOJSON_MAP_ICONS;

        // Both the category and its icon may be absent. In that case the color stays null and the
        // OoiMapIcon is built without one.
        if (item.getCategory() != null && item.getCategory().getIcon() != null) {
            markerColor = item.getCategory().getIcon().getColor();
        }

        mapIcon = new OoiMapIcon(null, markerColor, true);

        // Selection is expressed only by the layer: selected markers go to GEOJSON_NEARBY, all
        // others stay on GEOJSON_MAP_ICONS.
        if (selected) {
            layer = LayerSourceType.GEOJSON_NEARBY;
        }

        // The marker-symbol value is the cache key of the same icon attached to the MapFeature
        // below, which ties the feature to that icon.
        final GeoJsonFeature.Builder featureBuilder = GeoJsonFeature.builder()
                .geometry(geometry)
                .addProperty("id", item.getId())
                .addProperty("title", item.getTitle())
                .addProperty("marker-symbol", mapIcon.cacheKey(context));

        final MapFeature mapFeature = MapFeature.builder()
                .layer(layer)
                .geoJson(featureBuilder.build())
                .mapIcon(mapIcon)
                .build();

        return CollectionUtils.wrap(mapFeature);
    }

    /**
     * A null layer keeps the layers chosen by each OverlayCollector handler.
     */
    public static List<MapFeature> createDetailedOverlays(Context context, @Nullable OoiDetailed detailed) {
        return createDetailedOverlaysForLayer(context, detailed, null);
    }

    /**
     * Return a list of {@link MapFeature} objects. When a {@code layer} is given,
     * every resulting feature is moved to that layer.
     *
     * @param context a context object
     * @param detailed the object to display
     * @param layer the layer to use (or {@code null})
     * @return a list of map features
     */
    public static List<MapFeature> createDetailedOverlaysForLayer(Context context, @Nullable OoiDetailed detailed, @Nullable LayerSourceType layer) {
        // Every handler reads the object's point, so a missing point stops here with null before
        // dispatch.
        if (detailed == null || detailed.getPoint() == null) {
            return null;
        }

        // A new collector is made for each call. apply invokes the handle overload matching the
        // concrete type, which assigns collector.overlays. If that handler produced nothing, the
        // field stays null.
        final OverlayCollector collector = new OverlayCollector(context);
        detailed.apply(collector);
        final List<MapFeature> overlays = collector.overlays;

        // Each feature is rebuilt through newBuilder with only its layer replaced. For example, a
        // Tour normally yields its line on GEOJSON_SINGLE plus a start marker on
        // GEOJSON_WAYPOINT_ICONS_OVERLAY; with a layer given, both end on that layer. A null
        // overlays list is returned as null.
        if (overlays != null && layer != null) {
            final List<MapFeature> result = new ArrayList<>();
            for (MapFeature mapFeature : overlays) {
                result.add(mapFeature.newBuilder().layer(layer).build());
            }
            return result;
        }

        return overlays;
    }

    /**
     * A null layer becomes GEOJSON. Passing GEOJSON_MY_MAP draws only the line, because
     * createGeoJsonOverlays skips every marker for that layer.
     */
    public static List<MapFeature> createTourOverlays(Context context, @Nullable Tour tour, LayerSourceType layer) {
        if (tour == null || tour.getPoint() == null) {
            return null;
        }

        return createTourFeatureOverlays(context, tour, layer == null ? LayerSourceType.GEOJSON : layer);
    }

    /**
     * Track overlays without the end flag marker.
     */
    public static List<MapFeature> createTrackOverlays(Context context, @Nullable Track snippet, LayerSourceType layer) {
        return createTrackOverlaysWithFlag(context, snippet, layer, false);
    }

    /**
     * When metaTrack is true, a "waypointFlagComb" marker is added at the last coordinate of the
     * track geometry. A null layer becomes GEOJSON.
     */
    public static List<MapFeature> createTrackOverlaysWithFlag(Context context, @Nullable Track snippet, LayerSourceType layer, boolean metaTrack) {
        if (snippet == null || snippet.getPoint() == null) {
            return null;
        }

        return createTrackFeatureOverlays(context, snippet, layer == null ? LayerSourceType.GEOJSON : layer, metaTrack);
    }

    /**
     * With no color given, the lines end up blue, because createStyledCollectionOverlays replaces
     * a null color with "#0000FF".
     */
    public static List<MapFeature> createFeatureCollectionOverlays(@Nullable GeoJsonFeatureCollection featureCollection) {
        return createFeatureCollectionOverlaysWithColor(featureCollection, null);
    }

    /**
     * Same result as createFeatureCollectionOverlays.
     */
    public static List<MapFeature> createGeoJsonOverlays(@Nullable GeoJsonFeatureCollection featureCollection) {
        return createFeatureCollectionOverlays(featureCollection);
    }

    /**
     * The color goes through the format check in createStyledCollectionOverlays, and the result is
     * placed on GEOJSON_TEMPLATE.
     */
    public static List<MapFeature> createFeatureCollectionOverlaysWithColor(@Nullable GeoJsonFeatureCollection featureCollection, @Nullable String markerColor) {
        if (featureCollection == null) {
            return null;
        }

        return createStyledCollectionOverlays(featureCollection, LayerSourceType.GEOJSON_TEMPLATE, markerColor);
    }

    /**
     * Return a list of {@link MapFeature} objects.
     *
     * @param from line start
     * @param to line end
     * @return a list of map features
     */
    public static List<MapFeature> createLineBetweenOverlays(ApiLocation from, ApiLocation to) {
        // Builds a two-point line from "from" to "to", colored "#FF0000", on the offline-maps
        // layer. styleGeoJson returns null only for null input, so the null branch is reached only
        // if the built line is null.
        final GeoJsonFeatureCollection normalized = styleGeoJson(((LineString.Builder) LineString.builder().coordinates(Arrays.asList(from, to))).build(), null, "#FF0000");
        return normalized != null
               ? CollectionUtils.wrap(MapFeature.builder()
               .layer(LayerSourceType.GEOJSON_OFFLINE_MAPS)
               .geoJson(normalized)
               .build())
               : null;
    }

    /**
     * A null strokeColor makes styleGeoJson fall back to "#CB5942".
     */
    public static List<MapFeature> createSegmentOverlays(Context context, Segment segment) {
        return createSegmentOverlaysWithColor(context, segment, null);
    }

    /**
     * The line features get the id from segmentKey, so every line or polygon feature of one
     * segment shares that id. The mid-point markers from createSegmentPointMarkers are appended
     * after the line.
     */
    public static List<MapFeature> createSegmentOverlaysWithColor(Context context, Segment segment, String strokeColor) {
        final GeoJsonFeatureCollection normalized = styleGeoJson(segment.asGeoJson(), segmentKey(segment), strokeColor);
        if (normalized == null) {
            return null;
        }

        final List<MapFeature> overlays = CollectionUtils.wrap(MapFeature.builder()
                .layer(LayerSourceType.GEOJSON_PLANNING)
                .geoJson(normalized)
                .build());

        final List<MapFeature> pointMarkers = createSegmentPointMarkers(context, segment);
        if (pointMarkers != null) {
            overlays.addAll(pointMarkers);
        }

        return overlays;
    }

    /**
     * Appends "_segment" to the segment id, so id "abc" gives "abc_segment". A null id throws a
     * NullPointerException from concat.
     */
    public static String segmentKey(final Segment segment) {
        return segment.getId().concat("_segment");
    }

    /**
     * Returns null unless the segment counts as user input under WayTypes and has a main geometry.
     * Otherwise it returns a list holding at most one MapFeature, which groups every interior
     * point as a dot marker.
     */
    private static List<MapFeature> createSegmentPointMarkers(final Context context, Segment segment) {
        if (WayTypes.isUserInputSegment(segment) && segment.getMain() != null) {
            final List<GeoJsonFeature> pointFeatures = new ArrayList<>();
            final List<MapFeature> geoJson = new ArrayList<>();

            // One 14dp dot icon, converted to pixels for this context, is shared by all points, so
            // every point feature carries the same cache key.
            final DrawableIcon markerIcon = new DrawableIcon(R.drawable.marker_dot_blue, DisplayUtils.dpToPixelSize(context, 14.0f));

            // we omit the start and end point from the list
            final List<ApiLocation> points = segment.getMain().joinedCoordinates();
            // With five joined coordinates, indices 1 to 3 become markers. With two or fewer, the
            // loop never runs and the method returns an empty list rather than null.
            for (int i = 1; i < points.size() - 1; i++) {
                final ApiLocation point = points.get(i);

                final GeoJsonFeature pointFeature = Point.builder()
                        .coordinates(point)
                        .build()
                        .asFeature()
                        .newBuilder()
                        .addProperty("marker-symbol", markerIcon.cacheKey(context))
                        .build();
                pointFeatures.add(pointFeature);
            }

            // All dots go into one feature collection on GEOJSON_IMAGE_ICONS with the shared icon,
            // instead of one MapFeature per point.
            if (!pointFeatures.isEmpty()) {
                final GeoJsonFeatureCollection pointCollection = GeoJsonFeatureCollection.builder().features(pointFeatures).build();
                final MapFeature markerFeature = MapFeature.builder()
                        .layer(LayerSourceType.GEOJSON_IMAGE_ICONS)
                        .geoJson(pointCollection)
                        .mapIcon(markerIcon)
                        .build();
                geoJson.add(markerFeature);
            }

            return geoJson;
        }

        return null;
    }

    /**
     * Builds planner waypoint markers. With an index, the marker is titled with the value from
     * TourPlanner.letterFor. Without one, it gets an empty title for the icon, and the feature
     * falls back to the item title. Markers are draggable unless the segment-point dot case below
     * applies.
     */
    public static List<MapFeature> createWaypointOverlays(final Context context, @Nullable Integer waypointIndex, OoiSnippet item) {
        if (item == null || item.getPoint() == null) {
            return null;
        }

        final Point geometry = Point.builder().coordinates(item.getPoint()).build();

        if (geometry.isEmpty()) {
            return null;
        }

        MapIcon mapIcon = null;
        LayerSourceType layer = LayerSourceType.GEOJSON_WAYPOINT_ICONS;
        String title = null;
        boolean draggable = true;

        final List<MapFeature> overlays = new ArrayList<>();

        // The indexed branch handles SEGMENT data. The unindexed branch handles SEGMENT_POINT
        // data. Each of them falls back to the plain marker_point icon.
        if (waypointIndex != null) {
            title = TourPlanner.letterFor(waypointIndex);

            // custom icon overlays
            if (item.getType() == OoiType.OTHER) {
                // The cast depends on items of type OTHER being OtherSnippet instances.
                final OtherSnippet other = (OtherSnippet) item;
                if (other.getData() != null) {
                    if (other.getData().getType() == OtherSnippetData.Type.SEGMENT) {
                        SegmentSnippetData segmentData = (SegmentSnippetData) other.getData();
                        // User-input segments get the blue marker. Any other segment leaves
                        // mapIcon null, so the default icon below is used.
                        if (WayTypes.isUserInputType(segmentData.getSegmentInputType())) {
                            mapIcon = new WaypointMapIcon(ResourceUtils.getResourceUri(context, R.drawable.marker_point_blue), title);
                        }

                        // only custom icon
                        if (segmentData.getWaypointIconName() != null) {
                            // A named waypoint icon adds a second feature: the raw icon name as
                            // marker-symbol, no MapIcon, on the overlay layer. The regular marker
                            // is still appended later, so such a waypoint yields two features.
                            final GeoJsonFeature.Builder featureBuilder = GeoJsonFeature.builder()
                                    .geometry(geometry)
                                    .addProperty("marker-symbol", segmentData.getWaypointIconName().mRawValue);
                            overlays.add(MapFeature.builder()
                                    .layer(LayerSourceType.GEOJSON_WAYPOINT_ICONS_OVERLAY)
                                    .geoJson(featureBuilder.build())
                                    .build());
                        }
                    }
                }
            }
            // default icon with dynamic title
            if (mapIcon == null) {
                // The title letter is baked into the icon, so different indexes give different
                // icons and cache keys.
                mapIcon = new WaypointMapIcon(ResourceUtils.getResourceUri(context, R.drawable.marker_point), title);
            }
        } else {
            // custom icon overlays
            if (item.getType() == OoiType.OTHER) {
                final OtherSnippet other = (OtherSnippet) item;
                if (other.getData() != null) {
                    if (other.getData().getType() == OtherSnippetData.Type.SEGMENT_POINT) {
                        SegmentPointSnippetData segmentData = (SegmentPointSnippetData) other.getData();
                        // Only an existing user-input segment point gets a draggable blue marker.
                        // Any other segment point becomes a fixed 14dp dot on GEOJSON_IMAGE_ICONS,
                        // with draggable set to false.
                        if (segmentData.exists() && WayTypes.isUserInputType(segmentData.getSegmentInputType())) {
                            mapIcon = new WaypointMapIcon(ResourceUtils.getResourceUri(context, R.drawable.marker_point_blue), "");
                        } else {
                            mapIcon = new DrawableIcon(R.drawable.marker_dot_blue, DisplayUtils.dpToPixelSize(context, 14.0f));
                            layer = LayerSourceType.GEOJSON_IMAGE_ICONS;
                            draggable = false;
                        }
                    }
                }
            }

            // default icon with no title
            if (mapIcon == null) {
                mapIcon = new WaypointMapIcon(ResourceUtils.getResourceUri(context, R.drawable.marker_point), "");
            }
        }

        // The "title" property is the letter when an index was given, and the item's own title
        // otherwise. The "draggable" flag travels in the feature properties.
        final GeoJsonFeature.Builder featureBuilder = GeoJsonFeature.builder()
                .geometry(geometry)
                .addProperty("id", item.getId())
                .addProperty("title", title == null ? item.getTitle() : title)
                .addProperty("draggable", draggable)
                .addProperty("marker-symbol", mapIcon.cacheKey(context));

        // The main marker is always added last, after any custom-icon overlay from the indexed
        // branch.
        overlays.add(MapFeature.builder()
                .layer(layer)
                .geoJson(featureBuilder.build())
                .mapIcon(mapIcon)
                .build());

        return overlays;
    }

    /**
     * Returns null for anything but an IMAGE with a non-empty point. The icon is keyed by the item
     * id with a white color, and the layer is taken from the caller as given.
     */
    public static List<MapFeature> createImageOverlays(final Context context, @Nullable OoiSnippet item, LayerSourceType layer) {
        if (item == null || item.getType() != OoiType.IMAGE || item.getPoint() == null) {
            return null;
        }

        final Point geometry = Point.builder().coordinates(item.getPoint()).build();

        if (geometry.isEmpty()) {
            return null;
        }

        final MapIcon mapIcon = new ImageMapIcon(item.getId(), "#FFFFFF");
        final GeoJsonFeature.Builder featureBuilder = GeoJsonFeature.builder()
                .geometry(geometry)
                .addProperty("id", item.getId())
                .addProperty("title", item.getTitle())
                .addProperty("marker-symbol", mapIcon.cacheKey(context));

        return CollectionUtils.wrap(MapFeature.builder()
                .layer(layer)
                .geoJson(featureBuilder.build())
                .mapIcon(mapIcon)
                .build());
    }

    /**
     * Builds a buddy-beacon marker. It returns null unless the item is an OTHER snippet with
     * BUDDY_BEACON data and a non-empty point. Its ring color reflects the age of the last
     * message.
     */
    public static List<MapFeature> createBuddyBeaconOverlays(final Context context, @Nullable OoiSnippet item) {
        if (item == null || item.getType() != OoiType.OTHER || item.getPoint() == null) {
            return null;
        }

        final OtherSnippet other = (OtherSnippet) item;
        if (other.getData() == null || other.getData().getType() != OtherSnippetData.Type.BUDDY_BEACON) {
            return null;
        }
        @Nullable final BuddyBeaconSnippetData beaconData = (BuddyBeaconSnippetData) other.getData();
        if (beaconData == null) {
            return null;
        }

        final Point geometry = Point.builder().coordinates(item.getPoint()).build();

        if (geometry.isEmpty()) {
            return null;
        }

        // The age is used only when both the seconds-ago value and the expected-next time are
        // present. Otherwise -1 is passed to Freshness.fromAge.
        final int elapsedSeconds = beaconData.getBuddyBeacon() != null &&
                beaconData.getBuddyBeacon().getMessage().getSecondsAgo() != null &&
                beaconData.getBuddyBeacon().getMessage().getExpectNextDateTime() != null
                                   ? beaconData.getBuddyBeacon().getMessage().getSecondsAgo()
                                   : -1;
        // The color resource chosen by Freshness is resolved against the context and turned into a
        // hex string for the icon.
        final String freshnessColor = ColorUtils.toHexString(ContextCompat.getColor(context, Freshness.fromAge(elapsedSeconds).getColorRes()));

        // The icon source is the buddy's primary image id when one exists. Otherwise it is the
        // resource URI of the default profile drawable, so BuddyBeaconMapIcon receives either
        // form.
        final IdObject primaryImage =
                beaconData.getBuddyBeacon() != null && beaconData.getBuddyBeacon().getMessage().getBuddy() != null
                ? beaconData.getBuddyBeacon().getMessage().getBuddy().getPrimaryImage() : null;
        final String imageId = primaryImage != null
                               ? primaryImage.getId()
                               : ResourceUtils.getResourceUri(context, R.drawable.user_profile_image_default);

        final MapIcon mapIcon = new BuddyBeaconMapIcon(imageId, "#FFFFFF", freshnessColor);
        final GeoJsonFeature.Builder featureBuilder = GeoJsonFeature.builder()
                .geometry(geometry)
                .addProperty("id", item.getId())
                .addProperty("title", item.getTitle())
                .addProperty("marker-symbol", mapIcon.cacheKey(context));

        // Beacons always go on GEOJSON_BUDDY_BEACON_ICONS. This path takes no layer argument and
        // applies no nearby override.
        return CollectionUtils.wrap(MapFeature.builder()
                .layer(LayerSourceType.GEOJSON_BUDDY_BEACON_ICONS)
                .geoJson(featureBuilder.build())
                .mapIcon(mapIcon)
                .build());
    }

    /**
     * Draws the GeoJSON attached to a beacon message with the same type and data checks as the
     * marker. The collection goes through createFeatureCollectionOverlays, so lines are colored
     * "#0000FF" on GEOJSON_TEMPLATE.
     */
    public static List<MapFeature> createBuddyBeaconRouteOverlays(@Nullable OoiSnippet item) {
        if (item == null || item.getType() != OoiType.OTHER || item.getPoint() == null) {
            return null;
        }

        final OtherSnippet other = (OtherSnippet) item;
        if (other.getData() == null || other.getData().getType() != OtherSnippetData.Type.BUDDY_BEACON) {
            return null;
        }

        @Nullable final BuddyBeaconSnippetData beaconData = (BuddyBeaconSnippetData) other.getData();
        if (beaconData == null) {
            return null;
        }

        // A beacon without a message GeoJSON gives null.
        final GeoJson geoJson = beaconData.getBuddyBeacon() != null ? beaconData.getBuddyBeacon().getMessage().getGeoJson() : null;
        if (geoJson == null) {
            return null;
        }

        return createFeatureCollectionOverlays(GeoJsonUtils.normalize(geoJson));
    }

    /**
     * Outlines an offline map's bounding box as a polygon in the given color and opacity. It
     * returns null unless the item is an OTHER snippet with OFFLINE_MAP data, a map config name
     * and a bbox. The name is only checked here and is not used.
     */
    public static List<MapFeature> createOfflineMapOverlays(@Nullable OoiSnippet item, String color, float opacity) {
        if (item == null || item.getType() != OoiType.OTHER) {
            return null;
        }

        final OtherSnippet other = (OtherSnippet) item;
        if (other.getData() == null || other.getData().getType() != OtherSnippetData.Type.OFFLINE_MAP) {
            return null;
        }

        @Nullable final OfflineMapSnippetData mapData = (OfflineMapSnippetData) other.getData();
        @Nullable final String mapName = mapData != null && mapData.getOfflineMap() != null && mapData.getOfflineMap().getMapConfig() != null
                ? mapData.getOfflineMap().getMapConfig().getName()
                : null;
        if (mapName == null) {
            return null;
        }

        if (other.getBbox() == null) {
            return null;
        }

        // create points for the box corners here
        final List<ApiLocation> polygonPoints = new ArrayList<>();
        // The ring runs north-east, south-east, south-west, north-west and back to north-east. For
        // NE (51, 13) and SW (50, 12), as (lat, lon), it gives (51,13), (50,13), (50,12), (51,12),
        // (51,13). The repeated first corner closes the ring.
        polygonPoints.add(other.getBbox().getNorthEast());
        polygonPoints.add(ApiLocation.builder()
                .latitude(other.getBbox().getSouthWest().getLatitude())
                .longitude(other.getBbox().getNorthEast().getLongitude())
                .build());
        polygonPoints.add(other.getBbox().getSouthWest());
        polygonPoints.add(ApiLocation.builder()
                .latitude(other.getBbox().getNorthEast().getLatitude())
                .longitude(other.getBbox().getSouthWest().getLongitude())
                .build());
        polygonPoints.add(other.getBbox().getNorthEast());

        // The corner list is wrapped to form the polygon's coordinates, so the polygon has one
        // ring and no holes.
        final Polygon polygon = Polygon.builder().coordinates(CollectionUtils.wrap(polygonPoints)).build();
        // Color and opacity are stored as given, with no format check, unlike
        // createStyledCollectionOverlays.
        final GeoJsonFeature feature = GeoJsonFeature.builder()
                .geometry(polygon)
                .addProperty("color", color)
                .addProperty("opacity", opacity)
                .build();

        return CollectionUtils.wrap(MapFeature.builder()
                .layer(LayerSourceType.GEOJSON_OFFLINE_MAPS)
                .geoJson(feature)
                .build());
    }

    /**
     * Default marker used by the OverlayCollector handlers: category icon and color, no override,
     * not selected, not nearby.
     */
    private static List<MapFeature> createDefaultOverlays(Context context, final OoiSnippet item) {
        return createMarkerOverlays(context, item, null, false);
    }

    /**
     * Same as createMarkerOverlaysFull with nearby set to false.
     */
    private static List<MapFeature> createMarkerOverlays(Context context, final OoiSnippet item, @Nullable String markerColor, boolean selected) {
        return createMarkerOverlaysFull(context, item, markerColor, selected, false);
    }

    /**
     * Chooses the marker for a snippet. Offline maps get nothing, and images and buddy beacons are
     * handed to their own builders, which ignore markerColor, selected and nearby. For everything
     * else, the first matching branch of the if-chain picks the icon and layer.
     */
    private static List<MapFeature> createMarkerOverlaysFull(Context context, final OoiSnippet item, @Nullable String markerColor, boolean selected, boolean nearby) {
        if (item == null || item.getPoint() == null) {
            return null;
        }

        // Offline maps are drawn only as a bbox polygon through createOfflineMapOverlays, so no
        // point marker is produced here.
        if (item.getType() == OoiType.OTHER) {
            final OtherSnippet other = (OtherSnippet) item;
            if (other.getData() != null && other.getData().getType() == OtherSnippetData.Type.OFFLINE_MAP) {
                // no point marker for offline maps
                return null;
            }
        }

        if (item.getType() == OoiType.IMAGE && item.getPoint() != null) {
            // Images reached through this path go on GEOJSON_MAP_ICONS. Detailed images handled by
            // OverlayCollector go on GEOJSON_IMAGE_ICONS instead.
            return createImageOverlays(context, item, LayerSourceType.GEOJSON_MAP_ICONS);
        }

        // A beacon returns before the nearby override, so it stays on the beacon layer even when
        // nearby is true.
        if (OoiExtensionsKt.isOtherOfType(item, OtherSnippetData.Type.BUDDY_BEACON)) {
            return createBuddyBeaconOverlays(context, item);
        }

        final Point geometry = Point.builder().coordinates(item.getPoint()).build();

        if (geometry.isEmpty()) {
            return null;
        }

        final MapIcon mapIcon;
        String markerData = null;
        LayerSourceType layer = LayerSourceType.GEOJSON_MAP_ICONS;
        // The symbol id always comes from the category icon. The color comes from it only when the
        // caller gave no markerColor.
        final String markerSymbolId = (item.getCategory() != null && item.getCategory().getIcon() != null) ? item.getCategory().getIcon().getId() : null;
        if (markerColor == null) {
            markerColor = (item.getCategory() != null && item.getCategory().getIcon() != null) ? item.getCategory().getIcon().getColor() : null;
        }
        // Tours get a TourMapIcon even when the symbol id or color is null.
        if (item.getType() == OoiType.TOUR) {
            mapIcon = new TourMapIcon(markerSymbolId, markerColor);
        } else if (markerSymbolId == null && item.getType() == OoiType.REGION) {
            mapIcon = new OoiMapIcon(ResourceUtils.getResourceUri(context, R.drawable.ic_suggest_region), "#FFFFFF");
        } else if (item.getType() == OoiType.WEBCAM) {
            final WebcamSnippet snippet = (WebcamSnippet) item;

            String webcamColor = null;
            // The webcam's own detail color takes precedence over both the caller's color and the
            // category color.
            if (snippet.getDetails() != null) {
                webcamColor = snippet.getDetails().getColor();
            }

            mapIcon = new OoiMapIcon(markerSymbolId, webcamColor != null ? webcamColor : markerColor);
        } else if (item.getType() == OoiType.AVALANCHE_REPORT) {
            final AvalancheReportSnippet report = (AvalancheReportSnippet) item;

            // The icon is built from the top and bottom levels of the main danger. When there is
            // no main danger, both are 0.
            final Danger mainDanger = OoiExtensionsKt.getMainDanger(report);
            final int top = mainDanger != null ? mainDanger.getDangerLevels().getTop() : 0;
            final int bottom = mainDanger != null ? mainDanger.getDangerLevels().getBottom() : 0;
            mapIcon = new AvalancheReportIcon(top, bottom);
        } else if (item.getType() == OoiType.OTHER && ((((OtherSnippet) item).getData()) != null) && ((((OtherSnippet) item).getData()).getType() == OtherSnippetData.Type.CROSSING)) {
            mapIcon = new DrawableIcon(R.drawable.marker_dot_deep_pink, DisplayUtils.dpToPixelSize(context, 14.0f));
            layer = LayerSourceType.GEOJSON_IMAGE_ICONS;
        } else if (item.getType() == OoiType.OTHER && ((((OtherSnippet) item).getData()) != null) && ((((OtherSnippet) item).getData()).getType() == OtherSnippetData.Type.WAYPOINT)) {
            final OtherSnippet other = (OtherSnippet) item;
            @Nullable final WaypointSnippetData waypointData = (WaypointSnippetData) other.getData();
            markerData = (waypointData != null && waypointData.getWaypoint() != null && waypointData.getWaypoint().getIcon() != null) ? waypointData.getWaypoint().getIcon().getName().mRawValue : null;
            layer = LayerSourceType.GEOJSON_WAYPOINT_ICONS_OVERLAY;
            mapIcon = null;
        } else if (MediaItems.isAudioGuideSnippet(item) && selected) {
            final AudioGuidePreferences preferences = new AudioGuidePreferences(context);
            if (preferences.isActive()) {
                if (preferences.getCurrentOoiId() != null && preferences.getCurrentOoiId().equals(item.getId())) {
                    mapIcon = new OoiMapIcon(ResourceUtils.getResourceUri(context, R.drawable.ic_listen_marker), "#CC6F6F6F");
                } else {
                    mapIcon = new OoiMapIcon(ResourceUtils.getResourceUri(context, R.drawable.ic_headphone), "#FFFFFFFF");
                }
            } else {
                mapIcon = new OoiMapIcon(markerSymbolId, markerColor);
            }
        } else {
            mapIcon = new OoiMapIcon(markerSymbolId, markerColor);
        }

        // calculate the marker symbol (keep the value if custom)
        final String markerSymbol = markerData == null && mapIcon != null ? mapIcon.cacheKey(context) : markerData;
        final GeoJsonFeature.Builder featureBuilder = GeoJsonFeature.builder()
                .geometry(geometry)
                .addProperty("id", item.getId())
                .addProperty("title", item.getTitle())
                .addProperty("marker-symbol", markerSymbol);

        // Nearby wins over every layer chosen above, including the image-icon layer for crossings
        // and the overlay layer for waypoints.
        if (nearby) {
            layer = LayerSourceType.GEOJSON_NEARBY;
        }

        final List<MapFeature> overlays = CollectionUtils.wrap(MapFeature.builder()
                .layer(layer)
                .geoJson(featureBuilder.build())
                .mapIcon(mapIcon)
                .build());

        return overlays;
    }

    /**
     * Tours and tracks share createGeoJsonOverlays. Tours never request the end flag.
     */
    private static List<MapFeature> createTourFeatureOverlays(final Context context, Tour tour, LayerSourceType layer) {
        return createGeoJsonOverlays(context, tour.getGeoJson(), tour.getCategory(), tour.getPoint(), tour.getWaypoints(), layer, false);
    }

    /**
     * A track passes its metaTrack flag on, so its end can get the flag marker.
     */
    private static List<MapFeature> createTrackFeatureOverlays(final Context context, Track snippet, LayerSourceType layer, boolean metaTrack) {
        return createGeoJsonOverlays(context, snippet.getGeoJson(), snippet.getCategory(), snippet.getPoint(), snippet.getWaypoints(), layer, metaTrack);
    }

    /**
     * Builds a styled line plus markers for a tour or track. It returns null when the GeoJSON is
     * null, in which case no markers are drawn either. The line color comes from
     * resolveStrokeColor, and the GEOJSON_MY_MAP layer gets the line alone.
     */
    private static List<MapFeature> createGeoJsonOverlays(final Context context, @Nullable GeoJson geoJson, @Nullable Category category, ApiLocation startPoint, List<Waypoint> waypoints, LayerSourceType layer, final boolean metaTrack) {
        final GeoJsonFeatureCollection normalized =
                styleGeoJson(geoJson, null, resolveStrokeColor(category));
        if (normalized == null) {
            return null;
        }

        final List<MapFeature> overlays = new ArrayList<>();

        // The line comes first in the list, ahead of all markers.
        overlays.add(MapFeature.builder()
                .layer(layer)
                .geoJson(normalized)
                .build());

        // The start marker is placed at the object's point, which may differ from the first line
        // coordinate. It uses the fixed "startComb" symbol and no MapIcon.
        final GeoJsonFeature start = GeoJsonFeature.builder()
                .geometry(Point.builder().coordinates(startPoint).build())
                .addProperty("marker-symbol", "startComb")
                .build();

        if (layer != LayerSourceType.GEOJSON_MY_MAP) {
            overlays.add(MapFeature.builder()
                    .layer(LayerSourceType.GEOJSON_WAYPOINT_ICONS_OVERLAY)
                    .geoJson(start)
                    .build());

            // Coordinates are taken from the normalized collection, so the flag sits on its last
            // joined coordinate. An empty coordinate list skips the flag.
            final List<ApiLocation> points = normalized.joinedCoordinates();

            if (metaTrack && points.size() > 0) {
                final GeoJsonFeature finality = GeoJsonFeature.builder()
                        .geometry(Point.builder().coordinates(points.get(points.size() - 1)).build())
                        .addProperty("marker-symbol", "waypointFlagComb")
                        .build();
                overlays.add(MapFeature.builder()
                        .layer(LayerSourceType.GEOJSON_WAYPOINT_ICONS_OVERLAY)
                        .geoJson(finality)
                        .build());
            }

            if (waypoints != null) {
                for (final Waypoint waypoint : waypoints) {
                    // Untitled waypoints are labelled with their coordinates, formatted for this
                    // context.
                    final String title = waypoint.getTitle() != null
                                         ? waypoint.getTitle()
                                         : GeoExtensionsKt.formatCoordinateString(waypoint.getPoint(), context);
                    // A waypoint without an icon gets a null marker-symbol but is still added.
                    final GeoJsonFeature waypointFeature = GeoJsonFeature.builder()
                            .geometry(Point.builder().coordinates(waypoint.getPoint()).build())
                            .addProperty("title", title)
                            .addProperty("marker-symbol", waypoint.getIcon() != null ? waypoint.getIcon().getName().mRawValue : null)
                            .build();
                    overlays.add(MapFeature.builder()
                            .layer(LayerSourceType.GEOJSON_WAYPOINT_ICONS_OVERLAY)
                            .geoJson(waypointFeature)
                            .build());
                }
            }
        }

        return overlays;
    }

    /**
     * The line is colored from the condition's category through resolveStrokeColor and placed on
     * the caller's layer. It returns null when the condition has no GeoJSON.
     */
    public static List<MapFeature> createConditionOverlays(final Condition condition, LayerSourceType layer) {
        final GeoJsonFeatureCollection normalized =
                styleGeoJson(condition.getGeoJson(), null, resolveStrokeColor(condition.getCategory()));
        return normalized != null
               ? CollectionUtils.wrap(MapFeature.builder()
               .layer(layer)
               .geoJson(normalized)
               .build())
               : null;
    }

    /**
     * Same as condition overlays, styled by the region's category.
     */
    public static List<MapFeature> createRegionOverlays(final Region region, LayerSourceType layer) {
        final GeoJsonFeatureCollection normalized =
                styleGeoJson(region.getGeoJson(), null, resolveStrokeColor(region.getCategory()));
        return normalized != null
               ? CollectionUtils.wrap(MapFeature.builder()
               .layer(layer)
               .geoJson(normalized)
               .build())
               : null;
    }

    /**
     * The guide id is stamped on each line or polygon feature. Passing a null category makes the
     * color "#CB5942".
     */
    private static List<MapFeature> createGuideOverlays(final Guide guide, LayerSourceType layer) {
        final GeoJsonFeatureCollection normalized = styleGeoJson(guide.getGeoJson(), guide.getId(), resolveStrokeColor(null));
        return normalized != null
               ? CollectionUtils.wrap(MapFeature.builder()
               .layer(layer)
               .geoJson(normalized)
               .build())
               : null;
    }

    /**
     * The report id is stamped on each line or polygon feature. The null color makes styleGeoJson
     * use "#CB5942".
     */
    private static List<MapFeature> createAvalancheOverlays(final AvalancheReport warning, LayerSourceType layer) {
        final GeoJsonFeatureCollection normalized = styleGeoJson(warning.getGeoJson(), warning.getId(), null);
        return normalized != null
               ? CollectionUtils.wrap(MapFeature.builder()
               .layer(layer)
               .geoJson(normalized)
               .build())
               : null;
    }

    /**
     * Only the prefix and length are checked, not the digits. "#FF8800" and nine-character values
     * such as "#80FF8800" pass, while "FF8800", "#F80" or null become "#0000FF".
     */
    private static List<MapFeature> createStyledCollectionOverlays(final GeoJsonFeatureCollection featureCollection, LayerSourceType layer, @Nullable String strokeColor) {
        final String color = strokeColor == null || !strokeColor.startsWith("#") || strokeColor.length() < 7 || strokeColor.length() > 9
                             ? "#0000FF"
                             : strokeColor;
        final GeoJsonFeatureCollection normalized = styleGeoJson(featureCollection, null, color);
        return normalized != null
               ? CollectionUtils.wrap(MapFeature.builder()
               .layer(layer)
               .geoJson(normalized)
               .build())
               : null;
    }

    /**
     * Normalizes any GeoJson into a feature collection and rebuilds it. Line and polygon features
     * get the color, plus the id when given. Every other geometry is kept unchanged. Null input
     * gives null, and a null color becomes "#CB5942".
     */
    private static GeoJsonFeatureCollection styleGeoJson(@Nullable GeoJson geoJson, @Nullable String featureId, @Nullable String strokeColor) {
        if (geoJson == null) {
            return null;
        }

        if (strokeColor == null) {
            strokeColor = "#CB5942";
        }

        final GeoJsonFeatureCollection featureCollection = GeoJsonUtils.normalize(geoJson);

        final List<GeoJsonFeature> features = new ArrayList<>();
        for (GeoJsonFeature feature : featureCollection.getFeatures()) {
            // Only the single and multi forms of line strings and polygons are styled. Points and
            // other geometries pass through untouched, so markers in the same collection keep
            // their own properties.
            if (feature.getGeometry().getType() == GeoJson.Type.LINE_STRING ||
                    feature.getGeometry().getType() == GeoJson.Type.MULTI_LINE_STRING ||
                    feature.getGeometry().getType() == GeoJson.Type.POLYGON ||
                    feature.getGeometry().getType() == GeoJson.Type.MULTI_POLYGON) {
                final GeoJsonFeature.Builder builder = feature.newBuilder();
                // When featureId is null, no id property is added.
                if (featureId != null) {
                    builder.addProperty("id", featureId);
                }
                features.add(builder
                        .addProperty("color", strokeColor)
                        .build());
            } else {
                features.add(feature);
            }
        }

        // The rebuilt list keeps the original feature order.
        return featureCollection.newBuilder()
                .features(features)
                .build();
    }

    /**
     * The category's stroke color is used first, then its icon color, then "#CB5942". A null
     * category, or one with neither color, gives "#CB5942".
     */
    private static String resolveStrokeColor(final Category category) {
        String strokeColor = category != null ? category.getStrokeColor() : null;
        if (strokeColor == null && category != null) {
            strokeColor = category.getIcon() != null ? category.getIcon().getColor() : null;
        }
        return strokeColor == null ? "#CB5942" : strokeColor;
    }

    /**
     * A visitor over detailed object types, made once per createDetailedOverlaysForLayer call.
     * Each handle overload picks a builder for its type and stores the list in overlays.
     */
    private static class OverlayCollector implements OoiDetailedAction {

        private final Context context;

        /**
         * Stays null until a handle method runs, and stays null when the chosen builder returns
         * null.
         */
        private List<MapFeature> overlays;

        OverlayCollector(final Context context) {
            this.context = context;
        }

        /**
         * Detailed tours and tracks are drawn on GEOJSON_SINGLE, with the start and waypoint
         * markers from createGeoJsonOverlays.
         */
        @Override
        public void handle(Tour tour) {
            this.overlays = createTourFeatureOverlays(context, tour, LayerSourceType.GEOJSON_SINGLE);
        }

        @Override
        public void handle(Track snippet) {
            // Detailed tracks never get the end flag marker.
            this.overlays = createTrackFeatureOverlays(context, snippet, LayerSourceType.GEOJSON_SINGLE, false);
        }

        @Override
        public void handle(Poi ooi) {
            // The point is not null, because createDetailedOverlaysForLayer checked it before
            // dispatch. The symbol is the fixed "pin200altComb" with no MapIcon, so category
            // styling is not applied.
            final GeoJsonFeature.Builder featureBuilder = GeoJsonFeature.builder()
                    .geometry(Point.builder().coordinates(ooi.getPoint()).build())
                    .addProperty("id", ooi.getId())
                    .addProperty("title", ooi.getTitle())
                    .addProperty("marker-symbol", "pin200altComb");
            this.overlays = CollectionUtils.wrap(MapFeature.builder()
                    .layer(LayerSourceType.GEOJSON_MAP_ICONS)
                    .geoJson(featureBuilder.build())
                    .build());
        }

        @Override
        public void handle(Webcam ooi) {
            // Webcams get the same fixed pin as POIs, unlike the color-aware webcam marker built
            // for snippets.
            final GeoJsonFeature.Builder featureBuilder = GeoJsonFeature.builder()
                    .geometry(Point.builder().coordinates(ooi.getPoint()).build())
                    .addProperty("id", ooi.getId())
                    .addProperty("title", ooi.getTitle())
                    .addProperty("marker-symbol", "pin200altComb");
            this.overlays = CollectionUtils.wrap(MapFeature.builder()
                    .layer(LayerSourceType.GEOJSON_MAP_ICONS)
                    .geoJson(featureBuilder.build())
                    .build());
        }

        @Override
        public void handle(Gastronomy ooi) {
            // Gastronomy also uses the fixed "pin200altComb" pin.
            final GeoJsonFeature.Builder featureBuilder = GeoJsonFeature.builder()
                    .geometry(Point.builder().coordinates(ooi.getPoint()).build())
                    .addProperty("id", ooi.getId())
                    .addProperty("title", ooi.getTitle())
                    .addProperty("marker-symbol", "pin200altComb");
            this.overlays = CollectionUtils.wrap(MapFeature.builder()
                    .layer(LayerSourceType.GEOJSON_MAP_ICONS)
                    .geoJson(featureBuilder.build())
                    .build());
        }

        @Override
        public void handle(Region ooi) {
            // A region without GeoJSON yields null, and no point marker is tried.
            this.overlays = createRegionOverlays(ooi, LayerSourceType.GEOJSON_REGIONS);
        }

        @Override
        public void handle(AvalancheReport ooi) {
            // Reports are drawn as areas on GEOJSON_REGIONS. Without GeoJSON, they yield null with
            // no fallback marker.
            this.overlays = createAvalancheOverlays(ooi, LayerSourceType.GEOJSON_REGIONS);
        }

        @Override
        public void handle(AccessibilityReport ooi) {
            // These types are passed to createDefaultOverlays, so they must be OoiSnippet
            // subtypes. They get the category-styled marker.
            this.overlays = createDefaultOverlays(context, ooi);
        }

        @Override
        public void handle(Comment ooi) {
            this.overlays = createDefaultOverlays(context, ooi);
        }

        @Override
        public void handle(Condition ooi) {
            // A condition with GeoJSON is drawn as a line on GEOJSON. One without GeoJSON falls
            // back to a point marker.
            if (ooi.getGeoJson() != null) {
                this.overlays = createConditionOverlays(ooi, LayerSourceType.GEOJSON);
            } else {
                this.overlays = createDefaultOverlays(context, ooi);
            }
        }

        @Override
        public void handle(Event ooi) {
            // Events use the default category marker.
            this.overlays = createDefaultOverlays(context, ooi);
        }

        @Override
        public void handle(Lodging ooi) {
            this.overlays = createDefaultOverlays(context, ooi);
        }

        @Override
        public void handle(Offer ooi) {
            this.overlays = createDefaultOverlays(context, ooi);
        }

        @Override
        public void handle(Story ooi) {
            // Stories use the default category marker.
            this.overlays = createDefaultOverlays(context, ooi);
        }

        @Override
        public void handle(SkiResort ooi) {
            this.overlays = createDefaultOverlays(context, ooi);
        }

        @Override
        public void handle(Literature ooi) {
            this.overlays = createDefaultOverlays(context, ooi);
        }

        @Override
        public void handle(Basket ooi) {
            this.overlays = createDefaultOverlays(context, ooi);
        }

        @Override
        public void handle(Hut ooi) {
            // Huts use the default category marker.
            this.overlays = createDefaultOverlays(context, ooi);
        }

        @Override
        public void handle(User ooi) {
            this.overlays = createDefaultOverlays(context, ooi);
        }

        @Override
        public void handle(Guide ooi) {
            // A guide's GeoJSON area is preferred. When it is absent, createGuideOverlays returns
            // null and the default marker is used instead.
            this.overlays = createGuideOverlays(ooi, LayerSourceType.GEOJSON_REGIONS);

            if (this.overlays == null) {
                this.overlays = createDefaultOverlays(context, ooi);
            }
        }

        @Override
        public void handle(CustomPage ooi) {
            this.overlays = createDefaultOverlays(context, ooi);
        }

        @Override
        public void handle(LandingPage ooi) {
            this.overlays = createDefaultOverlays(context, ooi);
        }

        @Override
        public void handle(KnowledgePage ooi) {
            // Knowledge pages use the default category marker.
            this.overlays = createDefaultOverlays(context, ooi);
        }

        @Override
        public void handle(Organization ooi) {
            this.overlays = createDefaultOverlays(context, ooi);
        }

        @Override
        public void handle(Facility ooi) {
            this.overlays = createDefaultOverlays(context, ooi);
        }

        @Override
        public void handle(Task ooi) {
            // Tasks use the default category marker.
            this.overlays = createDefaultOverlays(context, ooi);
        }

        @Override
        public void handle(Image image) {
            // Detailed images go on GEOJSON_IMAGE_ICONS, unlike image snippets, which go on
            // GEOJSON_MAP_ICONS.
            this.overlays = createImageOverlays(context, image, LayerSourceType.GEOJSON_IMAGE_ICONS);
        }

        @Override
        public void handle(Document document) {
            this.overlays = createDefaultOverlays(context, document);
        }

        @Override
        public void handle(Challenge challenge) {
            // Challenges use the default category marker.
            this.overlays = createDefaultOverlays(context, challenge);
        }

        @Override
        public void handle(SocialGroup socialGroup) {
            // Social groups use the default category marker.
            this.overlays = createDefaultOverlays(context, socialGroup);
        }

    }

}
