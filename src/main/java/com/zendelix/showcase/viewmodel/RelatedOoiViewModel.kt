/*
 * Loads the OOIs related to one OOI through the contents client's related query, restricted to the
 * CHALLENGES type, and exposes them as LiveData. The inner LiveData is created and registered on
 * the first loadRelatedOois call and then cached, so later calls with another id still return the
 * first one. onCleared unregisters it.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.livedata.BroadcastLiveData

/**
 * This `ViewModel` allows loading related OOIs in one go.
 */
class RelatedOoiViewModel(application: Application) : AndroidViewModel(application) {

    private var relatedOois: BroadcastLiveData<List<OoiDetailed>?>? = null

    fun loadRelatedOois(ooiId: String): LiveData<List<OoiDetailed>?> =
        relatedOois ?: RelatedOoiLiveData(ooiId, getApplication()).also {
            relatedOois = it
            it.register()
        }

    override fun onCleared() {
        super.onCleared()
        relatedOois?.unregister()
    }

    private class RelatedOoiLiveData(private val ooiId: String, application: Application) :
        BroadcastLiveData<List<OoiDetailed>?>(application) {

        override fun update() {
            // A plain update passes no caching options, while refreshData passes the UPDATE
            // policy; both build the same query.
            fetchRelated(null)
        }

        override fun refreshData() {
            val cachingOptions = CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE)
                .build()
            fetchRelated(cachingOptions)
        }

        private fun fetchRelated(cachingOptions: CachingOptions?) {
            val query = RelatedQuery.builder()
                .id(ooiId)
                .type(RelatedQuery.Type.CHALLENGES)
                .build()

            // The result, which may be null, is handed to postResult unchanged, and that sets it
            // as the LiveData value.
            client.contents().related.findOois(query, cachingOptions).async {
                postResult(it)
            }
        }

        private fun postResult(result: List<OoiDetailed>?) {
            setValue(result)
        }
    }
}
