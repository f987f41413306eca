/*
 * Models a GeoJSON line as an ordered coordinate list, built through a Builder whose no-arg form
 * presets the LINE_STRING type that isValid checks. apply hands the instance to a GeoJsonAction's
 * LineString overload, which is how GeoJsonUtils reverses its coordinate order through newBuilder.
 * joinedCoordinates exposes the list to the length and altitude helpers.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The GeoJSON {@code LineString} object.
 */
@JsonDeserialize(builder = LineString.Builder.class)
public class LineString extends GeoJsonGeometry<List<ApiLocation>> {

	// ----- Helpers -----

	@Override
	@JsonIgnore
	public void apply(GeoJsonAction action) {
		action.handle(this);
	}

	@Override
	@JsonIgnore
	public boolean isValid() {
		// The base checks and the type must both pass; the no-arg Builder supplies LINE_STRING,
		// and the copying Builder carries over the source's type.
		return super.isValid() && getType() == Type.LINE_STRING;
	}

	@Override
	@JsonIgnore
	public List<ApiLocation> joinedCoordinates() {
		// The coordinates are already one flat list, so they are returned as is without building a
		// new list.
		return getCoordinates();
	}

	// ----- Constructor -----

	private LineString(Builder builder) {
		super(builder.mType, builder.mBbox, CollectionUtils.safeCopy(builder.mCoordinates), builder.mAdditionalFields);
	}

	public LineString.Builder newBuilder() {
		return new Builder(this);
	}

	/**
	 * Returns a new empty {@link LineString.Builder} object.
	 */
	public static LineString.Builder builder() {
		return new Builder();
	}

	// ----- Builder class -----

	public static class Builder extends GeoJsonGeometryBaseBuilder<List<ApiLocation>, Builder, LineString> {
		public Builder() {
			type(Type.LINE_STRING);
		}

		public Builder(LineString lineString) {
			super(lineString.getType(), CollectionUtils.safeCopy(lineString.getCoordinates()), lineString.getAdditionalFields());
		}

		@Override
		public LineString build() {
			return new LineString(this);
		}

		@Override
		protected LineString.Builder self() {
			return this;
		}
	}

}
