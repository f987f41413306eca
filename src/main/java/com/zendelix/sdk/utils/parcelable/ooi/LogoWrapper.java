/*
 * Parcels a Logo as three strings, id, localId and title, in that order, and rebuilds it through
 * the Logo builder. readParcel must read the strings in exactly the order writeParcel writes them.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Logo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class LogoWrapper extends BaseParcelableWrapper<Logo>
{
	public static final Parcelable.Creator<LogoWrapper> CREATOR = new Creator<LogoWrapper>()
	{
		@Override
		public LogoWrapper createFromParcel(Parcel source)
		{
			return new LogoWrapper(source);
		}

		@Override
		public LogoWrapper[] newArray(int size)
		{
			return new LogoWrapper[size];
		}
	};

	LogoWrapper(Logo value)
	{
		super(value);
	}

	private LogoWrapper(Parcel source)
	{
		super(source);
	}

	@Override
	protected void writeParcel(Logo value, Parcel dest, int flags)
	{
		// Both ids come from the generic key lookup; the same keys are used when the builder
		// restores them.
		final String id = (String) value.get("id");
		final String localId = value.<String>get("localId");

		dest.writeString(id);
		dest.writeString(localId);
		dest.writeString(value.getTitle());
	}

	@Override
	protected Logo readParcel(Parcel source)
	{
		String id = source.readString();
		String localId = source.readString();
		String title = source.readString();

		// localId has no typed builder method, so it is restored with the generic set under the
		// key it was read from.
		return Logo.builder()
						.id(id)
						.set("localId", localId)
						.title(title)
						.build();
	}
}
