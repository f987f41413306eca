package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.livedata.BroadcastLiveData

/**
 * Provides the most recent assessment that the user gave to an ooi. Whenever comments change,
 * an up to date assessment for the given ooi id is loaded.
 */
class AssessmentViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This class represents an assessment, which is the most recent rating.
     */
    class Assessment(val id: String?, val assessment: Double?)

    // region ---------------------------------------------------------------------------------- BroadcastLiveData

    /**
     * This assessment loader will update comment assessment data automatically for any type of change.
     * A sync manager reset or any created, updated or deleted comment causes a new load request.
     */
    private inner class AssessmentLoader(
        private val ooiId: String,
        application: Application,
        filters: Array<IntentFilter>
    ) : BroadcastLiveData<Assessment>(application, filters) {

        /**
         * The repository lookup runs in block, off the caller's thread, and async then publishes
         * the result.
         */
        override fun update() {
            client.util()
                .block<Pair<String?, Double?>?> { fetchAssessment(ooiId) }
                .async { publishAssessment(it) }
        }

        private fun fetchAssessment(ooiId: String): Pair<String?, Double?>? {
            return RepositoryManager.instance(getApplication<Application>())
                .comments
                .getAssessmentFor(ooiId)
        }

        /**
         * A null result still publishes an Assessment, with a null id and a null value, rather
         * than a null Assessment.
         */
        private fun publishAssessment(pair: Pair<String?, Double?>?) {
            value = Assessment(pair?.first, pair?.second)
        }

    }

    // endregion

    // region ---------------------------------------------------------------------------------- current

    private var current: Pair<String, BroadcastLiveData<Assessment>>? = null

    fun observeAssessment(ooiId: String): LiveData<Assessment> {
        // The same ooi id returns the existing loader, so no second receiver is registered.
        if (current?.first == ooiId) {
            return current!!.second
        }
        // The previous loader is unregistered first, so only one ooi's broadcasts trigger loads.
        if (current != null) {
            current?.second?.unregister()
        }
        // Sync manager resets and any created, updated or deleted comment ("*") trigger a reload
        // of the assessment.
        val loader = AssessmentLoader(
            ooiId,
            getApplication(),
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.COMMENTS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*"),
            )
        )
        loader.register()
        current = Pair(ooiId, loader)
        return loader
    }

    // endregion

    override fun onCleared() {
        super.onCleared()
        // Releases the receiver of the last observed ooi when the ViewModel goes away.
        current?.second?.unregister()
    }

}
