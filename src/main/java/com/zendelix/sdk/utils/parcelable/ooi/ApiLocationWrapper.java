/*
 * Parcels a location as three raw doubles (latitude, longitude and altitude) and rebuilds it with
 * the ApiLocation builder, reading the values in the same order they were written.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class ApiLocationWrapper extends BaseParcelableWrapper<ApiLocation> {

	public ApiLocationWrapper(ApiLocation apiLocation) {
		super(apiLocation);
	}

	private ApiLocationWrapper(@NonNull Parcel in) {
		super(in);
	}

	@Override
	protected void writeParcel(ApiLocation value, @NonNull Parcel out, int flags) {
		// Primitive doubles carry no tags, so this order is the whole format; readParcel must read
		// latitude, longitude and altitude in exactly this sequence.
		out.writeDouble(value.getLatitude());
		out.writeDouble(value.getLongitude());
		out.writeDouble(value.getAltitude());
	}

	@NonNull
	@Override
	protected ApiLocation readParcel(@NonNull Parcel in) {
		double latitude = in.readDouble();
		double longitude = in.readDouble();
		double altitude = in.readDouble();
		return ApiLocation.builder()
			.latitude(latitude)
			.longitude(longitude)
			.altitude(altitude)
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
	 * The CREATOR lets readParcelable and createTypedArray rebuild location wrappers from the
	 * private Parcel constructor.
	 */
	public static final Parcelable.Creator<ApiLocationWrapper> CREATOR = new Parcelable.Creator<ApiLocationWrapper>() {
		@NonNull
		@Override
		public ApiLocationWrapper createFromParcel(@NonNull Parcel in) {
			return new ApiLocationWrapper(in);
		}

		@NonNull
		@Override
		public ApiLocationWrapper[] newArray(int size) {
			return new ApiLocationWrapper[size];
		}
	};

}
