package com.zendelix.showcase.map.overlay

import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.Pager

/**
 * Holds one page load from a pager together with everything loaded so far.
 */
class PagedResult<T : Identifiable>(

    val pager: Pager<T>,

    /**
     * All loaded elements.
     */
    val allElements: List<T>,

    /**
     * The new elements that have been loaded for the current page.
     */
    val currentPage: List<T>?,
)
