/*
 * Immutable record of one stored image or document: its type, backend and local ids, parent id,
 * JSON, data URI, timestamp and sync state. The nested Type and State enums each carry a raw
 * string value and turn a raw string back into a constant.
 */
package com.zendelix.sdk.api.sync.store.images;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashSet;
import java.util.Set;

/**
 * Media class that stores images and documents
 */
public class SyncMedia {

    public enum Type {
        IMAGE("sync_data_image"),
        DOCUMENT("sync_data_document");

        /**
         * Builds a new HashSet of every constant's raw value on each call, so with IMAGE and
         * DOCUMENT it holds two strings and callers may change it freely.
         */
        public static Set<String> allRawValues() {
            final Set<String> values = new HashSet<>();
            for (final Type type : Type.values()) {
                values.add(type.mRawValue);
            }
            return values;
        }

        /**
         * Linear match on the raw value; an unknown string or null yields null rather than an
         * exception, because equals is called on the constant's value, not on the argument.
         */
        public static Type from(String rawValue) {
            for (Type type : Type.values()) {
                if (type.mRawValue.equals(rawValue)) {
                    return type;
                }
            }
            return null;
        }

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }

    }

    public enum State {
        NEW("new"),
        SYNCED("synced");

        /**
         * Same lookup as Type.from: unmatched or null input returns null, unlike
         * SyncObject.State.fromValue, which falls back to NEW.
         */
        public static State from(String rawValue) {
            for (final State value : State.values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }

        public final String mRawValue;

        State(String rawValue) {
            this.mRawValue = rawValue;
        }

    }

    private final Type mType;
    private final String mBackendId;
    private final String mLocalId;
    private final String mParentId;
    private final ObjectNode mJson;
    private final String mDataUri;
    private final String mTimestamp;
    private final State mState;

    public SyncMedia(Type type,
                     String backendId,
                     String localId,
                     String parentId,
                     ObjectNode json,
                     String dataUri,
                     String timestamp,
                     State state) {
        mType = type;
        mBackendId = backendId;
        mLocalId = localId;
        mParentId = parentId;
        mJson = json;
        mDataUri = dataUri;
        mTimestamp = timestamp;
        mState = state;
    }

    public Type getType() {
        return mType;
    }

    public String getLocalId() {
        return mLocalId;
    }

    public String getBackendId() {
        return mBackendId;
    }

    public String getParentId() {
        return mParentId;
    }

    public ObjectNode getJson() {
        return mJson;
    }

    public String getDataUri() {
        return mDataUri;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public State getState() {
        return mState;
    }

}
