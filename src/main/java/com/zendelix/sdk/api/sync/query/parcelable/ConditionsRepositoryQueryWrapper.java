/*
 * Parcels a ConditionsRepositoryQuery by delegating to writeBaseData and fillWithBaseData. Only
 * the fields common to all repository queries cross the Parcel, in the order the base class
 * defines.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery;

class ConditionsRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<ConditionsRepositoryQuery> {

	/**
	 * Android calls this CREATOR to recreate wrappers from parcel data; createFromParcel uses the
	 * private Parcel constructor.
	 */
	public static final Parcelable.Creator<ConditionsRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<ConditionsRepositoryQueryWrapper>() {
		@Override
		public ConditionsRepositoryQueryWrapper createFromParcel(Parcel source) {
			return new ConditionsRepositoryQueryWrapper(source);
		}

		@Override
		public ConditionsRepositoryQueryWrapper[] newArray(int size) {
			return new ConditionsRepositoryQueryWrapper[size];
		}
	};

	ConditionsRepositoryQueryWrapper(ConditionsRepositoryQuery value) {
		super(value);
	}

	private ConditionsRepositoryQueryWrapper(Parcel parcel) {
		super(parcel);
	}

	@Override
	protected void writeParcel(ConditionsRepositoryQuery value, Parcel destination, int flags) {
		writeBaseData(value, destination, flags);
	}

	@Override
	protected ConditionsRepositoryQuery readParcel(Parcel source) {
		// Starting from the conditions builder keeps the concrete type; fillWithBaseData must read
		// exactly what writeBaseData wrote for this to line up.
		ConditionsRepositoryQuery.Builder builder = ConditionsRepositoryQuery.builder();

		fillWithBaseData(source, builder);

		return builder.build();
	}

}
