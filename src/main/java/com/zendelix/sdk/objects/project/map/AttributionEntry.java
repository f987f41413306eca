/*
 * Immutable value holding one map attribution: its source, short and long text, and link, filled
 * by Jackson from the JSON keys "source", "short", "long" and "link". The constructor sets each
 * field once and the getters only read them. equals and hashCode both use all four fields and
 * treat null the same way, so equal entries always hash alike.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Structure for possible map attributions.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class AttributionEntry {

    private final String mSource;

    private final String mShort;

    private final String mLong;

    private final String mLink;

    // Jackson calls this constructor. Any key missing from the JSON leaves its field null, and no
    // defaults are applied.
    @JsonCreator
    public AttributionEntry(@JsonProperty("source") String source,
                            @JsonProperty("short") String aShort,
                            @JsonProperty("long") String aLong,
                            @JsonProperty("link") String link) {
        mSource = source;
        mShort = aShort;
        mLong = aLong;
        mLink = link;
    }

    /**
     * The source of the map.
     *
     * @return the source
     */
    public String getSource() {
        return mSource;
    }

    /**
     * Short map attribution text.
     *
     * @return the short attribution text
     */
    public String getShort() {
        return mShort;
    }

    /**
     * Long map attribution text.
     *
     * @return the long attribution text
     */
    public String getLong() {
        return mLong;
    }

    /**
     * Link url for this type.
     *
     * @return the link url
     */
    public String getLink() {
        return mLink;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing with getClass rather than instanceof means a subclass instance never equals a
        // plain AttributionEntry.
        if (o == null || getClass() != o.getClass())
            return false;

        AttributionEntry that = (AttributionEntry) o;

        if (!Objects.equals(mSource, that.mSource))
            return false;
        if (!Objects.equals(mShort, that.mShort))
            return false;
        if (!Objects.equals(mLong, that.mLong))
            return false;
        return Objects.equals(mLink, that.mLink);
    }

    @Override
    public int hashCode() {
        // A null field counts as 0, and each step multiplies by 31. For example, source "a" (hash
        // 97) with the other three fields null gives 97 * 31^3 = 2,889,727.
        int result = mSource != null ? mSource.hashCode() : 0;
        result = 31 * result + (mShort != null ? mShort.hashCode() : 0);
        result = 31 * result + (mLong != null ? mLong.hashCode() : 0);
        result = 31 * result + (mLink != null ? mLink.hashCode() : 0);
        return result;
    }

}
