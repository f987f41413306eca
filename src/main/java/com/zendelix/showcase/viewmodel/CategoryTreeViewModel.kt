/*
 * Caches one registered CategoryTreeLiveData. The arguments apply only to the first
 * loadCategoryTree call, and later calls return the same loader. refresh asks it to update, and
 * onCleared unregisters it.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.showcase.livedata.CategoryTreeLiveData

class CategoryTreeViewModel(application: Application) : AndroidViewModel(application) {

    private var loader: CategoryTreeLiveData? = null

    fun loadCategoryTree(
        dataSource: CategoryTreeLiveData.TreeType,
        includeChildren: Boolean
    ): LiveData<CategoryTree?> = loader ?: CategoryTreeLiveData(
        getApplication(),
        dataSource,
        includeChildren
    ).also {
        it.register()
        loader = it
    }

    override fun onCleared() {
        super.onCleared()
        loader?.unregister()
    }

    fun refresh() {
        loader?.update()
    }
}
