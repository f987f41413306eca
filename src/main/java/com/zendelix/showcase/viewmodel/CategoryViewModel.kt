package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.showcase.livedata.BroadcastLiveData

/**
 * Supplies reusable [LiveData] for common Category items, e.g. TagGroups or ResolvableViews.
 */
class CategoryViewModel(application: Application) : AndroidViewModel(application) {

    private var tagGroupLoader: BroadcastLiveData<List<TagGroup>>? = null
    private var resolvableViewLoader: BroadcastLiveData<List<ResolvableView>>? = null

    /**
     * Category of the current tag group loader.
     */
    private var currentCategory: String? = null

    /**
     * Category of the current resolvable views loader.
     */
    private var resolvableViewCategory: String? = null

    fun loadTagGroups(category: String): LiveData<List<TagGroup>> {
        // A loader is reused only for the same category; a new category replaces it.
        if (tagGroupLoader != null && currentCategory == category) return tagGroupLoader!!

        currentCategory = category
        // The replaced loader is unregistered here; observers of the old LiveData keep its last
        // value.
        tagGroupLoader?.unregister()
        return TagGroupsLoader(category, getApplication()).also {
            it.register()
            tagGroupLoader = it
        }
    }

    fun getResolvableViews(category: String): LiveData<List<ResolvableView>> {
        if (resolvableViewLoader != null && resolvableViewCategory == category) return resolvableViewLoader!!

        resolvableViewCategory = category
        resolvableViewLoader?.unregister()
        return ResolvableViewsLoader(category, getApplication()).also {
            it.register()
            resolvableViewLoader = it
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Only the latest loader of each kind is unregistered here; earlier ones were unregistered
        // when a category change replaced them.
        tagGroupLoader?.unregister()
        resolvableViewLoader?.unregister()
    }

    /**
     * Loads a list of [TagGroup]s for the configured category.
     */
    private class TagGroupsLoader(
        private val category: String,
        application: Application
    ) : BroadcastLiveData<List<TagGroup>>(application) {

        override fun update() {
            // The result is assigned as delivered, so a null result is passed on to observers as
            // null.
            client.platformData().loadTags(category).async { result ->
                value = result
            }
        }
    }

    /**
     * Loads a list of [ResolvableView]s for the configured category.
     */
    private class ResolvableViewsLoader(
        private val category: String,
        application: Application
    ) : BroadcastLiveData<List<ResolvableView>>(application) {

        override fun update() {
            client.platformData()
                .loadResolvableViews(category)
                .async { result ->
                    value = result
                }
        }
    }
}
