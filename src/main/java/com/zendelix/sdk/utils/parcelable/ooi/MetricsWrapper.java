/*
 * Parcels a Metrics value: duration and elevation go through their own wrappers and are followed
 * by the length as an int. readParcel reads the three fields in the same order before building the
 * Metrics object.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class MetricsWrapper extends BaseParcelableWrapper<Metrics>
{
	public static final Parcelable.Creator<MetricsWrapper> CREATOR = new Creator<MetricsWrapper>()
	{
		@Override
		public MetricsWrapper createFromParcel(Parcel source)
		{
			return new MetricsWrapper(source);
		}

		@Override
		public MetricsWrapper[] newArray(int size)
		{
			return new MetricsWrapper[size];
		}
	};

	MetricsWrapper(Metrics value)
	{
		super(value);
	}

	private MetricsWrapper(Parcel source)
	{
		super(source);
	}

	@Override
	protected void writeParcel(Metrics value, Parcel dest, int flags)
	{
		dest.writeParcelable(new DurationWrapper(value.getDuration()), flags);
		dest.writeParcelable(new ElevationWrapper(value.getElevation()), flags);
		// Length is written last as a plain int; moving it would misalign the two nested wrapper
		// reads before it.
		dest.writeInt(value.getLength());
	}

	@Override
	protected Metrics readParcel(Parcel source)
	{
		final DurationWrapper duration = source.readParcelable(DurationWrapper.class.getClassLoader());
		final ElevationWrapper elevation = source.readParcelable(ElevationWrapper.class.getClassLoader());
		// Read after both wrappers, matching the write order.
		final int length = source.readInt();

		return Metrics.builder()
						.duration(duration.value())
						.elevation(elevation.value())
						.length(length)
						.build();
	}
}
