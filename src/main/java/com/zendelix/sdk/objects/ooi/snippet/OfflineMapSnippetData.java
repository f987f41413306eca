package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * The additional snippet data for the type {@link Type#OFFLINE_MAP}.
 */
@JsonDeserialize(builder = OfflineMapSnippetData.Builder.class)
public class OfflineMapSnippetData implements OtherSnippetData {

    private final OfflineMap mOfflineMap;

    private final String mLocalOfflineMapId;

    /**
     * Holds regular-expression strings; they are not compiled or checked here.
     */
    private final Set<String> mLocalOfflineMapSourcesRegularExpressions;

    private OfflineMapSnippetData(Builder builder) {
        this.mOfflineMap = builder.mOfflineMap;
        this.mLocalOfflineMapId = builder.mLocalOfflineMapId;
        // Copied so the snippet's set is separate from the builder's set.
        this.mLocalOfflineMapSourcesRegularExpressions = CollectionUtils.safeCopy(builder.mLocalOfflineMapSourcesRegularExpressions);
    }

    /**
     * Returns {@link Type#OFFLINE_MAP}.
     *
     * @see #getType()
     */
    @Override
    public Type getType() {
        return Type.OFFLINE_MAP;
    }

    /**
     * Information about the related offline map.
     *
     * @return the offline map
     */
    public OfflineMap getOfflineMap() {
        return mOfflineMap;
    }

    /**
     * Output parameter containing the ID of a matching locally available offline map.
     *
     * @return the offline map ID
     */
    public String getLocalOfflineMapId() {
        return mLocalOfflineMapId;
    }

    /**
     * Output parameter containing the regular expressions of the map sources that occur within a
     * locally available offline map.
     *
     * @return set of regular expressions
     */
    public Set<String> getLocalOfflineMapSourcesRegularExpressions() {
        return mLocalOfflineMapSourcesRegularExpressions;
    }

    /**
     * The offline map is considered as belonging to an OOI if it is related to an OOI and an offline map instance
     * is provided.
     *
     * @return whether the offline map belongs to an OOI
     */
    @JsonIgnore
    public boolean belongsToOoi() {
        // Both checks are needed: a snippet without an offline map, or with a map that has no
        // related object, returns false instead of throwing.
        return mOfflineMap != null && mOfflineMap.getRelatedObject() != null;
    }
    
    // ----------------------------------------------------------------------

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private OfflineMap mOfflineMap;

        private String mLocalOfflineMapId;

        private Set<String> mLocalOfflineMapSourcesRegularExpressions;

        public Builder() {}

        public Builder(OfflineMapSnippetData source) {
            this.mOfflineMap = source.mOfflineMap;
            this.mLocalOfflineMapId = source.mLocalOfflineMapId;
            // Copied so edits on the new builder leave the source's set untouched.
            this.mLocalOfflineMapSourcesRegularExpressions = CollectionUtils.safeCopy(source.mLocalOfflineMapSourcesRegularExpressions);
        }

        @JsonProperty("offlineMap")
        public Builder offlineMap(OfflineMap offlineMap) {
            this.mOfflineMap = offlineMap;
            return this;
        }

        @JsonProperty("localOfflineMapId")
        public Builder localOfflineMapId(String localOfflineMapId) {
            this.mLocalOfflineMapId = localOfflineMapId;
            return this;
        }

        /**
         * The JSON key must match the field name exactly, as this builder is the deserialization
         * entry point.
         */
        @JsonProperty("localOfflineMapSourcesRegularExpressions")
        public Builder localOfflineMapSourcesRegularExpressions(Set<String> localOfflineMapSourcesRegularExpressions) {
            this.mLocalOfflineMapSourcesRegularExpressions = localOfflineMapSourcesRegularExpressions;
            return this;
        }

        public OfflineMapSnippetData build() {
            return new OfflineMapSnippetData(this);
        }

    }
}
