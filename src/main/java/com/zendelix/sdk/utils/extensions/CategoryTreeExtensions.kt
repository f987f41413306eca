package com.zendelix.sdk.utils.extensions

import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.utils.CollectionUtils

@Suppress("unused")
fun CategoryTree.findCategories(ids: Collection<String>): List<CategoryTree> {
    val t = mutableListOf<CategoryTree>()

    if (ids.contains(id)) {
        t.add(this)
    }

    for (category in categories) {
        when {
            ids.contains(category.id) -> t.addAll(category.findCategories(ids))
            category.categories.isNotEmpty() -> {
                t.addAll(
                    category.findCategories(ids)
                )
            }
            else -> continue
        }
    }

    return t
}

@Suppress("unused")
fun CategoryTree.findCategory(id: String): CategoryTree? {
    // Returns the first match in tree order, or null when no category has this id.
    return findCategories(CollectionUtils.wrap(id)).firstOrNull()
}
