/*
 * Immutable record of from and to strings and a list of Tag certificates, read from JSON via the
 * Builder. The list passes through CollectionUtils.safeCopy in the certificates setter and in the
 * Builder's copy constructor, and again when build() runs the private constructor. As a result,
 * the instance and its builder hold the results of separate safeCopy calls. isValid needs both
 * strings but ignores the list.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = Certified.Builder.class)
public class Certified implements Validatable {

    private final String mFrom;

    private final String mTo;

    private final List<Tag> mCertificates;


    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }

    public List<Tag> getCertificates() {
        return mCertificates;
    }


    /**
     * A Certified with from and to set but no certificates is still valid, while one read from
     * JSON without a "to" key is not.
     */
    @Override
    public boolean isValid() {
        return mFrom != null
                && mTo != null;
    }


    private Certified(Builder builder) {
        this.mFrom = builder.mFrom;
        this.mTo = builder.mTo;
        this.mCertificates = CollectionUtils.safeCopy(builder.mCertificates);
    }


    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }


    @SuppressWarnings({"unused", "WeakerAccess"})
    public static final class Builder {

        private String mFrom;

        private String mTo;

        private List<Tag> mCertificates;


        public Builder() {
        }

        // Starts from all values of certified, with the list run through safeCopy, so one field
        // can be changed and a new Certified built.
        public Builder(Certified certified) {
            this.mFrom = certified.mFrom;
            this.mTo = certified.mTo;
            this.mCertificates = CollectionUtils.safeCopy(certified.mCertificates);
        }


        @JsonProperty("from")
        public Builder from(String from) {
            this.mFrom = from;
            return this;
        }

        @JsonProperty("to")
        public Builder to(String to) {
            this.mTo = to;
            return this;
        }

        @JsonProperty("certificates")
        public Builder certificates(List<Tag> certificates) {
            this.mCertificates = CollectionUtils.safeCopy(certificates);
            return this;
        }


        public Certified build() {
            return new Certified(this);
        }

    }

}
