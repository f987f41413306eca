/*
 * Pages detailed OOIs from an OoiDataSource, which supplies both the broadcast filters and the
 * loading. fetchPager delegates to loadDetails with the listener wrapped in a ResultListener.
 * Actions are never handled.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.paging.Pager
import com.zendelix.showcase.content.snippet.query.OoiDataSource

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
     * A getter that always returns false, so performAction's when block never runs.
     */
    val isActionEnabled: Boolean get() = false

    override fun performAction(action: PagerAction) {
        if (isActionEnabled) {
            // no source type handles actions
            when (dataSource.type) {
                OoiDataSource.DataSourceType.BASKET,
                OoiDataSource.DataSourceType.ID_LIST,
                OoiDataSource.DataSourceType.FILTER,
                OoiDataSource.DataSourceType.CONTENT_QUERY,
                OoiDataSource.DataSourceType.RELATED_QUERY,
                OoiDataSource.DataSourceType.REPOSITORY_QUERY,
                OoiDataSource.DataSourceType.AVALANCHE_REPORT_QUERY,
                OoiDataSource.DataSourceType.PROJECT_BASKETS_QUERY,
                OoiDataSource.DataSourceType.COMMENT_ANSWERS,
                OoiDataSource.DataSourceType.IMAGES,
                OoiDataSource.DataSourceType.USER_RECOMMENDATIONS_QUERY,
                OoiDataSource.DataSourceType.ALL_CHALLENGES,
                OoiDataSource.DataSourceType.OFFLINE_MAPS -> {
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
        // forceUpdate true gives the UPDATE policy. False passes null caching options, leaving the
        // choice to loadDetails.
        val cachingOptions = if (forceUpdate) {
            CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
        } else {
            null
        }
        dataSource.loadDetails(
            oa,
            pageSize,
            cachingOptions,
            ResultListener(listener),
        )
    }

}
