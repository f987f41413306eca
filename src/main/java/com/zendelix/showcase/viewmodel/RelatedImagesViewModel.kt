package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.livedata.BroadcastLiveData

class RelatedImagesViewModel(application: Application) : AndroidViewModel(application) {

    private var cachedImages: BroadcastLiveData<List<Image>>? = null

    fun getImages(id: String): LiveData<List<Image>> {
        val cachedImages = cachedImages
        // Once created, the same list is returned for every later call, whatever id is passed.
        if (cachedImages != null) {
            return cachedImages
        }

        val images = CommunityImagesLiveData(
            id,
            getApplication()
        )
        // Registered once here and unregistered only in onCleared.
        images.register()

        this.cachedImages = images

        return images
    }

    fun refresh() {
        // Reloads with default caching.
        cachedImages?.update()
    }

    fun forceRefresh() {
        // Reloads through the update caching policy.
        cachedImages?.refreshData()
    }

    override fun onCleared() {
        super.onCleared()

        cachedImages?.unregister()
    }

    private class CommunityImagesLiveData(
        private val id: String,
        application: Application
    ) : BroadcastLiveData<List<Image>>(application) {

        private fun loadImages(cachingOptions: CachingOptions?) {
            val query = RelatedQuery.builder()
                .id(id)
                .type(RelatedQuery.Type.COMMUNITY_IMAGES)
                .count(500)
                .startIndex(0)
                .sortBy(RelatedQuery.SortBy.CREATED_AT)
                .build()
            client.contents().related.findOois(query, cachingOptions)
                .async { result ->
                    result?.filterIsInstance<Image>()
                        .let {
                            // A null result is published as null rather than an empty list.
                            setValue(it)
                        }
                }
        }

        override fun update() {
            loadImages(null)
        }

        override fun refreshData() {
            loadImages(
                CachingOptions.builder()
                    .policy(CachingOptions.Policy.UPDATE)
                    .maxStale(-1)
                    .build()
            )
        }
    }
}
