/*
 * Edits a tour through a tour loader, applying builder edits to the current tour and marking tours
 * as sync-allowed when they are converted to verbose form.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.extensions.isSyncAllowed
import com.zendelix.showcase.framework.extensions.observeForeverOnce
import com.zendelix.showcase.framework.extensions.setSyncAllowed
import com.zendelix.showcase.livedata.OoiDetailedEditor
import com.zendelix.showcase.livedata.TourDetailLoader

class TourEditor(application: Application) :
    EditOoiViewModel<Tour, Tour.Builder>(application) {

    override fun createRepository(
        application: Application,
        ooiId: String?,
        savedState: Bundle?,
        initialArgs: Bundle?
    ): OoiDetailedEditor<Tour> {
        return TourDetailLoader(application, ooiId, initialArgs)
    }

    override fun update(block: (Tour.Builder, Tour) -> Unit) {
        return observeForeverOnce(repositoryLiveData) {
            val ooi = it ?: return@observeForeverOnce
            val builder = ooi.newBuilder()
            block(builder, ooi)
            repositoryLiveData.update(builder.build())
        }
    }

    /**
     * Returns a copy with sync allowed only when the tour lacks it; a tour that already allows
     * sync yields null.
     */
    override fun toVerbose(current: Tour): Tour? {
        if (!current.isSyncAllowed()) {
            val builder = current.newBuilder()
            return builder.setSyncAllowed(true).build()
        }

        return null
    }

}
