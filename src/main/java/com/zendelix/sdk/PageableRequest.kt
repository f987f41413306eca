package com.zendelix.sdk

import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.Pager

/**
 * A request whose result is a list of identifiable items and that can also be walked page by page.
 */
interface PageableRequest<T : Identifiable> : BaseRequest<@JvmSuppressWildcards List<T>> {

    /**
     * Convenience method to create a pager from the request.
     */
    fun pager(pageSize: Int): Pager<T>
}
