/*
 * Serves a screen's status data through up to three live loaders: the ooi detail, its
 * availabilities and its content reach report. Each observe method builds its loader on the first
 * call, stores it in a field and registers it, so later calls share one instance. reload and
 * refresh then fan out to whichever loaders exist, and onCleared unregisters them when the view
 * model is discarded.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.contentreach.ContentReachReport
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.OoiDetailLiveData

class OoiStatusViewModel(application: Application) : AndroidViewModel(application) {

    // region ---------------------------------------------------------------------------------- DetailLoader

    private var detailLoader: OoiDetailLiveData? = null

    /**
     * The first call builds, stores and registers the loader; any later call returns that same
     * instance, whatever id, type or query it is given.
     */
    fun observeDetail(id: String, type: OoiType?, searchQuery: String?): LiveData<OoiDetailed?> {
        return detailLoader ?: OoiDetailLiveData(getApplication(), id, type, searchQuery).apply {
            detailLoader = this
            register()
        }
    }

    // endregion

    // region ---------------------------------------------------------------------------------- Availability

    class AvailabilityLoader(
        private val id: String,
        private val type: OoiType,
        application: Application,
    ) : BroadcastLiveData<List<Availability>?>(application) {

        /**
         * Loads availabilities for the stored id and type and publishes the result from the async
         * callback, so observers may receive null.
         */
        override fun update() {
            client
                .contents()
                .availability
                .loadAvailabilities(id, type)
                .async(this::publishAvailabilities)
        }

        private fun publishAvailabilities(availabilities: List<Availability>?) {
            value = availabilities
        }
    }

    private var availabilityLoader: BroadcastLiveData<List<Availability>?>? = null

    /**
     * Same lazy pattern as observeDetail: the arguments only take effect on the first call.
     */
    fun observeAvailability(id: String, type: OoiType): LiveData<List<Availability>?> {
        return this.availabilityLoader ?: AvailabilityLoader(id, type, getApplication()).apply {
            availabilityLoader = this
            register()
        }
    }

    // endregion

    // region ---------------------------------------------------------------------------------- ContentReach

    class ContentReachLoader(
        private val id: String,
        application: Application
    ) : BroadcastLiveData<ContentReachReport?>(application, null) {

        override fun update() {
            client
                .contentReach()
                .loadReport(id)
                .async(this::publishReport)
        }

        override fun refreshData() {
            // Differs from update only in passing caching options with the UPDATE policy to the
            // same report load for this id.
            val cachingOptions = CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
            client
                .contentReach()
                .loadReport(id, cachingOptions)
                .async(this::publishRefreshedReport)
        }

        private fun publishReport(report: ContentReachReport?) {
            value = report
        }

        private fun publishRefreshedReport(report: ContentReachReport?) {
            value = report
        }
    }

    private var reachLoader: BroadcastLiveData<ContentReachReport?>? = null

    fun observeContentReach(id: String): LiveData<ContentReachReport?> {
        return this.reachLoader ?: ContentReachLoader(id, getApplication()).apply {
            reachLoader = this
            register()
        }
    }

    // endregion

    override fun onCleared() {
        super.onCleared()
        // The ?. skips any loader whose observe method was never called, since its field is still
        // null.
        detailLoader?.unregister()
        availabilityLoader?.unregister()
        reachLoader?.unregister()
    }

    fun reload() {
        // Re-runs update on each loader created so far; refresh below calls refreshData on them
        // instead.
        detailLoader?.update()
        availabilityLoader?.update()
        reachLoader?.update()
    }

    fun refresh() {
        detailLoader?.refreshData()
        availabilityLoader?.refreshData()
        reachLoader?.refreshData()
    }

}
