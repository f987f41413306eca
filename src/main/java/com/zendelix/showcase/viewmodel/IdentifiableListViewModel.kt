/*
 * Base for view models that show a paged list of Identifiable items. Subclasses decide from the
 * fragment arguments whether a list can exist and build its PagedLiveData. getDataSource creates,
 * registers and caches that source once and returns the cached one afterwards. The remaining
 * methods forward paging, refresh, data replacement and pager actions to the current source and do
 * nothing while there is none. detach drops the source so that the next getDataSource call builds
 * a new one.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.showcase.livedata.PagedLiveData
import com.zendelix.showcase.livedata.PagedLiveData.PagerAction

abstract class IdentifiableListViewModel<T : Identifiable>(application: Application) :
    AndroidViewModel(application) {

    abstract fun hasDataSource(arguments: Bundle?): Boolean

    abstract fun createDataSource(arguments: Bundle?): PagedLiveData<T>?

    private var dataSource: PagedLiveData<T>? = null

    fun getDataSource(arguments: Bundle?): PagedLiveData<T>? {
        /*
         * If the expected arguments are not set yet we don't have a list and therefore
         * we return null.
         */
        if (!hasDataSource(arguments)) {
            return null
        }

        // The cached source is returned even if the arguments have changed since it was built;
        // call detach first to get one built from new arguments.
        dataSource?.let {
            return it
        }

        val newDataSource = createDataSource(arguments)
        if (newDataSource != null) {
            newDataSource.register()
            dataSource = newDataSource
        }
        return newDataSource
    }

    override fun onCleared() {
        super.onCleared()

        dataSource?.unregister()
    }

    fun start() {
        dataSource?.queryNextPage()
    }

    fun stop() {
        dataSource?.refreshData()
    }

    fun detach(lifecycleOwner: LifecycleOwner) {
        dataSource?.removeObservers(lifecycleOwner)
        dataSource?.unregister()
        dataSource = null
    }

    fun release() {
        dataSource?.clear()
    }

    /** Loads the list again from its first page. */
    fun reload() {
        dataSource?.reload()
    }

    fun performAction(pagerAction: PagerAction) = setListener(pagerAction)

    fun setItems(listData: List<T>) {
        dataSource?.replaceData(listData)
    }

    fun clearListener() {
        setListener(null)
    }

    /**
     * A null action maps to performDelete on the data source and any other action to
     * performAction; clearListener relies on the null case.
     */
    fun setListener(pagerAction: PagerAction? = null) {
        when (pagerAction) {
            null -> dataSource?.performDelete()
            else -> dataSource?.performAction(pagerAction)
        }
    }

    companion object
}
