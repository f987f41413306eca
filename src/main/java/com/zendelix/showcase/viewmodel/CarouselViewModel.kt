/*
 * Exposes a single carousel to the UI as LiveData, loaded by a private BroadcastLiveData subclass
 * whose update fetches it asynchronously and sets the result. The loader is created and registered
 * on the first getCarousel call and reused after that. onCleared unregisters it and drops the
 * reference.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.Carousel
import com.zendelix.showcase.livedata.BroadcastLiveData

class CarouselViewModel(application: Application) : AndroidViewModel(application) {

    private var carouselLoader: BroadcastLiveData<Carousel>? = null

    fun getCarousel(): LiveData<Carousel> {
        return carouselLoader ?: CarouselLoader(getApplication()).also {
            // The reference is stored before register, unlike the other view models; onCleared
            // unregisters this loader.
            carouselLoader = it
            it.register()
        }
    }

    override fun onCleared() {
        carouselLoader?.unregister()
        // Clearing the field means a later getCarousel builds and registers a new loader instead
        // of returning the unregistered one.
        carouselLoader = null
        super.onCleared()
    }

    private class CarouselLoader(application: Application) : BroadcastLiveData<Carousel>(application, null) {
        override fun update() {
            client.carousel().loadCarousel().async { carousel ->
                setValue(carousel)
            }
        }
    }
}
