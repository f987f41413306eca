/*
 * Carries a VideoInfo through an Android Parcel as three strings: the YouTube id, the duration and
 * the external video URL. They are written and read in that order and reassembled with
 * VideoInfo.builder(); incoming parcels enter through the CREATOR and the private Parcel
 * constructor.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.VideoInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class VideoInfoWrapper extends BaseParcelableWrapper<VideoInfo> {

    public static final Parcelable.Creator<VideoInfoWrapper> CREATOR = new Parcelable.Creator<VideoInfoWrapper>() {
        @Override
        public VideoInfoWrapper createFromParcel(Parcel parcel) {
            return new VideoInfoWrapper(parcel);
        }

        @Override
        public VideoInfoWrapper[] newArray(int size) {
            return new VideoInfoWrapper[size];
        }
    };

    VideoInfoWrapper(VideoInfo videoInfo) {
        super(videoInfo);
    }

    private VideoInfoWrapper(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected void writeParcel(VideoInfo value, Parcel dest, int flags) {
        dest.writeString(value.getYoutubeId());
        // The duration is kept as a String and passed back unchanged, with no parsing on either
        // side.
        dest.writeString(value.getDuration());
        dest.writeString(value.getExternalVideoUrl());
    }

    @Override
    protected VideoInfo readParcel(Parcel source) {
        // The order must match writeParcel, since writeString stores values without keys.
        String youtubeId = source.readString();
        String duration = source.readString();
        String externalVideoUrl = source.readString();
        return VideoInfo.builder()
                .youtubeId(youtubeId)
                .duration(duration)
                .externalVideoUrl(externalVideoUrl)
                .build();
    }
}
