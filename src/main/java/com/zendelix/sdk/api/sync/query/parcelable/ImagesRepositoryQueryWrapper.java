/*
 * Moves an ImagesRepositoryQuery through a Parcel. Both directions delegate to the base class, so
 * only the shared repository query fields are written and restored, in a fixed order.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery;

class ImagesRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<ImagesRepositoryQuery> {

	/**
	 * Android calls createFromParcel to rebuild image query wrappers, going through the private
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<ImagesRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<ImagesRepositoryQueryWrapper>() {
		@Override
		public ImagesRepositoryQueryWrapper createFromParcel(Parcel source) {
			return new ImagesRepositoryQueryWrapper(source);
		}

		@Override
		public ImagesRepositoryQueryWrapper[] newArray(int size) {
			return new ImagesRepositoryQueryWrapper[size];
		}
	};

	ImagesRepositoryQueryWrapper(ImagesRepositoryQuery value) {
		super(value);
	}

	private ImagesRepositoryQueryWrapper(Parcel parcel) {
		super(parcel);
	}

	@Override
	protected void writeParcel(ImagesRepositoryQuery value, Parcel destination, int flags) {
		writeBaseData(value, destination, flags);
	}

	@Override
	protected ImagesRepositoryQuery readParcel(Parcel source) {
		// An images builder is filled with the base fields exactly as writeBaseData laid them out,
		// then built.
		ImagesRepositoryQuery.Builder builder = ImagesRepositoryQuery.builder();

		fillWithBaseData(source, builder);

		return builder.build();
	}

}
