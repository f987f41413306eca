/*
 * Carries a FacilitiesRepositoryQuery across a Parcel. Writing and reading both delegate to the
 * base class, so the parcel contains only the shared repository query fields, in a fixed order.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery;

class FacilitiesRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<FacilitiesRepositoryQuery> {

	/**
	 * Android restores facility query wrappers through this CREATOR; createFromParcel calls the
	 * private Parcel constructor.
	 */
	public static final Parcelable.Creator<FacilitiesRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<FacilitiesRepositoryQueryWrapper>() {
		@Override
		public FacilitiesRepositoryQueryWrapper createFromParcel(Parcel source) {
			return new FacilitiesRepositoryQueryWrapper(source);
		}

		@Override
		public FacilitiesRepositoryQueryWrapper[] newArray(int size) {
			return new FacilitiesRepositoryQueryWrapper[size];
		}
	};

	FacilitiesRepositoryQueryWrapper(FacilitiesRepositoryQuery value) {
		super(value);
	}

	private FacilitiesRepositoryQueryWrapper(Parcel parcel) {
		super(parcel);
	}

	@Override
	protected void writeParcel(FacilitiesRepositoryQuery value, Parcel destination, int flags) {
		writeBaseData(value, destination, flags);
	}

	@Override
	protected FacilitiesRepositoryQuery readParcel(Parcel source) {
		// A fresh facilities builder is filled with the base fields in their written order, and
		// the query is built from it.
		FacilitiesRepositoryQuery.Builder builder = FacilitiesRepositoryQuery.builder();

		fillWithBaseData(source, builder);

		return builder.build();
	}

}
