package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.showcase.livedata.BroadcastLiveData

/**
 * Supplies reusable [LiveData] for image licenses.
 * Creates a new [ImageLicensesLoader] only if necessary and keeps it
 * as an internal field to maintain the LiveData between requests.
 */
class ImageLicensesViewModel(application: Application) : AndroidViewModel(application) {

    private var imageLicensesLoader: BroadcastLiveData<List<PlatformDataObject>>? = null

    /**
     * Creates a new [ImageLicensesLoader] only if necessary and returns its
     * [LiveData] on subsequent calls, if the loader and its data
     * is still available.
     */
    val imageLicenses: LiveData<List<PlatformDataObject>>
        get() {
            // The getter creates the loader on first read, so reading this property starts the
            // load.
            if (imageLicensesLoader != null) {
                return imageLicensesLoader!!
            }

            return ImageLicensesLoader(getApplication()).also {
                // The field is set before register, so the loader is stored as soon as it exists.
                imageLicensesLoader = it
                it.register()
            }
        }

    override fun onCleared() {
        super.onCleared()
        // Unregistered only if the property was ever read.
        imageLicensesLoader?.unregister()
    }

    /**
     * Manually trigger an update in the internal loader, if
     * there is one available.
     */
    fun refresh() {
        // Does nothing if the loader hasn't been initialized
        imageLicensesLoader?.update()
    }

    /**
     * Loads a list of [PlatformDataObject]s for image licenses.
     */
    private class ImageLicensesLoader(application: Application) : BroadcastLiveData<List<PlatformDataObject>>(application) {

        override fun update() {
            // Whatever the load returns, null included, becomes the LiveData value.
            client.platformData().loadImageLicenses().async { result ->
                value = result
            }
        }
    }
}
