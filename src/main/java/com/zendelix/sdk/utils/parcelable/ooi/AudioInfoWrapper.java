/*
 * Parcels audio info as a single string, the audio file, and rebuilds it through the AudioInfo
 * builder. A null AudioInfo is covered by the base class's flag.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.objects.ooi.AudioInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class AudioInfoWrapper extends BaseParcelableWrapper<AudioInfo> {

	AudioInfoWrapper(AudioInfo audioInfo) {
		super(audioInfo);
	}

	private AudioInfoWrapper(@NonNull Parcel in) {
		super(in);

	}

	@Override
	protected void writeParcel(AudioInfo value, @NonNull Parcel out, int flags) {
		// Only the audio file is written, so any other state an AudioInfo may hold is lost in a
		// round trip.
		out.writeString(value.getAudioFile());
	}

	@NonNull
	@Override
	protected AudioInfo readParcel(@NonNull Parcel in) {

		String file = in.readString();

		return AudioInfo.builder()
			.audioFile(file)
			.build();
	}

	/**
	 * The CREATOR routes to the private Parcel constructor.
	 */
	public static final Parcelable.Creator<AudioInfoWrapper> CREATOR = new Parcelable.Creator<AudioInfoWrapper>() {
		@NonNull
		@Override
		public AudioInfoWrapper createFromParcel(@NonNull Parcel in) {
			return new AudioInfoWrapper(in);
		}

		@NonNull
		@Override
		public AudioInfoWrapper[] newArray(int size) {
			return new AudioInfoWrapper[size];
		}
	};

}
