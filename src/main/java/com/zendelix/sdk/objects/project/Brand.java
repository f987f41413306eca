/*
 * Immutable brand record holding a name and an icon URL. It is built through its nested Builder,
 * which Jackson also uses to deserialize the JSON "name" and "iconUrl" keys.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = Brand.Builder.class)
public class Brand implements Validatable {

    private final String mName;
    private final String mIconUrl;

    public String getName() {
        return mName;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    @Override
    public boolean isValid() {
        // Valid only when both fields were supplied; an empty string still counts as present.
        return mName != null && mIconUrl != null;
    }

    private Brand(Builder builder) {
        mName = builder.mName;
        mIconUrl = builder.mIconUrl;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mName;
        private String mIconUrl;

        public Builder() {
        }

        /**
         * Copy constructor behind newBuilder(), so one field can be changed and a new Brand built
         * while this instance stays unchanged.
         */
        public Builder(Brand brand) {
            mName = brand.mName;
            mIconUrl = brand.mIconUrl;
        }

        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        @JsonProperty("iconUrl")
        public Builder iconUrl(String iconUrl) {
            mIconUrl = iconUrl;
            return this;
        }

        public Brand build() {
            return new Brand(this);
        }
    }
}
