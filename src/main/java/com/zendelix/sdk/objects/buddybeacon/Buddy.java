/*
 * Immutable record for a followable person or device, read from JSON through its Builder and
 * extending IdObject, whose fields and builder base it reuses through super calls in the
 * constructor and the copy constructor. Validity combines the inherited check with a required
 * title and type; names, image, device group, labels and meta are optional. hasLabel answers label
 * membership without failing on a missing set. The labels set passes through
 * CollectionUtils.safeCopy whenever it moves between a Buddy and a builder.
 */
package com.zendelix.sdk.objects.buddybeacon;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

@JsonDeserialize(builder = Buddy.Builder.class)
public class Buddy extends IdObject implements Validatable {

    public enum DeviceGroup {

        @JsonProperty("dog")
        DOG("dog"),

        @JsonProperty("drone")
        DRONE("drone"),

        @JsonProperty("radio")
        RADIO("radio");

        public final String mRawValue;

        DeviceGroup(String rawValue) {
            this.mRawValue = rawValue;
        }

    }

    private final String mTitle;

    private final String mType;

    private final String mFirstName;

    private final String mLastName;

    private final IdObject mPrimaryImage;

    private final DeviceGroup mDeviceGroup;

    /**
     * Primitive, so JSON without the "canUnfollowBuddyUser" key leaves it false rather than null.
     */
    private final boolean mCanUnfollowBuddyUser;

    private final Set<Label> mLabels;

    private final Meta mMeta;

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public IdObject getPrimaryImage() {
        return mPrimaryImage;
    }

    public DeviceGroup getDeviceGroup() {
        return mDeviceGroup;
    }

    /**
     * The getter name has no get or is prefix, so this annotation is what makes Jackson expose it
     * under this key when serializing.
     */
    @JsonProperty("canUnfollowBuddyUser")
    public boolean canUnfollowBuddyUser() {
        return mCanUnfollowBuddyUser;
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    public Meta getMeta() {
        return mMeta;
    }

    public boolean hasLabel(Label label) {
        // Returns false instead of throwing when no label set was supplied.
        return (mLabels != null) && mLabels.contains(label);
    }

    @Override
    public boolean isValid() {
        // Adds title and type as required on top of whatever IdObject requires; first name, last
        // name and the other fields may stay null.
        return super.isValid() &&
                mTitle != null &&
                mType != null;
    }

    private Buddy(Builder builder) {
        super(builder);

        mTitle = builder.mTitle;
        mType = builder.mType;
        mFirstName = builder.mFirstName;
        mLastName = builder.mLastName;
        mPrimaryImage = builder.mPrimaryImage;
        mDeviceGroup = builder.mDeviceGroup;
        mCanUnfollowBuddyUser = builder.mCanUnfollowBuddyUser;
        // The set given to labels() is held by reference in the builder and only passes through
        // safeCopy here, so changes the caller makes to it before build() are still seen.
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
        mMeta = builder.mMeta;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * BaseBuilder is parameterised with this builder and Buddy; self() hands the base class this
     * instance typed as Buddy.Builder.
     */
    public static final class Builder extends BaseBuilder<Builder, Buddy> {

        private String mTitle;
        private String mType;
        private String mFirstName;
        private String mLastName;
        private IdObject mPrimaryImage;
        private DeviceGroup mDeviceGroup;
        private boolean mCanUnfollowBuddyUser;
        private Set<Label> mLabels;
        private Meta mMeta;

        public Builder() {}

        /**
         * Copy constructor behind newBuilder. super(buddy) lets the base builder take the
         * inherited fields, then each Buddy field is carried over so a modified copy can be built.
         */
        public Builder(Buddy buddy) {
            super(buddy);

            this.mTitle = buddy.mTitle;
            this.mType = buddy.mType;
            this.mFirstName = buddy.mFirstName;
            this.mLastName = buddy.mLastName;
            this.mPrimaryImage = buddy.mPrimaryImage;
            this.mDeviceGroup = buddy.mDeviceGroup;
            this.mCanUnfollowBuddyUser = buddy.mCanUnfollowBuddyUser;
            this.mLabels = CollectionUtils.safeCopy(buddy.mLabels);
            this.mMeta = buddy.mMeta;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }

        @JsonProperty("type")
        public Builder type(String type) {
            this.mType = type;
            return this;
        }

        @JsonProperty("firstName")
        public Builder firstName(String firstName) {
            this.mFirstName = firstName;
            return this;
        }

        @JsonProperty("lastName")
        public Builder lastName(String lastName) {
            this.mLastName = lastName;
            return this;
        }

        @JsonProperty("primaryImage")
        public Builder primaryImage(IdObject primaryImage) {
            this.mPrimaryImage = primaryImage;
            return this;
        }

        @JsonProperty("deviceGroup")
        public Builder deviceGroup(DeviceGroup deviceGroup) {
            this.mDeviceGroup = deviceGroup;
            return this;
        }

        @JsonProperty("canUnfollowBuddyUser")
        public Builder canUnfollowBuddyUser(boolean canUnfollowBuddyUser) {
            this.mCanUnfollowBuddyUser = canUnfollowBuddyUser;
            return this;
        }

        @JsonProperty("labels")
        public Builder labels(Set<Label> labels) {
            this.mLabels = labels;
            return this;
        }

        @JsonProperty("meta")
        public Builder meta(Meta meta) {
            this.mMeta = meta;
            return this;
        }

        @Override
        public Buddy build() {
            return new Buddy(this);
        }

        @Override
        protected Builder self() {
            return this;
        }

    }

}
