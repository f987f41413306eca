/*
 * Builds a paged source of detailed objects from an OoiDataSource stored in the arguments bundle
 * under "ooi_data_source". hasDataSource and createDataSource read the same key, so a bundle that
 * passes the check yields a pager.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.livedata.OoiDetailedPager
import com.zendelix.showcase.livedata.PagedLiveData
import com.zendelix.showcase.content.snippet.query.OoiDataSource

class DetailedDataSource(application: Application) : IdentifiableListViewModel<OoiDetailed>(application) {

    override fun hasDataSource(arguments: Bundle?): Boolean {
        val dataSource = arguments?.getParcelable<OoiDataSource>("ooi_data_source")
        return dataSource != null
    }

    override fun createDataSource(arguments: Bundle?): PagedLiveData<OoiDetailed>? {
        // A null bundle or a missing key returns null instead of a pager.
        val dataSource = arguments?.getParcelable<OoiDataSource>("ooi_data_source")
            ?: return null

        return OoiDetailedPager(
            getApplication(),
            10,
            dataSource,
        )
    }
}
