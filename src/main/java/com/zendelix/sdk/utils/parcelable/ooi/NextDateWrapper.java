/*
 * Parcels a NextDate as two strings, text then date, and rebuilds it through the NextDate builder.
 * The date travels as the same string the object holds, with no parsing in either direction.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.NextDate;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * A {@link Parcelable} wrapper for {@link NextDate}.
 */
class NextDateWrapper extends BaseParcelableWrapper<NextDate>
{
	public static final Creator<NextDateWrapper> CREATOR = new Creator<NextDateWrapper>()
	{
		@Override
		public NextDateWrapper createFromParcel(Parcel source)
		{
			return new NextDateWrapper(source);
		}

		@Override
		public NextDateWrapper[] newArray(int size)
		{
			return new NextDateWrapper[size];
		}
	};

	NextDateWrapper(NextDate value)
	{
		super(value);
	}

	private NextDateWrapper(Parcel source)
	{
		super(source);
	}

	@Override
	protected void writeParcel(NextDate value, Parcel dest, int flags)
	{
		// Text must precede date here and in readParcel, since both are plain strings and a swap
		// would not fail but would exchange their values.
		dest.writeString(value.getText());
		dest.writeString(value.getDate());
	}

	@Override
	protected NextDate readParcel(Parcel source)
	{
		final String text = source.readString();
		final String date = source.readString();

		return NextDate.builder()
						.text(text)
						.date(date)
						.build();
	}
}
