package com.zendelix.showcase.livedata

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.paging.Pager
import com.zendelix.showcase.content.snippet.query.OoiDataSource

/**
 * Pages detailed OOIs from any OoiDataSource. It reloads on the source's own intent filters.
 */
class OoiDetailedPager(
    application: Application,
    pageSize: Int,
    private val dataSource: OoiDataSource,
) : PagedLiveData<OoiDetailed>(
    application,
    pageSize,
    dataSource.intentFilters,
) {

    /**
     * This is always false, so performAction never does anything.
     */
    val isActionEnabled: Boolean get() = false

    /**
     * The when lists every source type with an empty branch. Adding a type to OoiDataSource.Type
     * means updating this list.
     */
    override fun performAction(action: PagerAction) {
        if (isActionEnabled) {
            // no source type handles actions
            when (dataSource.type) {
                OoiDataSource.Type.BASKET,
                OoiDataSource.Type.ID_LIST,
                OoiDataSource.Type.FILTER,
                OoiDataSource.Type.CONTENT_QUERY,
                OoiDataSource.Type.RELATED_QUERY,
                OoiDataSource.Type.REPOSITORY_QUERY,
                OoiDataSource.Type.AVALANCHE_REPORT_QUERY,
                OoiDataSource.Type.PROJECT_BASKETS_QUERY,
                OoiDataSource.Type.COMMENT_ANSWERS,
                OoiDataSource.Type.IMAGES,
                OoiDataSource.Type.USER_RECOMMENDATIONS_QUERY,
                OoiDataSource.Type.ALL_CHALLENGES,
                OoiDataSource.Type.OFFLINE_MAPS -> {
                }
            }
        }
    }

    override fun fetchPager(
        oa: OAX,
        pageSize: Int,
        forceUpdate: Boolean,
        listener: (Pager<OoiDetailed>) -> Unit,
    ) {
        // Without forceUpdate, null options leave the caching policy to the data source.
        val cachingOptions = if (forceUpdate) {
            CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
        } else {
            null
        }
        // The source loads asynchronously and reports the pager through the wrapped listener.
        dataSource.loadDetails(
            oa = oa,
            pageSize = pageSize,
            cachingOptions = cachingOptions,
            listener = ResultListener(listener),
        )
    }

}
