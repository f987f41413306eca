/*
 * Searches a category tree depth-first for nodes whose ids are in a set and returns them in
 * pre-order; findCategory reuses the same search for a single id.
 */
package com.zendelix.sdk.utils.extensions

import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.utils.CollectionUtils

@Suppress("unused")
fun CategoryTree.findCategories(ids: Collection<String>): List<CategoryTree> {
    val matches = mutableListOf<CategoryTree>()

    if (ids.contains(id)) {
        matches.add(this)
    }

    for (category in categories) {
        when {
            // A matching child is added by its own recursive call, together with any matching
            // descendants, so it is not added a second time here.
            ids.contains(category.id) -> matches.addAll(category.findCategories(ids))
            category.categories.isNotEmpty() -> {
                matches.addAll(
                    category.findCategories(ids)
                )
            }
            else -> continue
        }
    }

    return matches
}

@Suppress("unused")
fun CategoryTree.findCategory(id: String): CategoryTree? {
    return findCategories(CollectionUtils.wrap(id)).firstOrNull()
}
