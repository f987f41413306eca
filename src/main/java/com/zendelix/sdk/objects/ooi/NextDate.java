/*
 * Pairs a display text with a date string as an immutable value built by Jackson through the
 * Builder. isValid() lets callers reject entries that lack either part.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = NextDate.Builder.class)
public class NextDate implements Validatable {

  private final String mText;
  private final String mDate;

  public String getText() {
    return mText;
  }

  public String getDate() {
    return mDate;
  }

  @Override
  public boolean isValid() {
    // Both parts are required. The date stays a raw string and is not parsed, so any non-null text
    // passes, for example text "Tour" with date "soon".
    return (mText != null && mDate != null);
  }

  private NextDate(Builder builder) {
    mText = builder.mText;
    mDate = builder.mDate;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {
    private String mText;
    private String mDate;

    public Builder() {
    }

    public Builder(NextDate nextDate) {
      mText = nextDate.mText;
      mDate = nextDate.mDate;
    }

    @JsonProperty("text")
    public Builder text(String val) {
      this.mText = val;
      return this;
    }

    @JsonProperty("date")
    public Builder date(String val) {
      this.mDate = val;
      return this;
    }

    public NextDate build() {
      return new NextDate(this);
    }
  }
}
