/*
 * Wraps a PurchasesRepositoryQuery so it can be written to and read from a Parcel. Both directions
 * delegate to the base class, which moves the common repository query fields in a fixed order.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.PurchasesRepositoryQuery;

class PurchasesRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<PurchasesRepositoryQuery> {

	/**
	 * Android restores purchase query wrappers through this CREATOR; createFromParcel uses the
	 * private Parcel constructor.
	 */
	public static final Parcelable.Creator<PurchasesRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<PurchasesRepositoryQueryWrapper>() {
		@Override
		public PurchasesRepositoryQueryWrapper createFromParcel(Parcel source) {
			return new PurchasesRepositoryQueryWrapper(source);
		}

		@Override
		public PurchasesRepositoryQueryWrapper[] newArray(int size) {
			return new PurchasesRepositoryQueryWrapper[size];
		}
	};

	PurchasesRepositoryQueryWrapper(PurchasesRepositoryQuery value) {
		super(value);
	}

	private PurchasesRepositoryQueryWrapper(Parcel parcel) {
		super(parcel);
	}

	@Override
	protected void writeParcel(PurchasesRepositoryQuery value, Parcel destination, int flags) {
		writeBaseData(value, destination, flags);
	}

	@Override
	protected PurchasesRepositoryQuery readParcel(Parcel source) {
		// The purchases builder receives the base fields exactly as they were written, so the
		// rebuilt query keeps its concrete type.
		PurchasesRepositoryQuery.Builder builder = PurchasesRepositoryQuery.builder();

		fillWithBaseData(source, builder);

		return builder.build();
	}

}
