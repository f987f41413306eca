/*
 * Exposes two LiveData sources for the challenges screen, each created lazily and driven by
 * broadcasts: the project's challenges page and the list of detailed challenges loaded from the
 * repository. Each source is built and registered on the first call to its getter, then reused.
 * Both listen for the two sync manager reset actions and for challenge create, update and delete
 * broadcasts built with "*". load() and refresh() act only on sources that already exist, and
 * onCleared unregisters them.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.showcase.livedata.BroadcastLiveData

class ChallengesViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null until the matching getter first runs; load, refresh and onCleared skip a field while it
     * is null.
     */
    private var challengePageData: ChallengePageLiveData? = null
    private var challengeListData: ChallengeListLiveData? = null

    fun getChallengePage(): LiveData<ProjectPage> {
        // Created once, so later calls return the same instance without registering it again.
        if (challengePageData == null) {
            val app = getApplication<Application>()
            val intentFilters = arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*")
            )

            // The filter array is spread into the vararg parameter, so this source reacts to all
            // five filters.
            val liveData = ChallengePageLiveData(app, *intentFilters)
            challengePageData = liveData
            liveData.register()
        }
        // Set either above or by an earlier call; nothing in this class clears it afterwards.
        return challengePageData!!
    }

    fun getChallengeList(): LiveData<List<OoiDetailed>> {
        // Uses the same lazy pattern and filters as the page source, but this source reads from
        // the repository instead of the project client.
        if (challengeListData == null) {
            val app = getApplication<Application>()
            val intentFilters = arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*")
            )

            val liveData = ChallengeListLiveData(app, *intentFilters)
            challengeListData = liveData
            liveData.register()
        }
        return challengeListData!!
    }

    override fun onCleared() {
        super.onCleared()

        // Only sources that were created get unregistered; the fields keep their references
        // afterwards.
        challengeListData?.unregister()
        challengePageData?.unregister()
    }

    /**
     * Reloads both sources with default caching; does nothing for a source whose getter hasn't
     * been called yet.
     */
    fun load() {
        challengeListData?.update()
        challengePageData?.update()
    }

    /**
     * Works like load, but requests data with the UPDATE caching policy.
     */
    fun refresh() {
        challengeListData?.refreshData()
        challengePageData?.refreshData()
    }

    /**
     * A nested class, so it relies only on the inherited client; ChallengeListLiveData is inner
     * because it reaches the outer view model's application.
     */
    class ChallengePageLiveData(application: Application, vararg intentFilters: IntentFilter) : BroadcastLiveData<ProjectPage>(application, intentFilters) {

        override fun update() {
            client.project()
                    .loadPage(ProjectPage.Type.CHALLENGES_PAGE)
                    .async { projectPage -> value = projectPage }
        }

        /**
         * Loads the same page as update but passes CachingOptions with policy UPDATE; the async
         * callback sets value when the result arrives.
         */
        override fun refreshData() {
            client.project()
                    .loadPage(ProjectPage.Type.CHALLENGES_PAGE, CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
                    .async { projectPage -> value = projectPage }
        }
    }

    inner class ChallengeListLiveData(application: Application, vararg intentFilters: IntentFilter) : BroadcastLiveData<List<OoiDetailed>>(application, intentFilters) {

        override fun update() {
            // Builds the query with no options set and writes the loaded list into value in the
            // async callback.
            RepositoryManager.instance(this@ChallengesViewModel.getApplication<Application>())
                    .challenges
                    .loadChallenges(ChallengesRepositoryQuery.builder().build())
                    .async { challenges -> value = challenges }
        }

        override fun refreshData() {
            RepositoryManager.instance(this@ChallengesViewModel.getApplication<Application>())
                    .challenges
                    .loadChallenges(ChallengesRepositoryQuery.builder().build(), CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
                    .async { challenges -> value = challenges }
        }
    }
}
