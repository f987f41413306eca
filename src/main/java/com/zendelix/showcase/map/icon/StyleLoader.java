package com.zendelix.showcase.map.icon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zendelix.showcase.map.offline.BaseMapSelection;

/**
 * Loads and prepares a {@link FeatureSourceManager} off the main thread and applies it to the
 * map on the main thread.
 *
 * @see FeatureSourceManager
 */
public abstract class StyleLoader<T extends FeatureSourceManager> {

    /**
     * Holds the last prepared instance.
     */
    private T loaded;

    /**
     * Instance to be prepared on the next call of {@link #prepare(Context)}.
     */
    private T pending;

    /**
     * Used for synchronization on the loaded/pending state.
     */
    private final Object stateLock = new Object();

    /**
     * Used for synchronization on loading and preparing.
     */
    private final Object loadLock = new Object();

    /**
     * @return the last prepared {@link FeatureSourceManager} instance, or <code>null</code>.
     */
    protected T getCurrentLayer() {
        // Read under the state lock.
        synchronized (stateLock) {
            return loaded;
        }
    }

    /**
     * @return the lock guarding the loaded and pending instances.
     */
    protected final Object getLock() {
        return stateLock;
    }

    /**
     * Sets the instance to be prepared and used on the next call of {@link #prepare(Context)}.
     *
     * @param icons the instance to use next
     */
    protected void setPending(final T icons) {
        synchronized (stateLock) {
            pending = icons;
        }
    }

    /**
     * Creates a new {@link FeatureSourceManager} instance.
     *
     * @param context context used for loading
     */
    protected abstract T loadFeatures(final Context context);

    /**
     * @return whether there is a pending instance that has not been prepared yet.
     */
    public boolean hasPending() {
        synchronized (stateLock) {
            return pending != null;
        }
    }

    /**
     * Prepares the pending instance, or a newly loaded one if nothing has been loaded yet, and
     * marks it as loaded. Does nothing if there is no pending instance and one is already loaded.
     *
     * @param context context used for loading and preparing
     */
    public void prepare(final Context context) {
        T toLoad;
        synchronized (loadLock) {
            // Pending is taken and cleared in one locked step, so an instance set by setPending after
            // this point is kept for the next call and not lost.
            synchronized (stateLock) {
                // Remove pending
                toLoad = pending;
                pending = null;

                // Skip if nothing to do
                if (toLoad == null && loaded != null) {
                    return;
                }
            }

            // Load and prepare
            // The slow load and prepare run under loadLock only, so only one thread prepares at a
            // time while setPending and hasPending are not blocked behind it.
            if (toLoad == null) {
                // Ensure we have some loaded
                toLoad = loadFeatures(context);
            }

            toLoad.prepare(context);

            // Done, mark as loaded
            synchronized (stateLock) {
                // Loaded is replaced only after prepare has finished, so applyUpdate never picks up an
                // instance that is still being prepared.
                loaded = toLoad;
            }
        }
    }

    /**
     * Applies the loaded instance to the map on the main thread.
     *
     * @param style    the map
     * @param baseMap  currently selected base map
     * @param loadMode the {@link LoadMode} to apply with
     */
    public void applyToMap(final Fragment fragment, final BaseMapSelection baseMap, final MapboxMap style,
            final LoadMode loadMode) {
        // Ensure we are on the right thread
        final Runnable updater = () -> applyUpdate(fragment, baseMap, style, loadMode);
        // Off the main thread the update is posted and runs later, so it applies whatever is
        // loaded at that time, which may be newer than at the call.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            updater.run();
        } else {
            new Handler(Looper.getMainLooper()).post(updater);
        }
    }

    private void applyUpdate(final Fragment fragment, final BaseMapSelection baseMap, final MapboxMap style,
            final LoadMode mode) {
        // The lock is held across the map update, so a prepare that finishes meanwhile waits to
        // publish its instance until this apply is done.
        synchronized (stateLock) {
            // Skip apply if nothing is loaded and prepared yet
            if (loaded != null && loaded.isPrepared()) {
                loaded.applyToMap(fragment, baseMap, style, mode);
            }
        }
    }

    /**
     * Mode used when applying the data to the map.
     */
    public enum LoadMode {

        LOAD,

        UPDATE
    }

}
