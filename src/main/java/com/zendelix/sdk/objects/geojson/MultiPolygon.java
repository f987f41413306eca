/*
 * Holds polygons as three nested lists (polygon, ring, position), built through a Builder whose
 * no-arg form presets MULTI_POLYGON for the isValid check. apply routes to the action's
 * MultiPolygon overload; GeoJsonUtils.reverse only rebuilds it through newBuilder without
 * reordering anything. joinedCoordinates flattens every ring into one list for the length and
 * altitude helpers.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The GeoJSON {@code MultiPolygon} object.
 */
@JsonDeserialize(builder = MultiPolygon.Builder.class)
// [[ [[lng,lat,alt(optional)],...] ],  ...]
public class MultiPolygon extends GeoJsonGeometry<List<List<List<ApiLocation>>>> {

	// ----- Helpers -----

	@Override
	@JsonIgnore
	public void apply(GeoJsonAction action) {
		action.handle(this);
	}

	@Override
	@JsonIgnore
	public boolean isValid() {
		return super.isValid() && getType() == Type.MULTI_POLYGON;
	}

	@Override
	@JsonIgnore
	public List<ApiLocation> joinedCoordinates() {
		// Walks the polygons, then each polygon's rings, appending positions in order:
		// [[[A,B,C,A]],[[D,E,F,D]]] becomes A,B,C,A,D,E,F,D, so a ring's repeated start point
		// stays repeated.
		List<ApiLocation> coords = new ArrayList<>();

		for (List<List<ApiLocation>> mainList : getCoordinates()) {
			for (List<ApiLocation> childList : mainList) {
				coords.addAll(childList);
			}
		}

		return coords;
	}

	// ----- Constructor -----

	private MultiPolygon(Builder builder) {
		// Coordinates go through safeCopy before the base constructor receives them, together with
		// the builder's type, bbox and extra fields.
		super(builder.mType, builder.mBbox, CollectionUtils.safeCopy(builder.mCoordinates), builder.mAdditionalFields);
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	/**
	 * Returns a new empty {@link Builder} object.
	 */
	public static Builder builder() {
		return new Builder();
	}

	// ----- Builder class -----

	public static class Builder extends GeoJsonGeometryBaseBuilder<List<List<List<ApiLocation>>>, Builder, MultiPolygon> {
		public Builder() {
			type(Type.MULTI_POLYGON);
		}

		public Builder(MultiPolygon multiPolygon) {
			super(multiPolygon.getType(), CollectionUtils.safeCopy(multiPolygon.getCoordinates()), multiPolygon.getAdditionalFields());
		}

		@Override
		public MultiPolygon build() {
			return new MultiPolygon(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}

}
