/*
 * Parcels a bounding box as two nested location wrappers, south-west corner then north-east
 * corner, and rebuilds it with the BoundingBox builder.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class BoundingBoxWrapper extends BaseParcelableWrapper<BoundingBox> {

	public BoundingBoxWrapper(BoundingBox boundingBox) {
		super(boundingBox);
	}

	private BoundingBoxWrapper(@NonNull Parcel in) {
		super(in);
	}

	@Override
	protected void writeParcel(BoundingBox value, @NonNull Parcel out, int flags) {
		// Each corner is wrapped on its own, so a null corner survives through the wrapper's flag;
		// south-west must come before north-east to match readParcel.
		out.writeParcelable(new ApiLocationWrapper(value.getSouthWest()), flags);
		out.writeParcelable(new ApiLocationWrapper(value.getNorthEast()), flags);
	}

	@NonNull
	@Override
	protected BoundingBox readParcel(@NonNull Parcel in) {
		// readParcelable uses this class loader to resolve the ApiLocationWrapper class name
		// stored by writeParcelable.
		ApiLocationWrapper southWestWrapper = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
		ApiLocationWrapper northEastWrapper = in.readParcelable(ApiLocationWrapper.class.getClassLoader());

		return BoundingBox.builder()
			.southWest(southWestWrapper.value())
			.northEast(northEastWrapper.value())
			.build();
	}

	/**
	 * Returns 0, as the base class does, because no file descriptors are written.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The CREATOR routes to the private Parcel constructor, which runs the base class's null-flag
	 * check first.
	 */
	public static final Parcelable.Creator<BoundingBoxWrapper> CREATOR = new Parcelable.Creator<BoundingBoxWrapper>() {
		@NonNull
		@Override
		public BoundingBoxWrapper createFromParcel(@NonNull Parcel in) {
			return new BoundingBoxWrapper(in);
		}

		@NonNull
		@Override
		public BoundingBoxWrapper[] newArray(int size) {
			return new BoundingBoxWrapper[size];
		}
	};

}
