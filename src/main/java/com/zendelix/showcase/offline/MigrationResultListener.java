/*
 * Keeps every argument needed for one migration step. When a result arrives, it casts the result
 * to OfflineMap and hands it, together with that state, to the static migrateRegion method. The
 * counter and listener fields hold the same objects the caller passed in.
 */
package com.zendelix.showcase.offline;

import android.content.Context;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.showcase.map.offline.OfflineMapSelector;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Callback that passes an offline map result, together with the state captured at creation, to
 * MigrateRegionsCallback.migrateRegion.
 */
public final class MigrationResultListener implements ResultListener {
    public final MigrateRegionsCallback owner;
    /**
     * The caller's own AtomicInteger, so all listeners built with it share one count.
     */
    public final AtomicInteger counter;
    public final ResultListener listener;
    public final long timestamp;
    public final OfflineMapSelector mapSelector;
    public final Context context;
    public final OAX oax;
    public final Map.Entry entry;
    public final OfflineMapsRepository repository;

    public MigrationResultListener(MigrateRegionsCallback callback, AtomicInteger numberOfMaps, ResultListener resultListener, long startTime, OfflineMapSelector offlineMapSelector, Context context, OAX oax, Map.Entry entry, OfflineMapsRepository offlineMapsRepository) {
        owner = callback;
        counter = numberOfMaps;
        listener = resultListener;
        timestamp = startTime;
        mapSelector = offlineMapSelector;
        this.context = context;
        this.oax = oax;
        this.entry = entry;
        repository = offlineMapsRepository;
    }

    @Override
    public final void onResult(Object result) {
        // A result that is not an OfflineMap throws ClassCastException here; null passes through
        // as null.
        MigrateRegionsCallback.migrateRegion(owner, counter, listener, timestamp, mapSelector, context, oax, entry, repository, (OfflineMap) result);
    }
}
