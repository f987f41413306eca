/*
 * An account entry that carries an id through IdObject, together with a title, a description, a
 * primary image, a connected flag, a button URL and a consent attributes name. The Builder extends
 * IdObject.BaseBuilder: the base handles the inherited state, and this class adds its own six
 * fields. Jackson deserializes through the Builder using the @JsonProperty keys. The constructor
 * and the copy constructor both hand off to the superclass before copying the local fields.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = ConnectedAccount.Builder.class)
public class ConnectedAccount
        extends IdObject
{

    private final String mTitle;
    private final String mDescription;
    /**
     * The image is typed as a plain IdObject and is passed from builder to instance by reference.
     */
    private final IdObject mPrimaryImage;
    /**
     * A primitive, so an instance built without calling isConnected holds false.
     */
    private final boolean mIsConnected;
    private final String mButtonUrl;
    private final String mConsentAttributesName;

    public String getTitle()
    {
        return mTitle;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public IdObject getPrimaryImage()
    {
        return mPrimaryImage;
    }

    /**
     * Jackson derives the property name isConnected from this getter, which matches the Builder's
     * key, so serialized output can be read back with the same key.
     */
    public boolean getIsConnected()
    {
        return mIsConnected;
    }

    public String getButtonUrl()
    {
        return mButtonUrl;
    }

    public String getConsentAttributesName()
    {
        return mConsentAttributesName;
    }

    /**
     * super(builder) must come first in Java. It lets IdObject take its own state from the builder
     * before the subclass fields are assigned.
     */
    private ConnectedAccount(Builder builder)
    {
        super(builder);
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        mPrimaryImage = builder.mPrimaryImage;
        mIsConnected = builder.mIsConnected;
        mButtonUrl = builder.mButtonUrl;
        mConsentAttributesName = builder.mConsentAttributesName;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * This overrides IdObject's newBuilder and returns the concrete Builder, so fields of this
     * class can be edited on the copy.
     */
    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    public static final class Builder
            extends IdObject.BaseBuilder<Builder, ConnectedAccount>
    {

        private String mTitle;
        private String mDescription;
        private IdObject mPrimaryImage;
        private boolean mIsConnected;
        private String mButtonUrl;
        private String mConsentAttributesName;

        public Builder()
        {

        }

        /**
         * The superclass copy runs first, then the six local fields are copied. Reference fields
         * such as the primary image are shared, not duplicated.
         */
        public Builder(ConnectedAccount connectedAccount)
        {
            super(connectedAccount);
            mTitle = connectedAccount.mTitle;
            mDescription = connectedAccount.mDescription;
            mPrimaryImage = connectedAccount.mPrimaryImage;
            mIsConnected = connectedAccount.mIsConnected;
            mButtonUrl = connectedAccount.mButtonUrl;
            mConsentAttributesName = connectedAccount.mConsentAttributesName;
        }

        /**
         * Returning this as the concrete Builder type lets the generic base builder hand back a
         * Builder rather than its own base type.
         */
        @Override
        protected Builder self()
        {
            return this;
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

        @JsonProperty("primaryImage")
        public Builder primaryImage(IdObject primaryImage)
        {
            this.mPrimaryImage = primaryImage;
            return this;
        }

        /**
         * Takes a boxed Boolean but stores it in a primitive, so passing null stores
         * false.
         */
        @JsonProperty("isConnected")
        public Builder isConnected(Boolean isConnected)
        {
            this.mIsConnected = Boolean.TRUE.equals(isConnected);
            return this;
        }

        @JsonProperty("buttonUrl")
        public Builder buttonUrl(String url)
        {
            this.mButtonUrl = url;
            return this;
        }

        @JsonProperty("consentAttributesName")
        public Builder consentAttributesName(String consentAttributesName)
        {
            this.mConsentAttributesName = consentAttributesName;
            return this;
        }

        /**
         * Each call creates a new ConnectedAccount from the builder's current state, including the
         * inherited state held by the base builder.
         */
        @Override
        public ConnectedAccount build()
        {
            return new ConnectedAccount(this);
        }

    }

}
