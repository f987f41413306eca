/*
 * Lets a MyMapRepositoryQuery travel through a Parcel. Writing and reading rely on the base class
 * routines, which carry only the fields common to every repository query.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery;

class MyMapRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<MyMapRepositoryQuery> {

	/**
	 * Android uses this CREATOR to recreate wrappers from parcel data, through the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<MyMapRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<MyMapRepositoryQueryWrapper>() {
		@Override
		public MyMapRepositoryQueryWrapper createFromParcel(Parcel source) {
			return new MyMapRepositoryQueryWrapper(source);
		}

		@Override
		public MyMapRepositoryQueryWrapper[] newArray(int size) {
			return new MyMapRepositoryQueryWrapper[size];
		}
	};

	MyMapRepositoryQueryWrapper(MyMapRepositoryQuery value) {
		super(value);
	}

	private MyMapRepositoryQueryWrapper(Parcel parcel) {
		super(parcel);
	}

	@Override
	protected void writeParcel(MyMapRepositoryQuery value, Parcel destination, int flags) {
		writeBaseData(value, destination, flags);
	}

	@Override
	protected MyMapRepositoryQuery readParcel(Parcel source) {
		// A fresh builder keeps the MyMapRepositoryQuery type, and the base fields are read back
		// in their written order.
		MyMapRepositoryQuery.Builder builder = MyMapRepositoryQuery.builder();

		fillWithBaseData(source, builder);

		return builder.build();
	}

}
