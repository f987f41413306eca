/*
 * Edits a facility held by a FacilityPager, using the same builder-copy edit as the other editors.
 * Documents are added, removed or created through that pager. Each document call runs inside the
 * callback given to the pager's observeForeverOnce rather than immediately.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.showcase.framework.extensions.observeForeverOnce
import com.zendelix.showcase.livedata.FacilityPager
import com.zendelix.showcase.livedata.OoiDetailedEditor

class FacilityViewModel(application: Application) : EditOoiViewModel<Facility, Facility.Builder>(application) {

    override fun createSource(
        application: Application,
        id: String?,
        bundle: Bundle?,
        args: Bundle?
    ): OoiDetailedEditor<Facility> {
        return FacilityPager(application, id, args)
    }

    override fun edit(block: (Facility.Builder, Facility) -> Unit) {
        // A null facility leaves edited unchanged.
        repositoryLiveData.observeForeverOnce { facility ->
            if (facility == null) return@observeForeverOnce
            val builder = facility.newBuilder()
            block(builder, facility)
            repositoryLiveData.edited = builder.build()
        }
    }

    fun addDocument(document: Document) {
        // When the source is not a FacilityPager, this call does nothing, and the same holds for
        // removeDocument and fetchDocument. In that case fetchDocument never invokes callback.
        val repository = repositoryLiveData as? FacilityPager
        if (repository != null) {
            repository.observeForeverOnce {
                repository.createAndAddDocument(document)
            }
        }
    }

    fun removeDocument(document: Document) {
        val repository = repositoryLiveData as? FacilityPager
        if (repository != null) {
            repository.observeForeverOnce {
                repository.removeDocument(document)
            }
        }
    }

    fun fetchDocument(uri: String, callback: (Document?) -> Unit) {
        val repository = repositoryLiveData as? FacilityPager
        if (repository != null) {
            repository.observeForeverOnce {
                callback(repository.newDocument(uri))
            }
        }
    }
}
