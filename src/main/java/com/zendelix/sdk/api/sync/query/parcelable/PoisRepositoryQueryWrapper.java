/*
 * Parcels a PoisRepositoryQuery by handing both directions to the base class. Only the shared
 * repository query fields are stored, in the order that writeBaseData sets.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery;

class PoisRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<PoisRepositoryQuery> {

	/**
	 * Android rebuilds wrappers for this query type through createFromParcel, which calls the
	 * private Parcel constructor.
	 */
	public static final Parcelable.Creator<PoisRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<PoisRepositoryQueryWrapper>() {
		@Override
		public PoisRepositoryQueryWrapper createFromParcel(Parcel source) {
			return new PoisRepositoryQueryWrapper(source);
		}

		@Override
		public PoisRepositoryQueryWrapper[] newArray(int size) {
			return new PoisRepositoryQueryWrapper[size];
		}
	};

	PoisRepositoryQueryWrapper(PoisRepositoryQuery value) {
		super(value);
	}

	private PoisRepositoryQueryWrapper(Parcel parcel) {
		super(parcel);
	}

	@Override
	protected void writeParcel(PoisRepositoryQuery value, Parcel destination, int flags) {
		writeBaseData(value, destination, flags);
	}

	@Override
	protected PoisRepositoryQuery readParcel(Parcel source) {
		// The base fields are read into a new PoisRepositoryQuery builder in their written order,
		// and the query is built from it.
		PoisRepositoryQuery.Builder builder = PoisRepositoryQuery.builder();

		fillWithBaseData(source, builder);

		return builder.build();
	}

}
