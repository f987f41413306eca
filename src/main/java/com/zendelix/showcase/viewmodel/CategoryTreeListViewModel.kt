/*
 * Loads several category trees at once and publishes the categories the caller asked for as one
 * list, in the caller's order. Definitions are grouped by OoiType, so each type gets one
 * CategoryTreeLiveData loader. A CompositeLiveData observes all the loaders and emits the merged
 * list only once every group has delivered. The merged LiveData is built once and cached; refresh
 * re-triggers the loaders that still lack data, and onCleared unregisters the composite.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.core.util.Pair
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.extensions.findCategory
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.livedata.CompositeLiveData

/**
 * This ViewModel allows loading several category trees in one go.
 */
class CategoryTreeListViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Cached result, so later calls ignore new definitions and return the same LiveData.
     */
    private var mergedResult: CompositeLiveData<List<CategoryTree>?>? = null

    /**
     * Shared by all loader callbacks and filled in the caller's order as the trees arrive.
     */
    private val categoryTrees = mutableListOf<CategoryTree>()
    private val loaders = mutableListOf<CategoryTreeLiveData>()

    fun loadCategoryTrees(categoryDefinitions: List<Pair<OoiType, String>>): LiveData<List<CategoryTree>?> =
        mergedResult ?: run {
            categoryTrees.clear()
            loaders.clear()

            // For example, [(A,"1"),(B,"2"),(A,"3")] becomes {A:["1","3"], B:["2"]}, which gives
            // two loaders.
            val groupedDefinitions = categoryDefinitions
                .fold(mutableMapOf<OoiType?, MutableList<String?>>()) { acc, pair ->
                    acc.getOrPut(pair.first) { mutableListOf() }.add(pair.second)
                    acc
                }

            CompositeLiveData<List<CategoryTree>?>(getApplication()).also { result ->
                var sourceCount = 0

                for (entry in groupedDefinitions) {
                    // A definition with a null type gets no loader.
                    val treeType = CategoryTreeLiveData.TreeType.fromOoiType(entry.key ?: continue)

                    val loader = CategoryTreeLiveData(getApplication(), treeType)
                    loaders.add(loader)
                    // Per-loader flag, so only the first non-null tree from each loader adds
                    // categories.
                    var delivered = false

                    result.addSource(loader) { tree ->
                        if (tree == null) {
                            // A null tree from any loader clears the merged value.
                            result.value = null
                            return@addSource
                        }

                        // A later emission from a loader that has already delivered adds nothing;
                        // it only republishes the current list once all groups are in.
                        if (delivered) {
                            if (sourceCount == groupedDefinitions.size) {
                                mergedResult?.value = categoryTrees.toList()
                            }
                            return@addSource
                        }
                        delivered = true

                        for (categoryId in entry.value) {
                            tree.findCategory(categoryId ?: continue)?.let {
                                // Add the category at the correct position, so the order
                                // is consistent with the order defined by the caller
                                val index = categoryDefinitions.indexOfFirst { it.first == entry.key && it.second == categoryId }
                                // With [(A,"1"),(B,"2"),(A,"3")], if B loads first, "2" has index
                                // 1, coerced to 0, giving [2]. When A loads, "1" goes to 0, giving
                                // [1,2], and "3" goes to 2, giving [1,2,3]. Ids not found in the
                                // tree are skipped.
                                categoryTrees.add(index.coerceIn(0, categoryTrees.size), it)
                            }
                        }

                        // Counts the groups that have delivered; the merged list is published when
                        // this count equals the number of groups.
                        sourceCount++

                        if (sourceCount == groupedDefinitions.size) {
                            mergedResult?.value = categoryTrees.toList()
                        }
                    }
                }

                // Assigned before register so that the callbacks, which publish through
                // mergedResult, find it set.
                mergedResult = result
                result.register()
            }
        }

    override fun onCleared() {
        mergedResult?.unregister()

        super.onCleared()
    }

    // Reload only the sources that have no data yet
    fun refresh() {
        for (loader in loaders) {
            // A null value means the loader has not loaded yet or delivered nothing.
            if (loader.value == null) {
                loader.update()
            }
        }
    }
}
