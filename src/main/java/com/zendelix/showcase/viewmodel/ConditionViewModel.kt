/*
 * Backs the condition editing screen. createSource builds a ConditionPager whose API parameters
 * carry a current inspection timestamp, and edit changes the value that pager delivers through a
 * builder copy. Three further loaders, one for the detail object and two for category trees, are
 * each created on first request, registered, cached in a field and unregistered in onCleared.
 * discardChanges also asks the detail loader to update.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.framework.extensions.observeForeverOnce
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.livedata.ConditionPager
import com.zendelix.showcase.livedata.OoiDetailLiveData
import com.zendelix.showcase.livedata.OoiDetailedEditor

class ConditionViewModel(application: Application) : EditOoiViewModel<Condition, Condition.Builder>(application) {

    private var detailLoader: OoiDetailLiveData? = null

    private var routingTourTreeLoader: CategoryTreeLiveData? = null
    private var conditionTreeLoader: CategoryTreeLiveData? = null

    override fun createSource(
        application: Application,
        id: String?,
        bundle: Bundle?,
        args: Bundle?
    ): OoiDetailedEditor<Condition> {
        // The timestamp is put first so that putAll can overwrite it: if args holds
        // "dayOfInspection", the caller's value replaces the generated one, and if args is null
        // only the timestamp is sent.
        val apiParameters = Bundle().apply {
            putString("dayOfInspection", TimestampUtils.iso8601Timestamp())
            args?.let { putAll(it) }
        }

        return ConditionPager(application, id, apiParameters)
    }

    override fun edit(block: (Condition.Builder, Condition) -> Unit) {
        // The edit runs in the callback given to observeForeverOnce. A null condition drops the
        // edit; otherwise block changes the builder copy and its build result is stored as edited.
        repositoryLiveData.observeForeverOnce { condition ->
            if (condition == null) return@observeForeverOnce
            val builder = condition.newBuilder()
            block(builder, condition)
            repositoryLiveData.edited = builder.build()
        }
    }

    /**
     * Loads the [OoiDetailed] object for the given id.
     */
    fun loadDetail(parentId: String): LiveData<OoiDetailed> {
        // Once created, the cached loader is returned for any parentId passed later, so only the
        // first id is loaded.
        if (detailLoader != null) return detailLoader!!

        return OoiDetailLiveData(getApplication(), parentId).also {
            it.register()
            detailLoader = it
        }
    }

    fun getRoutingTourTree(): LiveData<CategoryTree> {
        if (routingTourTreeLoader != null) return routingTourTreeLoader!!

        return CategoryTreeLiveData(getApplication(), CategoryTreeLiveData.TreeType.ROUTING_TOUR_TREE).also {
            it.register()
            routingTourTreeLoader = it
        }
    }

    fun getConditionTree(): LiveData<CategoryTree> {
        if (conditionTreeLoader != null) return conditionTreeLoader!!

        return CategoryTreeLiveData(getApplication(), CategoryTreeLiveData.TreeType.CONDITION_TREE, false).also {
            it.register()
            conditionTreeLoader = it
        }
    }

    override fun onCleared() {
        super.onCleared()
        detailLoader?.unregister()
        routingTourTreeLoader?.unregister()
        conditionTreeLoader?.unregister()
    }

    /**
     * Discards the changes and reloads the [OoiDetailed] object, if it was loaded.
     */
    override fun discardChanges() {
        super.discardChanges()
        detailLoader?.update()
    }
}
