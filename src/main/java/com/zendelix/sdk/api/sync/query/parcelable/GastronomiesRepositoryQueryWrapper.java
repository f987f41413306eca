/*
 * Makes a GastronomiesRepositoryQuery parcelable through the shared base routines. The parcel
 * carries only the common repository query fields, written by writeBaseData and read back by
 * fillWithBaseData in the same sequence.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.GastronomiesRepositoryQuery;

class GastronomiesRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<GastronomiesRepositoryQuery> {

	/**
	 * Android uses this CREATOR when reading gastronomy query wrappers back; createFromParcel
	 * calls the private Parcel constructor.
	 */
	public static final Parcelable.Creator<GastronomiesRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<GastronomiesRepositoryQueryWrapper>() {
		@Override
		public GastronomiesRepositoryQueryWrapper createFromParcel(Parcel source) {
			return new GastronomiesRepositoryQueryWrapper(source);
		}

		@Override
		public GastronomiesRepositoryQueryWrapper[] newArray(int size) {
			return new GastronomiesRepositoryQueryWrapper[size];
		}
	};

	GastronomiesRepositoryQueryWrapper(GastronomiesRepositoryQuery value) {
		super(value);
	}

	private GastronomiesRepositoryQueryWrapper(Parcel parcel) {
		super(parcel);
	}

	@Override
	protected void writeParcel(GastronomiesRepositoryQuery value, Parcel destination, int flags) {
		writeBaseData(value, destination, flags);
	}

	@Override
	protected GastronomiesRepositoryQuery readParcel(Parcel source) {
		// The concrete builder keeps the query type intact after the round trip; the base fields
		// are consumed in the same order they were written.
		GastronomiesRepositoryQuery.Builder builder = GastronomiesRepositoryQuery.builder();

		fillWithBaseData(source, builder);

		return builder.build();
	}

}
