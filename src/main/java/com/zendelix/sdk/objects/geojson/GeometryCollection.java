package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GeoJSON geometry collection object.
 */
@JsonDeserialize(builder = GeometryCollection.Builder.class)
public class GeometryCollection implements GeoJson {

	/**
	 * {@link GeometryCollection} is the GeoJSON object type.
	 */
	private final GeoJson.Type mType;

	/**
	 * The GeoJSON geometries.
	 */
	private final List<GeoJsonGeometry<?>> mGeometries;

	/**
	 * Stores the bounding box.
	 */
	private final BoundingBox mBbox;

	/**
	 * Stores additional fields.
	 */
	private final Map<String, Object> mAdditionalFields;

	// ----- Helpers -----

	@Override
	public void apply(GeoJsonAction action) {
		action.handle(this);
	}

	@Override
	@JsonIgnore
	public boolean isValid() {
		// Checks only the type and that the geometries list exists; the geometries themselves are
		// not validated.
		return mType == Type.GEOMETRY_COLLECTION && mGeometries != null;
	}

	@Override
	@JsonIgnore
	public String asJson() {
		try {
			return ObjectMappers.getSharedMapper().writeValueAsString(this);
		}
		catch (JsonProcessingException e) {
			// On serialization failure the error is printed and null returned; callers must handle
			// null.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	@JsonIgnore
	public List<ApiLocation> joinedCoordinates() {
		// Nested geometries flatten in order, so a MultiLineString member contributes all its
		// parts.
		return GeoJsonUtils.joinedCoordinates(mGeometries);
	}

	/**
	 * Returns the coordinate ({@link ApiLocation}) for the {@link GeometryCollection}
	 * object. The method will always return the first coordinate available.
	 *
	 * @see #joinedCoordinates()
	 */
	@Override
	@JsonIgnore
	public ApiLocation getPoint() {
		List<ApiLocation> coordinates = joinedCoordinates();
		// Null when no geometry has coordinates.
		return coordinates != null && coordinates.size() > 0 ? coordinates.get(0) : null;
	}

	@Override
	public Type getType() {
		// Always the constant, even if the stored type came from input with another value.
		return Type.GEOMETRY_COLLECTION;
	}

	@Override
	public BoundingBox getBbox() {
		// Without an explicit bbox one is computed from the geometries on each call, and may be
		// null.
		return mBbox == null ? GeoJsonUtils.bbox(mGeometries) : mBbox;
	}

	// ----- From Foreign Members -----

	@JsonAnyGetter
	protected Map<String, Object> getAdditionalFields() {
		// A fresh empty map is returned when none is stored, so writes to it are not kept.
		return mAdditionalFields == null ? new HashMap<>() : mAdditionalFields;
	}

	/**
	 * Returns the value for the specified foreign member field.
	 */
	public Object get(String key) {
		return getAdditionalFields().get(key);
	}

	// ----- Instance methods -----

	/**
	 * Returns a {@link List} of {@link GeoJsonGeometry} objects.
	 */
	public List<GeoJsonGeometry<?>> getGeometries() {
		return mGeometries;
	}

	// ----- Constructor -----

	private GeometryCollection(Builder builder) {
		mType = builder.mType;
		// The builder's list is copied so later builder changes do not reach this instance.
		mGeometries = CollectionUtils.safeCopy(builder.mGeometries);
		mBbox = builder.mBbox;
		// An empty map is stored as null, so getAdditionalFields creates an empty one on read.
		mAdditionalFields = builder.mAdditionalFields == null || builder.mAdditionalFields.isEmpty() ? null : new HashMap<>(builder.mAdditionalFields);
	}

	/**
	 * Returns a new {@link GeometryCollection.Builder} object that configured with the
	 * values from this instance.
	 *
	 * @return the builder object
	 */
	public GeometryCollection.Builder newBuilder() {
		return new Builder(this);
	}

	/**
	 * Returns a new empty {@link GeometryCollection.Builder} object.
	 *
	 * @return the builder object
	 */
	public static GeometryCollection.Builder builder() {
		return new Builder();
	}

	// ----- Builder class -----

	public static class Builder {

		private Type mType;
		private List<GeoJsonGeometry<?>> mGeometries;
		private BoundingBox mBbox;
		protected Map<String, Object> mAdditionalFields;

		public Builder() {
			type(Type.GEOMETRY_COLLECTION);
		}

		public Builder(GeometryCollection geometryCollection) {
			mType = geometryCollection.mType;
			// Copy so edits through the builder leave this instance's list untouched.
			mGeometries = CollectionUtils.safeCopy(geometryCollection.mGeometries);
			mBbox = geometryCollection.mBbox;
			mAdditionalFields = geometryCollection.mAdditionalFields == null || geometryCollection.mAdditionalFields.isEmpty() ? null : new HashMap<>(geometryCollection.mAdditionalFields);
		}

		@JsonProperty("type")
		protected Builder type(Type mType) {
			this.mType = mType;
			return this;
		}

		@JsonProperty("bbox")
		public Builder bbox(BoundingBox mBbox) {
			this.mBbox = mBbox;
			return this;
		}

		@JsonProperty("geometries")
		public Builder geometries(List<GeoJsonGeometry<?>> mGeometries) {
			this.mGeometries = mGeometries;
			return this;
		}

		/**
		 * Sets a foreign member field. If the value is {@code null} the field will be
		 * removed from the internal map.
		 */
		@JsonAnySetter
		public Builder set(String key, Object value) {
			if (mAdditionalFields == null) {
				mAdditionalFields = new HashMap<>();
			}

			// A null value removes the key instead of storing null.
			if (value == null) {
				mAdditionalFields.remove(key);
			}
			else {
				mAdditionalFields.put(key, value);
			}

			return this;
		}

		public GeometryCollection build() {
			return new GeometryCollection(this);
		}
	}

}
