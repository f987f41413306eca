/*
 * Describes a document linked to an item, adding a URL to the Ooi data. The builder collects id,
 * type, title and url from code or from Jackson. build() hands the builder to the protected
 * constructor, and newBuilder() goes back to a builder for edited copies. Readers of getTitle()
 * never receive null.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A document related to an OOI.
 */
@JsonDeserialize(builder = DocumentSnippet.Builder.class)
public class DocumentSnippet extends Ooi {

    private final String mUrl;

    @NonNull
    @Override
    public String getTitle() {
        // Example: a document built without a title returns "" here rather than null.
        return super.getTitle() != null ? super.getTitle() : "";
    }

    /**
     * @return The document URL.
     */
    @NonNull
    public String getUrl() {
        return mUrl;
    }

    @Override
    public boolean isValid() {
        // Besides id and type, a document needs a URL to count as valid.
        return getId() != null && getType() != null &&
            mUrl != null && getTitle() != null;
    }

    @Override
    public void apply(OoiSnippetAction ooiSnippetAction) {
        ooiSnippetAction.handle(this);
    }

    protected DocumentSnippet(@NonNull DocumentBaseBuilder<?,
        ? extends DocumentSnippet> builder) {
        super(builder);

        mUrl = builder.mUrl;
    }

    @NonNull
    public static DocumentBaseBuilder<?, ? extends DocumentSnippet> builder() {
        return new Builder();
    }

    @NonNull
    @Override
    public DocumentBaseBuilder<?, ? extends DocumentSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends DocumentBaseBuilder<Builder, DocumentSnippet> {

        public Builder() {
            super();
        }

        public Builder(DocumentSnippet base) {
            super(base);
        }

        @NonNull
        @Override
        public DocumentSnippet build() {
            return new DocumentSnippet(this);
        }

        @NonNull
        @Override
        protected Builder self() {
            return this;
        }

    }

    public abstract static class DocumentBaseBuilder<T extends DocumentBaseBuilder<T, V>, V extends DocumentSnippet>
        extends OoiBaseBuilder<T, V> {

        private String mUrl;

        protected DocumentBaseBuilder() {
            // New builders are typed as documents. The url stays null until url() is called.
            type(OoiType.DOCUMENT);
        }

        protected DocumentBaseBuilder(DocumentSnippet base) {
            super(base);

            mUrl = base.mUrl;
        }

        @JsonProperty("url")
        public T url(@Nullable String url) {
            mUrl = url;
            return self();
        }

    }

}
