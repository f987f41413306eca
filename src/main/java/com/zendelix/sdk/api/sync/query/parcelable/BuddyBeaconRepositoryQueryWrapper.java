/*
 * Makes a BuddyBeaconRepositoryQuery parcelable. Writing passes straight to writeBaseData and
 * reading passes to fillWithBaseData, so only the common repository query fields are carried
 * across the Parcel.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.BuddyBeaconRepositoryQuery;

class BuddyBeaconRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<BuddyBeaconRepositoryQuery> {

	/**
	 * Android calls createFromParcel when unparcelling; it uses the private Parcel constructor,
	 * and newArray only allocates an empty typed array.
	 */
	public static final Parcelable.Creator<BuddyBeaconRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<BuddyBeaconRepositoryQueryWrapper>() {
		@Override
		public BuddyBeaconRepositoryQueryWrapper createFromParcel(Parcel source) {
			return new BuddyBeaconRepositoryQueryWrapper(source);
		}

		@Override
		public BuddyBeaconRepositoryQueryWrapper[] newArray(int size) {
			return new BuddyBeaconRepositoryQueryWrapper[size];
		}
	};

	BuddyBeaconRepositoryQueryWrapper(BuddyBeaconRepositoryQuery value) {
		super(value);
	}

	private BuddyBeaconRepositoryQueryWrapper(Parcel parcel) {
		super(parcel);
	}

	@Override
	protected void writeParcel(BuddyBeaconRepositoryQuery value, Parcel destination, int flags) {
		writeBaseData(value, destination, flags);
	}

	@Override
	protected BuddyBeaconRepositoryQuery readParcel(Parcel source) {
		// The concrete builder is filled with the base fields in the order they were written, then
		// built into a new query.
		BuddyBeaconRepositoryQuery.Builder builder = BuddyBeaconRepositoryQuery.builder();

		fillWithBaseData(source, builder);

		return builder.build();
	}

}
