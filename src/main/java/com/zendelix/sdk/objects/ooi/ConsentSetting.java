/*
 * A single keyed consent choice: a title, a string key and a boolean value. Jackson builds it
 * through the Builder. The key is what ConsentOption matches on when it replaces settings, which
 * is why isValid() requires it.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = ConsentSetting.Builder.class)
public class ConsentSetting
        implements Validatable
{

    /**
     * A constant for one key value. Nothing in this class reads it.
     */
    public static final String CONSENT_SETTING_KEY_AUTO_PUBLISH_TRACKS = "consent.privacy.autoPublishTracks";

    private final String mTitle;
    private final String mKey;
    /**
     * A primitive, so a setting built without calling value(), or read from JSON without that key,
     * holds false.
     */
    private final boolean mValue;

    public String getTitle()
    {
        return mTitle;
    }

    public String getKey()
    {
        return mKey;
    }

    public boolean getValue()
    {
        return mValue;
    }

    /**
     * Only the key is required, because replacement by key in ConsentOption reads it. The title
     * may be null, and the value always has a boolean.
     */
    @Override
    public boolean isValid()
    {
        return mKey != null;
    }

    private ConsentSetting(Builder builder)
    {
        mTitle = builder.mTitle;
        mKey = builder.mKey;
        mValue = builder.mValue;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public Builder newBuilder()
    {
        return new Builder(this);
    }

    public static final class Builder
    {

        private String mTitle;
        private String mKey;
        private boolean mValue;

        public Builder()
        {

        }

        /**
         * The copy constructor copies all three fields, so newBuilder().value(x).build() gives the
         * same setting with only its value changed.
         */
        public Builder(ConsentSetting consentSetting)
        {
            mTitle = consentSetting.mTitle;
            mKey = consentSetting.mKey;
            mValue = consentSetting.mValue;
        }

        @JsonProperty("title")
        public Builder title(String title)
        {
            this.mTitle = title;
            return this;
        }

        @JsonProperty("key")
        public Builder key(String key)
        {
            this.mKey = key;
            return this;
        }

        @JsonProperty("value")
        public Builder value(boolean value)
        {
            this.mValue = value;
            return this;
        }

        public ConsentSetting build()
        {
            return new ConsentSetting(this);
        }

    }

}
