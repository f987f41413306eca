package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Object that contains information about an audio file.
 */
@JsonDeserialize(builder = AudioInfo.Builder.class)
public class AudioInfo implements Validatable {

  private final String mAudioFile;

  /**
   * @return The audio file.
   */
  public String getAudioFile() {
    return mAudioFile;
  }

  /**
   * Valid only when an audio file is present.
   */
  @Override
  public boolean isValid() {
    return mAudioFile != null;
  }

  private AudioInfo(Builder builder) {
    mAudioFile = builder.mAudioFile;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * A builder for {@link AudioInfo}
   */
  public static final class Builder {
    /**
     * Null until audioFile() is called, which leaves the built instance invalid.
     */
    private String mAudioFile;

    public Builder() {}

    public Builder(AudioInfo audioInfo) {
      mAudioFile = audioInfo.mAudioFile;
    }

    /**
     * @param audioFile The audio file.
     * @return The builder.
     */
    @JsonProperty("audioFile")
    public Builder audioFile(String audioFile) {
      mAudioFile = audioFile;
      return this;
    }

    public AudioInfo build() {
      return new AudioInfo(this);
    }
  }
}
