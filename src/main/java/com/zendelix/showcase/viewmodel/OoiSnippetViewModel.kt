/*
 * Paged list view model for OOI snippets, driven by an OoiDataSource parcelable stored in the
 * arguments under the ooi_data_source key.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.content.snippet.query.OoiDataSource
import com.zendelix.showcase.livedata.OoiSnippetListViewModel
import com.zendelix.showcase.livedata.PagedLiveData

class OoiSnippetViewModel(application: Application) : IdentifiableListViewModel<OoiSnippet>(application) {
    override fun hasDataSource(arguments: Bundle?): Boolean {
        return arguments?.getParcelable<OoiDataSource>("ooi_data_source") != null
    }

    override fun createDataSource(arguments: Bundle?): PagedLiveData<OoiSnippet>? {
        // Both hasDataSource and this method read the same key, so a Bundle without it produces no
        // list here and null is returned.
        val dataSource = arguments?.getParcelable<OoiDataSource>("ooi_data_source")
            ?: return null

        return OoiSnippetListViewModel(getApplication(), 50, dataSource)
    }
}
