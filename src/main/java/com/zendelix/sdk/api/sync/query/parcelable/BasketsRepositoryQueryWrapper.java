/*
 * Lets a BasketsRepositoryQuery travel through a Parcel. It writes and reads only the fields
 * shared by all repository queries, using the base class routines in the same order.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery;

class BasketsRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<BasketsRepositoryQuery> {

	/**
	 * Android rebuilds parcelled wrappers through this CREATOR; createFromParcel goes through the
	 * private Parcel constructor.
	 */
	public static final Parcelable.Creator<BasketsRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<BasketsRepositoryQueryWrapper>() {
		@Override
		public BasketsRepositoryQueryWrapper createFromParcel(Parcel source) {
			return new BasketsRepositoryQueryWrapper(source);
		}

		@Override
		public BasketsRepositoryQueryWrapper[] newArray(int size) {
			return new BasketsRepositoryQueryWrapper[size];
		}
	};

	BasketsRepositoryQueryWrapper(BasketsRepositoryQuery value) {
		super(value);
	}

	private BasketsRepositoryQueryWrapper(Parcel parcel) {
		super(parcel);
	}

	@Override
	protected void writeParcel(BasketsRepositoryQuery value, Parcel destination, int flags) {
		writeBaseData(value, destination, flags);
	}

	@Override
	protected BasketsRepositoryQuery readParcel(Parcel source) {
		// A fresh builder gives the result its concrete basket query type, and fillWithBaseData
		// then consumes exactly what writeBaseData wrote.
		BasketsRepositoryQuery.Builder builder = BasketsRepositoryQuery.builder();

		fillWithBaseData(source, builder);

		return builder.build();
	}

}
