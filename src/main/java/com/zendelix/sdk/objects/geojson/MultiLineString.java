/*
 * Holds several lines as a list of coordinate lists, built through a Builder whose no-arg form
 * presets MULTI_LINE_STRING for the isValid check. apply routes to the action's MultiLineString
 * overload, where GeoJsonUtils reverses each line and also the order of the lines, then rebuilds
 * through newBuilder. joinedCoordinates flattens the lines for the length and altitude helpers.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The GeoJSON {@code MultiLineString} object.
 */
@JsonDeserialize(builder = MultiLineString.Builder.class)
public class MultiLineString extends GeoJsonGeometry<List<List<ApiLocation>>> {

	// ----- Helpers -----

	@Override
	@JsonIgnore
	public void apply(GeoJsonAction action) {
		action.handle(this);
	}

	@Override
	@JsonIgnore
	public boolean isValid() {
		return super.isValid() && getType() == Type.MULTI_LINE_STRING;
	}

	@Override
	@JsonIgnore
	public List<ApiLocation> joinedCoordinates() {
		// Lines are appended in order into one fresh list, so [[A,B],[C]] yields [A,B,C]; the
		// boundaries between lines are not kept.
		List<ApiLocation> coords = new ArrayList<>();
		for (List<ApiLocation> coordinates : getCoordinates()) {
			coords.addAll(coordinates);
		}
		return coords;
	}

	// ----- Constructor -----

	private MultiLineString(Builder builder) {
		// Coordinates pass through safeCopy before reaching the base class, together with the
		// builder's type, bbox and extra fields.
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

	public static class Builder extends GeoJsonGeometryBaseBuilder<List<List<ApiLocation>>, Builder, MultiLineString> {
		public Builder() {
			type(Type.MULTI_LINE_STRING);
		}

		public Builder(MultiLineString multiLineString) {
			super(multiLineString.getType(), CollectionUtils.safeCopy(multiLineString.getCoordinates()), multiLineString.getAdditionalFields());
		}

		@Override
		public MultiLineString build() {
			return new MultiLineString(this);
		}

		@Override
		protected Builder self() {
			return this;
		}
	}

}
