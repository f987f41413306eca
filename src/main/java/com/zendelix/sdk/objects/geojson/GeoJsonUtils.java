package com.zendelix.sdk.objects.geojson;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.utils.CollectionUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Utility class for common GeoJSON objects.
 */
public class GeoJsonUtils {

	/**
	 * Extracts the "meta" object value from the given GeoJSON object. Only works for
	 * {@link GeoJson} objects having an "meta" object.
	 *
	 * @param geoJson the geoJson to search in
	 * @param metaKey the key to search for
	 * @return the value from the "meta" object
	 */
	public static Object getMetaValue(final GeoJson geoJson, final String metaKey) {
		// The visitor sets only the meta of the object it is applied to; nested features or
		// geometries are not searched, so a collection's own "meta" is used, not that of its
		// members.
		final MetaExtractorAction action = new MetaExtractorAction();
		geoJson.apply(action);

		final Object meta = action.mMeta;
		// Any non-Map meta value (a list or string, say) yields null rather than an exception.
		if (meta != null && meta instanceof Map) {
			return ((Map<String, ?>) meta).get(metaKey);
		}

		return null;
	}

	/**
	 * Returns the value for the specified key from the meta field, converted to a decimal
	 * number.
	 *
	 * @param geoJson the GeoJSON object to check
	 * @param metaKey the meta key
	 * @return the double value
	 */
	public static Double getMetaValueAsDouble(GeoJson geoJson, String metaKey) {
		final Object metaValue = getMetaValue(geoJson, metaKey);

		// Only Integer, Double and BigDecimal are converted; a Long, Float or numeric string
		// returns null, as does a missing key.
		if (metaValue instanceof Integer) {
			return ((Integer) metaValue).doubleValue();
		}
		else if (metaValue instanceof Double) {
			return (Double) metaValue;
		}
		else if (metaValue instanceof BigDecimal){
			return ((BigDecimal) metaValue).doubleValue();
		}

		return null;
	}

	/**
	 * Construct a bounding box from the objects in the list.
	 *
	 * @param geoJsons the list of {@link GeoJson} objects
	 * @return the {@link BoundingBox} with a size large enough to contain all objects
	 * or {@code null} if no bounding box could be found
	 */
	public static BoundingBox bbox(final List<? extends GeoJson> geoJsons) {
		// Each valid child box contributes its two corners, so the builder spans the union of all
		// boxes; children with no box or an invalid box are ignored.
		final List<ApiLocation> points = new ArrayList<>();

		for (GeoJson geoJson : geoJsons) {
			if (geoJson == null) {
				continue;
			}

			final BoundingBox bbox = geoJson.getBbox();
			if (bbox != null && bbox.isValid()) {
				points.add(bbox.getNorthEast());
				points.add(bbox.getSouthWest());
			}
		}

		// Null rather than an empty box when no child had a usable bounding box.
		return points.isEmpty() ? null : BoundingBox.builder().points(points).build();
	}

	/**
	 * Extracts the coordinates from all given objects and returns them as a {@link List}.
	 * If the given list of {@link GeoJson} objects contains no directly accessible
	 * coordinates (eg. a collection of FeatureCollections), the resulting list may be
	 * empty.
	 *
	 * @param geoJsons the list of {@link GeoJson} objects
	 * @return the list of coordinates
	 */
	public static List<ApiLocation> joinedCoordinates(final List<? extends GeoJson> geoJsons) {
		final List<ApiLocation> coordinates = new ArrayList<>();
		
		for (GeoJson geoJson : geoJsons) {
			if (geoJson == null) {
				continue;
			}

			// Each child decides what it exposes; a LineString gives its list, a MultiLineString
			// flattens its parts.
			coordinates.addAll(geoJson.joinedCoordinates());
		}
		
		return coordinates;
	}

	/**
	 * Calculates the approximate length in meters of the source object hierarchy.
	 *
	 * @param geoJson the source object
	 * @return the length in meters
	 */
	public static double length(GeoJson geoJson) {
		// Wrapping one object in a list reuses the list logic, including its null skipping.
		return GeoJsonUtils.length(CollectionUtils.wrap(geoJson));
	}

	/**
	 * Calculates the approximate length in meters of the source object list.
	 *
	 * @param geoJsons the list of source objects
	 * @return the length in meters
	 */
	public static double length(List<? extends GeoJson> geoJsons) {
		double length = 0;

		for (GeoJson geoJson : geoJsons) {
			if (geoJson == null) {
				continue;
			}

			final List<ApiLocation> coordinates = geoJson.joinedCoordinates();
			// Reset per object, so no distance is counted between the last point of one object and
			// the first of the next.
			ApiLocation previousCoordinate = null;

			for (int i = 0; i < coordinates.size(); i++) {
				final ApiLocation coordinate = coordinates.get(i);
				// Invalid coordinates are skipped without breaking the chain: for A, invalid, B
				// the distance A to B is still added.
				if (!coordinate.isValid()) {
					continue;
				}

				if (previousCoordinate != null) {
					// Sums straight segments between consecutive valid points; for a
					// MultiLineString the flattened parts are also joined end to start.
					length += coordinate.distanceTo(previousCoordinate);
				}

				previousCoordinate = coordinate;
			}
		}

		return length;
	}

	/**
	 * Returns the lowest altitude found in the source object hierarchy. If there are no
	 * altitudes found this method may return {@code null}.
	 *
	 * @param geoJson the source object
	 * @return the lowest altitude
	 */
	public static Double minAltitude(GeoJson geoJson) {
		return minAltitude(CollectionUtils.wrap(geoJson));
	}

	/**
	 * Returns the lowest altitude found in the source object list. If there are no
	 * altitudes found this method may return {@code null}.
	 *
	 * @param geoJsons the source object list
	 * @return the lowest altitude
	 */
	public static Double minAltitude(List<? extends GeoJson> geoJsons) {
		// Stays null until a valid coordinate with altitude is seen, so empty input or input
		// without altitudes returns null, not zero.
		Double minAltitude = null;

		for (GeoJson geoJson : geoJsons) {
			if (geoJson == null) {
				continue;
			}

			final List<ApiLocation> coordinates = geoJson.joinedCoordinates();
			for (int i = 0; i < coordinates.size(); i++) {
				final ApiLocation coordinate = coordinates.get(i);
				if (!coordinate.isValid()) {
					continue;
				}

				if (coordinate.hasAltitude()) {
					final double currentAltitude = coordinate.getAltitude();
					// Example: altitudes 420, 380, 510 give 380.
					minAltitude = (minAltitude == null) ? currentAltitude : Math.min(minAltitude, currentAltitude);
				}
			}
		}

		return minAltitude;
	}

	/**
	 * Returns the highest altitude found in the source object hierarchy. If there are no
	 * altitudes found this method may return {@code null}.
	 *
	 * @param geoJson the source object
	 * @return the highest altitude
	 */
	public static Double maxAltitude(GeoJson geoJson) {
		return maxAltitude(CollectionUtils.wrap(geoJson));
	}

	/**
	 * Returns the highest altitude found in the source object list. If there are no
	 * altitudes found this method may return {@code null}.
	 *
	 * @param geoJsons the source object list
	 * @return the highest altitude
	 */
	public static Double maxAltitude(List<? extends GeoJson> geoJsons) {
		// Stays null until a valid coordinate with altitude is seen, mirroring minAltitude.
		Double maxAltitude = null;

		for (GeoJson geoJson : geoJsons) {
			if (geoJson == null) {
				continue;
			}

			final List<ApiLocation> coordinates = geoJson.joinedCoordinates();
			for (int i = 0; i < coordinates.size(); i++) {
				final ApiLocation coordinate = coordinates.get(i);
				if (!coordinate.isValid()) {
					continue;
				}

				if (coordinate.hasAltitude()) {
					final double currentAltitude = coordinate.getAltitude();
					// Example: altitudes 420, 380, 510 give 510.
					maxAltitude = (maxAltitude == null) ? currentAltitude : Math.max(maxAltitude, currentAltitude);
				}
			}
		}

		return maxAltitude;
	}

	/**
	 * Normalizes the GeoJSON source object to a {@link GeoJsonFeatureCollection} which
	 * contains the following entities based on the source object type:
	 * <ul>
	 * <li>{@link GeoJsonFeatureCollection}: The object itself, no changes</li>
	 * <li>{@link com.zendelix.sdk.objects.geojson.GeoJsonFeature}: Features array
	 * containing the single feature</li>
	 * <li>{@link com.zendelix.sdk.objects.geojson.GeoJsonGeometry}: Features array
	 * containing a single newly constructed feature for the geometry</li>
	 * <li>{@link com.zendelix.sdk.objects.geojson.GeometryCollection}: Features array
	 * containing one feature for each geometry contained in the given
	 * {@link com.zendelix.sdk.objects.geojson.GeometryCollection}</li>
	 * </ul>
	 *
	 * @param geoJson the object to normalize
	 * @return the object as {@link GeoJsonFeatureCollection}
	 */
	public static GeoJsonFeatureCollection normalize(GeoJson geoJson) {
		final NormalizeAction action = new NormalizeAction();
		geoJson.apply(action);
		// Stays null if the action handles no type, so the result may be null for unsupported
		// objects.
		return action.mFeatureCollection;
	}

	/**
	 * Merges all given objects into a single {@link GeoJsonFeatureCollection}. Only works
	 * for the following object types: {@link GeoJsonFeature}, {@link GeoJsonFeatureCollection},
	 * {@link com.zendelix.sdk.objects.geojson.GeoJsonGeometry} and
	 * {@link com.zendelix.sdk.objects.geojson.GeometryCollection}.
	 *
	 * @param geoJsons the list of objects to merge
	 * @return the merged feature collection
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static GeoJsonFeatureCollection merge(List<? extends GeoJson> geoJsons) {
		// A single feature collection is returned as is, keeping its own bbox and foreign members;
		// every other case builds a new collection.
		if (geoJsons.size() == 1 && geoJsons.get(0).getType() == GeoJson.Type.FEATURE_COLLECTION) {
			return (GeoJsonFeatureCollection) geoJsons.get(0);
		}

		final ArrayList<GeoJsonFeature> features = new ArrayList<>();
		final MergeAction action = new MergeAction(features);
		final List<ApiLocation> points = new ArrayList<>();

		for (GeoJson geoJson : geoJsons) {
			if (geoJson == null) {
				continue;
			}

			// The same action appends into the shared features list, so input order is kept in the
			// result.
			geoJson.apply(action);

			// The merged bbox is the union of the inputs' boxes, not recomputed from the features.
			final BoundingBox bbox = geoJson.getBbox();
			if (bbox != null && bbox.isValid()) {
				points.add(bbox.getNorthEast());
				points.add(bbox.getSouthWest());
			}
		}

		return GeoJsonFeatureCollection.builder()
			.features(features)
			.bbox(points.isEmpty() ? null : BoundingBox.builder().points(points).build())
			.build();
	}

	/**
	 * Reverses the directions of all linear objects. No change to rasterable objects.
	 *
	 * @param geoJson the source object
	 * @return a copy of the source object with all its linear objects reversed
	 */
	public static GeoJson reverse(GeoJson geoJson) {
		final ReverseAction action = new ReverseAction();
		geoJson.apply(action);
		// Each handler stores a newly built object, so the source stays unchanged.
		return action.mReversedGeoJson;
	}

	// -----

	private static class MetaExtractorAction extends GeoJsonActionAdapter {

		private Object mMeta;

		@Override
		public void handle(GeoJsonFeature geoJsonFeature) {
			// Only records this object's own foreign member; children are not visited.
			mMeta = geoJsonFeature.get("meta");
		}

		@Override
		public void handle(GeoJsonFeatureCollection geoJsonFeatureCollection) {
			mMeta = geoJsonFeatureCollection.get("meta");
		}

		@Override
		public void handle(GeoJsonGeometry<?> geoJsonGeometry) {
			mMeta = geoJsonGeometry.get("meta");
		}

		@Override
		public void handle(GeometryCollection geometryCollection) {
			mMeta = geometryCollection.get("meta");
		}

	}

	private static class NormalizeAction extends GeoJsonActionAdapter {

		private GeoJsonFeatureCollection mFeatureCollection;

		@Override
		public void handle(GeoJsonFeature geoJsonFeature) {
			mFeatureCollection = GeoJsonFeatureCollection.builder()
				.features(CollectionUtils.wrap(geoJsonFeature))
				.bbox(geoJsonFeature.getBbox())
				.build();
		}

		@Override
		public void handle(GeoJsonFeatureCollection geoJsonFeatureCollection) {
			mFeatureCollection = geoJsonFeatureCollection;
		}

		@Override
		public void handle(GeoJsonGeometry<?> geoJsonGeometry) {
			// A geometry is wrapped as a feature and then handled like one, taking the feature's
			// bbox.
			handle(geoJsonGeometry.asFeature());
		}

		@Override
		public void handle(GeometryCollection geometryCollection) {
			final List<GeoJsonFeature> features = new ArrayList<>();

			final List<? extends GeoJsonGeometry<?>> geometries = geometryCollection.getGeometries();
			for (GeoJsonGeometry<?> geometry : geometries) {
				features.add(geometry.asFeature());
			}

			mFeatureCollection = GeoJsonFeatureCollection.builder()
				.features(features)
				.bbox(geometryCollection.getBbox())
				.build();
		}

	}

	private static class MergeAction extends GeoJsonActionAdapter {

		private final List<GeoJsonFeature> mFeatures;

		public MergeAction(final List<GeoJsonFeature> features) {
			mFeatures = features;
		}

		@Override
		public void handle(GeoJsonFeature geoJsonFeature) {
			mFeatures.add(geoJsonFeature);
		}

		@Override
		public void handle(GeoJsonFeatureCollection geoJsonFeatureCollection) {
			// Only the features are taken; the collection's own foreign members and bbox are
			// dropped.
			mFeatures.addAll(geoJsonFeatureCollection.getFeatures());
		}

		@Override
		public void handle(GeoJsonGeometry<?> geoJsonGeometry) {
			handle(geoJsonGeometry.asFeature());
		}

		@Override
		public void handle(GeometryCollection geometryCollection) {
			final List<? extends GeoJsonGeometry<?>> geometries = geometryCollection.getGeometries();
			for (GeoJsonGeometry<?> geometry : geometries) {
				handle(geometry.asFeature());
			}
		}

	}

	public static class ReverseAction extends GeoJsonActionAdapter {

		private GeoJson mReversedGeoJson;

		@Override
		public void handle(GeoJsonFeature geoJsonFeature) {
			// Recursion through the static reverse; the cast assumes reversing a geometry yields a
			// geometry.
			final GeoJsonGeometry<?> reversedGeometry = (GeoJsonGeometry<?>) reverse(geoJsonFeature.getGeometry());
			mReversedGeoJson = geoJsonFeature.newBuilder()
				.geometry(reversedGeometry)
				.build();
		}

		@Override
		public void handle(GeoJsonFeatureCollection geoJsonFeatureCollection) {
			final List<GeoJsonFeature> features = geoJsonFeatureCollection.getFeatures();
			final List<GeoJsonFeature> reversedFeatures = new ArrayList<>(features.size());

			for (GeoJsonFeature feature : features) {
				// Inserting at index 0 reverses the member order as well as each member's own
				// direction, so the whole sequence runs backwards.
				reversedFeatures.add(0, (GeoJsonFeature) reverse(feature));
			}

			mReversedGeoJson = geoJsonFeatureCollection.newBuilder()
				.features(reversedFeatures)
				.build();
		}

		@Override
		public void handle(GeometryCollection geometryCollection) {
			final List<? extends GeoJsonGeometry<?>> geometries = geometryCollection.getGeometries();
			final List<GeoJsonGeometry<?>> reversedGeometries = new ArrayList<>(geometries.size());

			for (GeoJsonGeometry<?> geometry : geometries) {
				// Inserting at index 0 reverses geometry order, like for feature collections.
				reversedGeometries.add(0, (GeoJsonGeometry<?>) reverse(geometry));
			}

			mReversedGeoJson = geometryCollection.newBuilder()
				.geometries(reversedGeometries)
				.build();
		}

		@Override
		public void handle(Point point) {
			// Points and polygons have no direction; they are copied through the builder
			// unchanged.
			mReversedGeoJson = point.newBuilder().build();
		}

		@Override
		public void handle(LineString lineString) {
			// Copied before reversing so the source list is not modified.
			final ArrayList<ApiLocation> reversedCoordinates = new ArrayList<>(lineString.getCoordinates());
			Collections.reverse(reversedCoordinates);

			mReversedGeoJson = lineString.newBuilder()
				.coordinates(reversedCoordinates)
				.build();
		}

		@Override
		public void handle(Polygon polygon) {
			mReversedGeoJson = polygon.newBuilder().build();
		}

		@Override
		public void handle(MultiPoint multiPoint) {
			final ArrayList<ApiLocation> reversedCoordinates = new ArrayList<>(multiPoint.getCoordinates());
			Collections.reverse(reversedCoordinates);

			mReversedGeoJson = multiPoint.newBuilder()
				.coordinates(reversedCoordinates)
				.build();
		}

		@Override
		public void handle(MultiLineString multiLineString) {
			final List<List<ApiLocation>> coordinates = multiLineString.getCoordinates();

			final List<List<ApiLocation>> reversedCoordinates = new ArrayList<>(coordinates.size());
			for (List<ApiLocation> c : coordinates) {
				final List<ApiLocation> reversed = new ArrayList<>(c);
				Collections.reverse(reversed);

				// Both each line and the order of lines are reversed, so the joined path runs
				// backwards end to end.
				reversedCoordinates.add(0, reversed);
			}

			mReversedGeoJson = multiLineString.newBuilder()
				.coordinates(reversedCoordinates)
				.build();
		}

		@Override
		public void handle(MultiPolygon multiPolygon) {
			// Polygons have no direction; this only rebuilds a copy.
			mReversedGeoJson = multiPolygon.newBuilder().build();
		}

	}

	// -----

	/**
	 * Adapter class for {@link GeoJsonAction} with empty methods.
	 */
	public static class GeoJsonActionAdapter implements GeoJsonAction {

		@Override
		public void handle(GeoJsonFeatureCollection geoJsonFeatureCollection) {
		}

		@Override
		public void handle(GeoJsonFeature geoJsonFeature) {
		}

		/**
		 * Catch-all for geometries; each concrete geometry handler below forwards here, so
		 * subclasses may override just this one.
		 */
		public void handle(GeoJsonGeometry<?> geoGeoJsonGeometry) {
		}

		@Override
		public void handle(GeometryCollection geometryCollection) {
		}

		@Override
		public void handle(Point point) {
			handle((GeoJsonGeometry<?>) point);
		}

		@Override
		public void handle(LineString lineString) {
			handle((GeoJsonGeometry<?>) lineString);
		}

		@Override
		public void handle(Polygon polygon) {
			handle((GeoJsonGeometry<?>) polygon);
		}

		@Override
		public void handle(MultiPoint multiPoint) {
			handle((GeoJsonGeometry<?>) multiPoint);
		}

		@Override
		public void handle(MultiLineString multiLineString) {
			handle((GeoJsonGeometry<?>) multiLineString);
		}

		@Override
		public void handle(MultiPolygon multiPolygon) {
			handle((GeoJsonGeometry<?>) multiPolygon);
		}

	}

}
