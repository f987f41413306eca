/*
 * Holds one set of contact data: an address plus phone, cell phone, fax, email and homepage
 * strings, kept in an immutable object. Jackson deserializes it through the nested Builder, with
 * one annotated setter per JSON key. Every instance, whether parsed or built by hand, comes from
 * Builder.build, which hands the builder to the private constructor to copy its fields. newBuilder
 * goes the other way and seeds a builder from an instance, so an altered copy can be made. Nothing
 * is checked or defaulted, so an absent key leaves its getter returning null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Contact.Builder.class)
public class Contact {
    private final Address mAddress;
    private final String mPhone;
    private final String mCellPhone;
    private final String mFax;
    private final String mEmail;
    private final String mHomepage;

    public Address getAddress() {
        return mAddress;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getCellPhone() {
        return mCellPhone;
    }

    public String getFax() {
        return mFax;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getHomepage() {
        return mHomepage;
    }

    /**
     * Only reachable through Builder.build, so later setter calls on the same builder do not
     * change an instance already built.
     */
    private Contact(Builder builder) {
        mAddress = builder.mAddress;
        mPhone = builder.mPhone;
        mCellPhone = builder.mCellPhone;
        mFax = builder.mFax;
        mEmail = builder.mEmail;
        mHomepage = builder.mHomepage;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private Address mAddress;
        private String mPhone;
        private String mCellPhone;
        private String mFax;
        private String mEmail;
        private String mHomepage;

        public Builder() {
        }

        /**
         * Seeds every field from the given contact, so only the setters called afterwards differ
         * in the next build.
         */
        public Builder(Contact contact) {
            mAddress = contact.mAddress;
            mPhone = contact.mPhone;
            mCellPhone = contact.mCellPhone;
            mFax = contact.mFax;
            mEmail = contact.mEmail;
            mHomepage = contact.mHomepage;
        }

        @JsonProperty("address")
        public Builder address(Address address) {
            mAddress = address;
            return this;
        }

        @JsonProperty("phone")
        public Builder phone(String phone) {
            mPhone = phone;
            return this;
        }

        @JsonProperty("cellPhone")
        public Builder cellPhone(String cellPhone) {
            mCellPhone = cellPhone;
            return this;
        }

        @JsonProperty("fax")
        public Builder fax(String fax) {
            mFax = fax;
            return this;
        }

        @JsonProperty("email")
        public Builder email(String email) {
            mEmail = email;
            return this;
        }

        @JsonProperty("homepage")
        public Builder homepage(String homepage) {
            mHomepage = homepage;
            return this;
        }

        public Contact build() {
            return new Contact(this);
        }
    }

}
