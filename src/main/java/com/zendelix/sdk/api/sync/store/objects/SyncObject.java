/*
 * Immutable snapshot of one synced object, holding its two ids, parent id, a local JSON and a
 * server JSON each with its own timestamp, and a sync state. The nested State enum maps raw
 * strings to states and always yields a constant.
 */
package com.zendelix.sdk.api.sync.store.objects;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class SyncObject {

    public enum State {
        NEW("new"),
        UPDATED("updated"),
        SYNCING("syncing"),
        SYNCED("synced"),
        DELETED("deleted");

        /**
         * Never returns null: null and any unknown string map to NEW, and the match is
         * case-sensitive, so fromValue("SYNCED") also gives NEW. The cases repeat the raw strings
         * by hand, so a constant added to the enum without its own case here reads back as NEW.
         */
        public static State fromValue(String value) {
            if (value == null) {
                return NEW;
            }

            switch (value) {
                case "updated":
                    return UPDATED;
                case "syncing":
                    return SYNCING;
                case "synced":
                    return SYNCED;
                case "deleted":
                    return DELETED;
                case "new":
                default:
                    return NEW;
            }
        }

        public final String mValue;

        State(String value) {
            mValue = value;
        }
    }

    private final String mId;
    private final String mLocalId;
    private final String mParentId;
    private final ObjectNode mLocalJson;
    private final String mLocalTimestamp;
    private final ObjectNode mServerJson;
    private final String mServerTimestamp;
    private final State mState;

    public SyncObject(String id, String localId, String parentId, ObjectNode localJson, String localTimestamp, ObjectNode serverJson, String serverTimestamp, State state) {
        mId = id;
        mLocalId = localId;
        mParentId = parentId;
        mLocalJson = localJson;
        mLocalTimestamp = localTimestamp;
        mServerJson = serverJson;
        mServerTimestamp = serverTimestamp;
        mState = state;
    }

    public String getId() {
        return mId;
    }

    public String getLocalId() {
        return mLocalId;
    }

    public String getParentId() {
        return mParentId;
    }

    public ObjectNode getLocalJson() {
        return mLocalJson;
    }

    public String getLocalTimestamp() {
        return mLocalTimestamp;
    }

    public ObjectNode getServerJson() {
        return mServerJson;
    }

    public String getServerTimestamp() {
        return mServerTimestamp;
    }

    public State getState() {
        return mState;
    }

}
