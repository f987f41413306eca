/*
 * The lowest container in the consent tree: a title, a description and a list of ConsentSetting
 * values. Jackson builds it through the Builder. updateConsentSetting on the Builder swaps in a
 * new setting by key, and ConsentSection uses it when a change is passed down the tree.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = ConsentOption.Builder.class)
public class ConsentOption
{

    private final String mTitle;
    private final String mDescription;
    private final List<ConsentSetting> mSettings;

    public String getTitle()
    {
        return mTitle;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public List<ConsentSetting> getSettings()
    {
        return mSettings;
    }

    private ConsentOption(Builder builder)
    {
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        mSettings = CollectionUtils.safeCopy(builder.mSettings);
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
        private String mDescription;
        private List<ConsentSetting> mSettings;

        public Builder()
        {

        }

        public Builder(ConsentOption consentOption)
        {
            mTitle = consentOption.mTitle;
            mDescription = consentOption.mDescription;
            mSettings = CollectionUtils.safeCopy(consentOption.mSettings);
        }

        @JsonProperty("title")
        public Builder title(String title)
        {
            this.mTitle = title;
            return this;
        }

        @JsonProperty("description")
        public Builder description(String description)
        {
            this.mDescription = description;
            return this;
        }

        @JsonProperty("settings")
        public Builder settings(List<ConsentSetting> settings)
        {
            this.mSettings = settings;
            return this;
        }

        /**
         * Builds a new list in the same order, replacing each setting whose key equals the given
         * one. For example, [a=false, b=true] updated with b=false becomes [a=false, b=false]. If
         * no key matches, the new list holds the same entries. A null list stays null.
         */
        public Builder updateConsentSetting(ConsentSetting consentSetting)
        {
            if (mSettings != null) {
                List<ConsentSetting> settings = new ArrayList<>();
                for (ConsentSetting setting : mSettings) {
                    // This reads the key of each existing setting and of the argument. Existing
                    // entries therefore need non-null keys, which is what ConsentSetting.isValid
                    // checks, and the argument must be non-null whenever the list has entries.
                    if (setting.getKey().equals(consentSetting.getKey())) {
                        settings.add(consentSetting);
                    } else {
                        settings.add(setting);
                    }
                }
                mSettings = settings;
            }

            return this;
        }

        public ConsentOption build()
        {
            return new ConsentOption(this);
        }
    }
}
