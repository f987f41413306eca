/*
 * Wraps a value so it can travel through an Android Parcel: writeToParcel writes a one-byte null
 * flag and hands a non-null value to the subclass's writeParcel, while the Parcel constructor
 * reads the flag back and calls readParcel only when a value follows.
 */
package com.zendelix.sdk.utils.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The abstract base implementation for wrappers that make a class parcelable.
 */
public abstract class BaseParcelableWrapper<T> implements Parcelable {

	private final T mValue;

	protected BaseParcelableWrapper(T value) {
		mValue = value;
	}

	protected BaseParcelableWrapper(Parcel in) {
		boolean isNull = (in.readByte() == 0x00);
		// readParcel runs inside this super constructor, before any subclass field initialisers,
		// so implementations must rely only on the parcel.
		mValue = (isNull) ? null : readParcel(in);
	}

	public T value() {
		return mValue;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (mValue == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			writeParcel(mValue, dest, flags);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	protected abstract void writeParcel(T value, Parcel out, int flags);

	protected abstract T readParcel(Parcel in);

}
