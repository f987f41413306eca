/*
 * Groups audio and video entries as two lists of MediaValue, built by Jackson through Builder from
 * the keys audio and video.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@JsonDeserialize(builder = Media.Builder.class)
public class Media {

  private final List<MediaValue> mAudio;

  private final List<MediaValue> mVideo;

  public List<MediaValue> getAudio() {
    return mAudio;
  }

  public List<MediaValue> getVideo() {
    return mVideo;
  }

  /**
   * Stores the builder's list references as they are, so later changes to a list passed to audio()
   * or video() show through getAudio() and getVideo(); a missing key leaves that list null.
   */
  private Media(Builder builder) {
    mAudio = builder.mAudio;
    mVideo = builder.mVideo;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public final static class Builder {

    private List<MediaValue> mAudio;

    private List<MediaValue> mVideo;

    public Builder() {
      // Default constructor
    }

    public Builder(final Media media) {
      mAudio = media.mAudio;
      mVideo = media.mVideo;
    }

    @JsonProperty("audio")
    public Builder audio(List<MediaValue> audio) {
      mAudio = audio;
      return this;
    }

    @JsonProperty("video")
    public Builder video(List<MediaValue> video) {
      mVideo = video;
      return this;
    }

    public Media build() {
      return new Media(this);
    }

  }

}
