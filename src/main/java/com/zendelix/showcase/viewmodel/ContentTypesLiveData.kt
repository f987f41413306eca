/*
 * Fetches the project's content types through the client asynchronously on each update and
 * publishes the returned list as this LiveData's value.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import com.zendelix.sdk.objects.project.ContentType
import com.zendelix.showcase.livedata.BroadcastLiveData

class ContentTypesLiveData(application: Application) :
    BroadcastLiveData<List<ContentType>>(application) {

    override fun update() {
        getClient()
            .project()
            .contentTypes()
            .async { deliver(it) }
    }

    private fun deliver(contentTypes: List<ContentType>) {
        value = contentTypes
    }
}
