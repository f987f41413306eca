/*
 * Wraps a ChallengesRepositoryQuery for Parcel transport. Both directions go through the shared
 * base routines, so the parcel holds only the common query fields, written and read in the same
 * fixed sequence.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery;

class ChallengesRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<ChallengesRepositoryQuery> {

	/**
	 * Android uses this CREATOR to turn parcel data back into a wrapper, through the private
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<ChallengesRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<ChallengesRepositoryQueryWrapper>() {
		@Override
		public ChallengesRepositoryQueryWrapper createFromParcel(Parcel source) {
			return new ChallengesRepositoryQueryWrapper(source);
		}

		@Override
		public ChallengesRepositoryQueryWrapper[] newArray(int size) {
			return new ChallengesRepositoryQueryWrapper[size];
		}
	};

	ChallengesRepositoryQueryWrapper(ChallengesRepositoryQuery value) {
		super(value);
	}

	private ChallengesRepositoryQueryWrapper(Parcel parcel) {
		super(parcel);
	}

	@Override
	protected void writeParcel(ChallengesRepositoryQuery value, Parcel destination, int flags) {
		writeBaseData(value, destination, flags);
	}

	@Override
	protected ChallengesRepositoryQuery readParcel(Parcel source) {
		// A new challenges builder receives the base fields, so the query that is built keeps its
		// concrete type after the round trip.
		ChallengesRepositoryQuery.Builder builder = ChallengesRepositoryQuery.builder();

		fillWithBaseData(source, builder);

		return builder.build();
	}

}
