/*
 * The top of a four-level consent tree: an attribute holds sections, a section holds options, and
 * an option holds settings. All levels are immutable and deserialized by Jackson through their
 * Builders. updateConsentSetting on this Builder passes a changed setting down the tree. Each
 * level rebuilds its children through newBuilder(), updateConsentSetting and build(), so the
 * original objects stay unchanged, and a new tree appears only after build() is called here.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = ConsentAttribute.Builder.class)
public class ConsentAttribute
{

    /**
     * Constants for values of the name field. Nothing in this class reads them.
     */
    public static final String CONSENT_ATTRIBUTE_NAME_NOTIFICATION = "notif";
    public static final String CONSENT_ATTRIBUTE_NAME_PRIVACY = "privacy";

    private final String mTitle;
    private final String mName;
    private final String mDescription;
    private final List<ConsentSection> mSections;

    public String getTitle()
    {
        return mTitle;
    }

    public String getName()
    {
        return mName;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public List<ConsentSection> getSections()
    {
        return mSections;
    }

    private ConsentAttribute(Builder builder)
    {
        mTitle = builder.mTitle;
        mName = builder.mName;
        mDescription = builder.mDescription;
        // Sections go through CollectionUtils.safeCopy, as in the Builder copy constructor.
        mSections = CollectionUtils.safeCopy(builder.mSections);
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
        private String mName;
        private String mDescription;
        private List<ConsentSection> mSections;

        public Builder()
        {

        }

        public Builder(ConsentAttribute consentAttribute)
        {
            mTitle = consentAttribute.mTitle;
            mName = consentAttribute.mName;
            mDescription = consentAttribute.mDescription;
            mSections = CollectionUtils.safeCopy(consentAttribute.mSections);
        }

        @JsonProperty("title")
        public Builder title(String title)
        {
            this.mTitle = title;
            return this;
        }

        @JsonProperty("name")
        public Builder name(String name)
        {
            this.mName = name;
            return this;
        }

        @JsonProperty("description")
        public Builder description(String description)
        {
            this.mDescription = description;
            return this;
        }

        @JsonProperty("sections")
        public Builder sections(List<ConsentSection> sections)
        {
            this.mSections = sections;
            return this;
        }

        /**
         * A null section list stays null. Otherwise each section is rebuilt with the new setting
         * applied, and the results go into a new list in the same order. An empty list becomes a
         * new empty list.
         */
        public Builder updateConsentSetting(ConsentSetting consentSetting)
        {
            if (mSections != null) {
                List<ConsentSection> sections = new ArrayList<>();
                for (ConsentSection consentSection : mSections) {
                    sections.add(consentSection.newBuilder().updateConsentSetting(consentSetting).build());
                }
                mSections = sections;
            }
            return this;
        }

        public ConsentAttribute build()
        {
            return new ConsentAttribute(this);
        }

    }

}
