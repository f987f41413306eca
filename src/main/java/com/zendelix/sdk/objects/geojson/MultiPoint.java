/*
 * Holds a list of separate positions, each in the form noted above the class, built through a
 * Builder whose no-arg form presets MULTI_POINT for the isValid check. apply routes to the
 * action's MultiPoint overload, where GeoJsonUtils reverses the order of the positions and
 * rebuilds through newBuilder. joinedCoordinates hands the list to the length and altitude
 * helpers.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The GeoJSON {@code MultiPoint} object.
 */
@JsonDeserialize(builder = MultiPoint.Builder.class)
// [[lng,lat,alt(optional)],...]
public class MultiPoint extends GeoJsonGeometry<List<ApiLocation>> {

	// ----- Helpers -----

	@Override
	@JsonIgnore
	public void apply(GeoJsonAction action) {
		action.handle(this);
	}

	@Override
	@JsonIgnore
	public boolean isValid() {
		return super.isValid() && getType() == Type.MULTI_POINT;
	}

	@Override
	@JsonIgnore
	public List<ApiLocation> joinedCoordinates() {
		// Same shape as a LineString, so the stored list is already flat and is returned directly.
		return getCoordinates();
	}

	// ----- Constructor -----

	private MultiPoint(MultiPoint.Builder builder) {
		super(builder.mType, builder.mBbox, CollectionUtils.safeCopy(builder.mCoordinates), builder.mAdditionalFields);
	}

	public MultiPoint.Builder newBuilder() {
		return new MultiPoint.Builder(this);
	}

	/**
	 * Returns a new empty {@link Builder} object.
	 */
	public static MultiPoint.Builder builder() {
		return new MultiPoint.Builder();
	}

	// ----- Builder class -----

	public static class Builder extends GeoJsonGeometryBaseBuilder<List<ApiLocation>, MultiPoint.Builder, MultiPoint> {
		public Builder() {
			// Sets the type that the constructor later passes to the base class, so isValid
			// accepts objects built from this builder.
			type(Type.MULTI_POINT);
		}

		public Builder(MultiPoint multiPoint) {
			super(multiPoint.getType(), CollectionUtils.safeCopy(multiPoint.getCoordinates()), multiPoint.getAdditionalFields());
		}

		@Override
		public MultiPoint build() {
			return new MultiPoint(this);
		}

		@Override
		protected MultiPoint.Builder self() {
			return this;
		}
	}

}
