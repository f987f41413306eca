/*
 * Declares generic key-value pairs plus two lists of timestamped backend ids, recently updated and
 * recently remote-deleted. Each list is filled through its add methods, read back through its
 * recently methods, and pruned either by explicit ids or by a maximum age in seconds.
 */
package com.zendelix.sdk.api.sync.store.keyvalue;

import java.util.List;

/**
 * Stores lists of timestamped ids, can check for recently added ids
 */
public interface SyncEngineKeyValueStore {

    boolean removeValuesForKeys(List<String> keys);

    List<KeyValuePair> getKeyValuePairs();

    boolean setKeyValuePairs(List<KeyValuePair> pairs);

    boolean addUpdatedId(String backendId);

    boolean addUpdatedIds(List<String> backendIds);

    List<String> recentlyUpdatedIds();

    boolean addRemoteDeletedId(String backendId);

    boolean addRemoteDeletedIds(List<String> backendIds);

    boolean removeRecentlyUpdatedIds(List<String> backendIds);

    boolean removeRecentlyUpdatedIds(long maxAgeInSeconds);

    List<String> recentlyRemoteDeletedIds();

    boolean removeRecentlyRemoteDeletedIds(List<String> backendIds);

    boolean removeRecentlyRemoteDeletedIds(long maxAgeInSeconds);

}
