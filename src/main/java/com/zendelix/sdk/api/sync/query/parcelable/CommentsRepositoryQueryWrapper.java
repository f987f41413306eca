/*
 * Lets a CommentsRepositoryQuery be written to and restored from a Parcel. The work is done
 * entirely by the base class methods, which move the shared repository query fields in a fixed
 * order.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery;

class CommentsRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<CommentsRepositoryQuery> {

	/**
	 * Android rebuilds parcelled comment query wrappers through createFromParcel, which calls the
	 * private Parcel constructor.
	 */
	public static final Parcelable.Creator<CommentsRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<CommentsRepositoryQueryWrapper>() {
		@Override
		public CommentsRepositoryQueryWrapper createFromParcel(Parcel source) {
			return new CommentsRepositoryQueryWrapper(source);
		}

		@Override
		public CommentsRepositoryQueryWrapper[] newArray(int size) {
			return new CommentsRepositoryQueryWrapper[size];
		}
	};

	CommentsRepositoryQueryWrapper(CommentsRepositoryQuery value) {
		super(value);
	}

	private CommentsRepositoryQueryWrapper(Parcel parcel) {
		super(parcel);
	}

	@Override
	protected void writeParcel(CommentsRepositoryQuery value, Parcel destination, int flags) {
		writeBaseData(value, destination, flags);
	}

	@Override
	protected CommentsRepositoryQuery readParcel(Parcel source) {
		// The base fields are read into a fresh comments builder, in the same order writeBaseData
		// wrote them, before building the query.
		CommentsRepositoryQuery.Builder builder = CommentsRepositoryQuery.builder();

		fillWithBaseData(source, builder);

		return builder.build();
	}

}
