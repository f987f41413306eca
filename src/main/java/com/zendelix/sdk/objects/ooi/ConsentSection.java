/*
 * The middle level of the consent tree: a title, a description and a list of ConsentOption values.
 * Jackson builds it through the Builder. updateConsentSetting on the Builder receives a changed
 * setting from ConsentAttribute and passes it on to each option.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = ConsentSection.Builder.class)
public class ConsentSection
{

    private final String mTitle;
    private final String mDescription;
    private final List<ConsentOption> mOptions;

    public String getTitle()
    {
        return mTitle;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public List<ConsentOption> getOptions()
    {
        return mOptions;
    }

    private ConsentSection(Builder builder)
    {
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        // Options go through CollectionUtils.safeCopy, here and in the Builder copy constructor.
        mOptions = CollectionUtils.safeCopy(builder.mOptions);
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
        private List<ConsentOption> mOptions;

        public Builder()
        {

        }

        public Builder(ConsentSection consentSection)
        {
            mTitle = consentSection.mTitle;
            mDescription = consentSection.mDescription;
            mOptions = CollectionUtils.safeCopy(consentSection.mOptions);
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

        @JsonProperty("options")
        public Builder options(List<ConsentOption> options)
        {
            this.mOptions = options;
            return this;
        }

        /**
         * A null option list stays null. Otherwise every option is rebuilt through its own
         * Builder, which replaces any setting with a matching key, and the results go into a new
         * list in the original order.
         */
        public Builder updateConsentSetting(ConsentSetting consentSetting)
        {
            if (mOptions != null) {
                List<ConsentOption> consentOptions = new ArrayList<>();
                for (ConsentOption option : mOptions) {
                    consentOptions.add(option.newBuilder().updateConsentSetting(consentSetting).build());
                }
                mOptions = consentOptions;
            }
            return this;
        }

        public ConsentSection build()
        {
            return new ConsentSection(this);
        }
    }
}
