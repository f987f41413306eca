/*
 * Loads the project's Discover page through the client and exposes it as LiveData. getPage creates
 * and registers one ProjectPageLiveData and caches it. load and refresh act on that instance, and
 * onCleared unregisters it.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.showcase.livedata.BroadcastLiveData

/**
 * A ViewModel that loads a project "Discover" page for the showcase app.
 */
class ProjectPageViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Stays null until getPage runs, so load and refresh have no effect before then.
     */
    private var pageLiveData: BroadcastLiveData<ProjectPage?>? = null

    fun getPage(): LiveData<ProjectPage?> {
        var result = pageLiveData
        if (result != null) {
            return result
        }

        result = ProjectPageLiveData(getApplication())
        pageLiveData = result
        result.register()

        return result
    }

    override fun onCleared() {
        super.onCleared()

        pageLiveData?.unregister()
    }

    /**
     * Load the page.
     */
    fun load() {
        pageLiveData?.update()
    }

    /**
     * Refresh the page data.
     */
    fun refresh() {
        pageLiveData?.refreshData()
    }

    private class ProjectPageLiveData(application: Application) : BroadcastLiveData<ProjectPage?>(application, null) {

        /**
         * Loads with the default caching options and sets the page, which may be null, as the new
         * value through postPage.
         */
        override fun update() {
            getClient().project()
                .loadPage(ProjectPage.Type.DISCOVER_PAGE)
                .async { page -> postPage(this, page) }
        }

        private fun postPage(target: ProjectPageLiveData, page: ProjectPage?) {
            target.value = page
        }

        /**
         * Makes the same request as update() but with the UPDATE caching policy; the loaded page,
         * which may be null, replaces the current value.
         */
        override fun refreshData() {
            getClient().project()
                .loadPage(
                    ProjectPage.Type.DISCOVER_PAGE,
                    CachingOptions.builder()
                        .policy(CachingOptions.Policy.UPDATE)
                        .build()
                )
                .async { page -> postRefreshedPage(this, page) }
        }

        private fun postRefreshedPage(target: ProjectPageLiveData, page: ProjectPage?) {
            target.value = page
        }
    }
}
