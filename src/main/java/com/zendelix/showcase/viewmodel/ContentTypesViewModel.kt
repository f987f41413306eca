/*
 * Supplies the project's content types as LiveData through a loader that is created and registered
 * on the first getContentTypes call and reused after that. reload reruns the loader's update so
 * observers receive a fresh list, and onCleared unregisters the loader.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.project.ContentType
import com.zendelix.showcase.livedata.BroadcastLiveData

class ContentTypesViewModel(application: Application) : AndroidViewModel(application) {

    private var loader: BroadcastLiveData<List<ContentType>>? = null

    fun getContentTypes(): LiveData<List<ContentType>> {
        // Copying the mutable property into a local variable lets the compiler smart cast it to
        // non-null below.
        var loader: BroadcastLiveData<List<ContentType>>? = this.loader
        if (loader == null) {
            loader = ContentTypesLoader(getApplication())
            loader.register()
            this.loader = loader
        }
        return loader
    }

    /**
     * Does nothing until getContentTypes has created the loader.
     */
    fun reload() {
        loader?.update()
    }

    override fun onCleared() {
        super.onCleared()

        loader?.unregister()
    }

    private class ContentTypesLoader(application: Application) : BroadcastLiveData<List<ContentType>>(application) {
        override fun update() {
            client.project().contentTypes().async { contentTypes ->
                setValue(contentTypes)
            }
        }
    }
}
