/*
 * Hands out four lists of platform data, each from its own BroadcastLiveData subclass whose update
 * asks client.platformData() for one kind of object and stores the async result as the LiveData
 * value. Each getter builds and registers its loader on first access and returns the same instance
 * afterwards. After resetCache drops the loaders, the next access builds and registers fresh ones.
 * onCleared unregisters whatever loaders are held at that time.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.showcase.livedata.BroadcastLiveData

/**
 * Supplies reusable [LiveData] for common platform objects, e.g. poles, footings etc.
 */
class PlatformObjectsViewModel(application: Application) : AndroidViewModel(application) {

    private var polesLoader: BroadcastLiveData<List<PlatformDataObject>>? = null
    private var mountingsLoader: BroadcastLiveData<List<PlatformDataObject>>? = null
    private var footingsLoader: BroadcastLiveData<List<PlatformDataObject>>? = null
    private var reachabilitiesLoader: BroadcastLiveData<List<PlatformDataObject>>? = null

    val poles: LiveData<List<PlatformDataObject>> get() {
        // The loader is registered before it is stored, and later reads return it without
        // registering again; reading poles twice yields the same object.
        if (polesLoader != null) return polesLoader!!

        return PolesLoader(getApplication()).also {
            it.register()
            polesLoader = it
        }
    }

    val mountings: LiveData<List<PlatformDataObject>> get() {
        if (mountingsLoader != null) return mountingsLoader!!

        return MountingsLoader(getApplication()).also {
            it.register()
            mountingsLoader = it
        }
    }

    val footings: LiveData<List<PlatformDataObject>> get() {
        if (footingsLoader != null) return footingsLoader!!

        return FootingsLoader(getApplication()).also {
            it.register()
            footingsLoader = it
        }
    }

    val reachabilities: LiveData<List<PlatformDataObject>> get() {
        if (reachabilitiesLoader != null) return reachabilitiesLoader!!

        return ReachabilitiesLoader(getApplication()).also {
            it.register()
            reachabilitiesLoader = it
        }
    }

    /**
     * Loaders will be reset, which means that their data
     * will be reloaded from the backend.
     */
    fun resetCache() {
        // Setting each field to null is what makes the next getter read create a new loader;
        // unregistering alone would keep returning the old one.
        polesLoader?.unregister()
        polesLoader = null
        // Loaders dropped here are unregistered first, and the LiveData handed out before keeps its
        // old data.
        mountingsLoader?.unregister()
        mountingsLoader = null
        footingsLoader?.unregister()
        footingsLoader = null
        reachabilitiesLoader?.unregister()
        reachabilitiesLoader = null
    }

    override fun onCleared() {
        super.onCleared()
        // Loaders dropped by resetCache were unregistered there, so only the ones held now need it
        // here.
        polesLoader?.unregister()
        mountingsLoader?.unregister()
        footingsLoader?.unregister()
        reachabilitiesLoader?.unregister()
    }

    /**
     * Loads a list of [PlatformDataObject]s for poles.
     */
    private class PolesLoader(
        application: Application
    ) : BroadcastLiveData<List<PlatformDataObject>>(application) {

        override fun update() {
            // The result replaces the LiveData value only when the async callback fires, so until
            // then observers see the previous list, or none.
            client.platformData().loadPoles().async { result ->
                value = result
            }
        }
    }

    /**
     * Loads a list of [PlatformDataObject]s for mountings.
     */
    private class MountingsLoader(
        application: Application
    ) : BroadcastLiveData<List<PlatformDataObject>>(application) {

        override fun update() {
            client.platformData().loadMountings().async { result ->
                value = result
            }
        }
    }

    /**
     * Loads a list of [PlatformDataObject]s for footings.
     */
    private class FootingsLoader(
        application: Application
    ) : BroadcastLiveData<List<PlatformDataObject>>(application) {

        override fun update() {
            client.platformData().loadFootings().async { result ->
                value = result
            }
        }
    }

    /**
     * Loads a list of [PlatformDataObject]s for reachabilities.
     */
    private class ReachabilitiesLoader(
        application: Application
    ) : BroadcastLiveData<List<PlatformDataObject>>(application) {

        override fun update() {
            client.platformData().loadReachabilities().async { result ->
                value = result
            }
        }
    }
}
