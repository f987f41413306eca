/*
 * Immutable description of the device that sent a beacon message: name, model, version, app
 * version and external id, all optional strings. Jackson reads it through the Builder's
 * @JsonProperty setters and, under NON_NULL, omits unset fields when writing, so a round trip
 * keeps absent values absent. Unlike the IdObject types it has no base class and no isValid, so
 * build() never refuses input.
 */
package com.zendelix.sdk.objects.buddybeacon;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = DeviceInfo.Builder.class)
public class DeviceInfo {

    private final String mName;

    private final String mModel;

    private final String mVersion;

    private final String mAppVersion;

    private final String mExternalId;

    public String getName() {
        return mName;
    }

    public String getModel() {
        return mModel;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getExternalId() {
        return mExternalId;
    }

    private DeviceInfo(Builder builder) {
        this.mName = builder.mName;
        this.mModel = builder.mModel;
        this.mVersion = builder.mVersion;
        this.mAppVersion = builder.mAppVersion;
        this.mExternalId = builder.mExternalId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Each setter overwrites the previous value and returns the same builder. A later call for the
     * same key therefore wins, and passing null clears a field.
     */
    public static final class Builder {

        private String mName;
        private String mModel;
        private String mVersion;
        private String mAppVersion;
        private String mExternalId;

        public Builder() {}

        /**
         * Lets newBuilder start from an existing instance, so one field, such as the app version,
         * can be changed while the other four carry over.
         */
        public Builder(DeviceInfo info) {
            this.mName = info.mName;
            this.mModel = info.mModel;
            this.mVersion = info.mVersion;
            this.mAppVersion = info.mAppVersion;
            this.mExternalId = info.mExternalId;
        }

        @JsonProperty("name")
        public Builder name(String name) {
            this.mName = name;
            return this;
        }

        @JsonProperty("model")
        public Builder model(String model) {
            this.mModel = model;
            return this;
        }

        @JsonProperty("version")
        public Builder version(String version) {
            this.mVersion = version;
            return this;
        }

        @JsonProperty("appVersion")
        public Builder appVersion(String appVersion) {
            this.mAppVersion = appVersion;
            return this;
        }

        @JsonProperty("externalId")
        public Builder externalId(String externalId) {
            this.mExternalId = externalId;
            return this;
        }

        public DeviceInfo build() {
            return new DeviceInfo(this);
        }

    }

}
