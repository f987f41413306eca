/*
 * Hands out one live list of avalanche reports per list of ids and keeps at most one
 * BroadcastLiveData resource registered at a time. getAvalancheReports returns the current
 * resource while the ids equal the last ones. For new ids it unregisters the old resource, then
 * builds and registers a new AvalancheReportsResource. refresh and forceRefresh forward to that
 * resource's update and refreshData, which load through the content API and write the result into
 * value. onCleared unregisters the resource.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.showcase.livedata.BroadcastLiveData

class AvalancheViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Null until the first getAvalancheReports call, and from then on the one registered resource.
     */
    private var avalancheLiveData: BroadcastLiveData<List<AvalancheReport>>? = null
    /**
     * Compared with ==, so a different list with equal ids in the same order still reuses the
     * resource.
     */
    private var lastIds: List<String>? = null

    fun getAvalancheReports(ids: List<String>): LiveData<List<AvalancheReport>> {
        if (avalancheLiveData != null && lastIds == ids) {
            return avalancheLiveData!!
        }

        avalancheLiveData?.unregister()
        lastIds = ids
        // The old resource is unregistered before it is replaced.
        avalancheLiveData = AvalancheReportsResource(ids, getApplication())
        avalancheLiveData!!.register()

        return avalancheLiveData!!
    }

    private class AvalancheReportsResource(
        private val ids: List<String>,
        application: Application,
    ) : BroadcastLiveData<List<AvalancheReport>>(application) {
        override fun update() {
            client.contents()
                .loadAvalancheReports(ids)
                .async { reports -> postReports(this, reports) }
        }

        /**
         * Same load as update but with the UPDATE caching policy; both paths set value the same
         * way.
         */
        override fun refreshData() {
            client.contents()
                .loadAvalancheReports(ids, CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
                .async { reports -> postReportsForced(this, reports) }
        }

        companion object {
            private fun postReports(
                liveData: AvalancheReportsResource,
                reports: List<AvalancheReport>?,
            ) {
                liveData.value = reports
            }

            private fun postReportsForced(
                liveData: AvalancheReportsResource,
                reports: List<AvalancheReport>?,
            ) {
                liveData.value = reports
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        avalancheLiveData?.unregister()
    }

    /**
     * Both refresh methods do nothing before the first getAvalancheReports call.
     */
    fun refresh() {
        avalancheLiveData?.update()
    }

    fun forceRefresh() {
        avalancheLiveData?.refreshData()
    }
}
