/*
 * Holds an immutable avalanche-report snippet that adds a bounding box, a report and a teaser text
 * to the common Ooi fields. The self-typed builder collects the values, from callers or from
 * Jackson through the @JsonProperty setters. The constructor then copies them into final fields.
 * newBuilder() seeds a builder from an existing snippet for changed copies. Validity here requires
 * a report in addition to the base fields.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.Report;

@JsonDeserialize(builder = AvalancheReportSnippet.Builder.class)
public class AvalancheReportSnippet extends Ooi {

    private final BoundingBox mBbox;

    private final Report mReport;

    private final String mTeaserText;

    public BoundingBox getBbox() {
        return mBbox;
    }

    public Report getReport() {
        return mReport;
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Passes itself with the static type AvalancheReportSnippet, so the handle overload for
        // that type is chosen.
        action.handle(this);
    }

    @Override
    public boolean isValid() {
        // A snippet without a report is invalid even when id, title, type and point are all set.
        // The bounding box and teaser text stay optional.
        return getId() != null &&
                getTitle() != null &&
                getType() != null &&
                getPoint() != null &&
                mReport != null;
    }

    protected AvalancheReportSnippet(AvalancheRegionBaseBuilder<?, ? extends AvalancheReportSnippet> builder) {
        // Base fields are set by super first, then the three avalanche fields are read directly
        // from the builder.
        super(builder);
        mBbox = builder.mBbox;
        mReport = builder.mReport;
        mTeaserText = builder.mTeaserText;
    }

    public static AvalancheRegionBaseBuilder<?, ? extends AvalancheReportSnippet> builder() {
        return new Builder();
    }

    @Override
    public AvalancheRegionBaseBuilder<?, ? extends AvalancheReportSnippet> newBuilder() {
        return new Builder(this);
    }

    @SuppressWarnings("unchecked")
    public abstract static class AvalancheRegionBaseBuilder<T extends AvalancheRegionBaseBuilder<T, V>, V extends AvalancheReportSnippet>
            extends OoiBaseBuilder<T, V> {

        private BoundingBox mBbox;
        protected Report mReport;
        private String mTeaserText;

        protected AvalancheRegionBaseBuilder() {
            // Presets the type to AVALANCHE_REPORT for every fresh builder, including one created
            // by Jackson.
            type(OoiType.AVALANCHE_REPORT);
        }

        /**
         * Copies base fields via super and the three avalanche fields here, so a build() with no
         * further calls reproduces the snippet's values.
         */
        protected AvalancheRegionBaseBuilder(AvalancheReportSnippet snippet) {
            super(snippet);
            mBbox = snippet.mBbox;
            mReport = snippet.mReport;
            mTeaserText = snippet.mTeaserText;
        }

        @JsonProperty("teaserText")
        public T teaserText(String mTeaserText) {
            this.mTeaserText = mTeaserText;

            return self();
        }

        @JsonProperty("bbox")
        public T bbox(BoundingBox mBbox) {
            this.mBbox = mBbox;

            return self();
        }

        @JsonProperty("report")
        public T report(Report mReport) {
            this.mReport = mReport;

            return self();
        }
    }

    public static final class Builder extends AvalancheRegionBaseBuilder<Builder, AvalancheReportSnippet> {

        public Builder() {}

        public Builder(AvalancheReportSnippet snippet) {
            super(snippet);
        }

        @Override
        public AvalancheReportSnippet build() {
            // Hands this builder to the protected constructor, which reads its fields directly.
            // Each call yields a new snippet.
            return new AvalancheReportSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
