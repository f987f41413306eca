/*
 * Edits a facility through the facilities and foreign facilities repositories. It selects
 * broadcasts the same way as ConditionPager, using FACILITIES and FOREIGN_FACILITIES. It also
 * edits the facility's document list: each change copies the current value into a builder, adds or
 * removes a document, and passes the result to setTemporaryValue. Every document method returns
 * false or null when no value is loaded.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

class FacilityPager(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?,
) : OoiDetailedEditor<Facility>(
    application = application,
    repository = RepositoryManager.instance(application).facilities,
    foreignRepository = RepositoryManager.instance(application).foreignFacilities,
    ooiId = ooiId,
    initialArgs = initialArgs,
    if (ooiId != null) {
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FACILITIES, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, ooiId),
        )
    } else {
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FACILITIES, "*")
        )
    }
) {

    override fun applyEdits(data: Facility, block: OoiDetailedBuilder<*, *>.() -> Unit): Facility {
        val builder = data.newBuilder().apply {
            block()
        }

        return builder.build()
    }

    fun addDocument(document: Document): Boolean {
        // With no current value, nothing changes and false is returned. The literal true is passed
        // unchanged to the builder's addDocument.
        val builder = value?.newBuilder() ?: return false
        setTemporaryValue(builder.addDocument(document, true).build())
        return true
    }

    fun createAndAddDocument(document: Document): Boolean {
        // True means the create request was started, not that the document was added. The document
        // is added later, in onDocumentCreated. False comes from a missing value or a null result
        // from createDocument.
        value ?: return false
        activeRepository.createDocument(document)
                ?.async {
                    onDocumentCreated(it)
                } ?: return false
        return true
    }

    private fun onDocumentCreated(document: Document?) {
        // A null async result is dropped. The addDocument result is ignored, so if the value has
        // become null by then, nothing is added and nothing reports it.
        document ?: return
        addDocument(document)
    }

    fun removeDocument(document: Document): Boolean {
        val builder = value?.newBuilder() ?: return false
        setTemporaryValue(builder.removeDocument(document).build())
        return true
    }

    // With no value or no id, this returns null without calling the repository. Otherwise the uri
    // and current id go to newDocument.
    fun newDocument(uri: String): Document? = value?.id?.let {
        activeRepository.newDocument(uri, value?.id)
    }

}
