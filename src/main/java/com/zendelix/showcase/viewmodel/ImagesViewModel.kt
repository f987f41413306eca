/*
 * Serves a list of images that observers see at once and that is then updated element by element
 * as a pager loads detailed versions. The composite is built once and cached in the view model,
 * and onCleared unregisters it.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.livedata.CompositeLiveData
import com.zendelix.showcase.livedata.OoiDetailedPager
import com.zendelix.showcase.content.snippet.query.IdListOoiDataSource
import com.zendelix.showcase.content.snippet.query.OoiDataSource

class ImagesViewModel(application: Application) : AndroidViewModel(application) {
    private var cachedImages: CompositeLiveData<List<Image>>? = null

    fun loadImages(images: List<Image>): LiveData<List<Image>> {
        // Any later call returns the first composite, even when it passes a different list.
        cachedImages?.let {
            return it
        }
        val dataSource: OoiDataSource = IdListOoiDataSource(CollectionUtils.asIdList(images))
        dataSource.startIndex = images.size
        val loadedImages =
            OoiDetailedPager(getApplication(), images.size, dataSource)
        val androidImages = CompositeLiveData<List<Image>>(getApplication())
        cachedImages = androidImages
        // Seeding the composite with the given list lets observers show the images before any page
        // arrives.
        androidImages.value = images
        androidImages.addSources(
            loadedImages
        ) { pagedResult ->
            val newImages = pagedResult?.allElements ?: return@addSources
            // Order and length stay those of the input list. Each image is swapped for a loaded
            // element with the same id only if that element is an Image; otherwise the original
            // stays. A null paged result is ignored.
            androidImages.value = images.map { image ->
                newImages.find { it?.id == image.id } as? Image ?: image
            }
        }
        androidImages.register()
        return androidImages
    }

    override fun onCleared() {
        super.onCleared()
        cachedImages?.unregister()
    }
}
