/*
 * Edits a POI through a PoiSyncLoader that receives a copy of the initial arguments, while the
 * other argument bundle is not passed on.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.showcase.framework.extensions.observeForeverOnce
import com.zendelix.showcase.livedata.OoiDetailedEditor
import com.zendelix.showcase.livedata.PoiSyncLoader

class PoiEditViewModel(application: Application) : EditOoiViewModel<Poi, Poi.Builder>(application) {

    override fun createRepository(application: Application, ooiId: String?, bundle: Bundle?, initialArgs: Bundle?): OoiDetailedEditor<Poi> {
        val launchArgs = Bundle()
        if (initialArgs != null) {
            launchArgs.putAll(initialArgs)
        }

        return PoiSyncLoader(application, ooiId, launchArgs)
    }

    /**
     * Overriding edit ends the base class's delegation chain. When the editor's value is null the
     * block is skipped; otherwise a builder from the current POI is changed and the built POI
     * applied.
     */
    override fun edit(block: (builder: Poi.Builder, data: Poi) -> Unit) {
        repositoryLiveData.observeForeverOnce {
            if (it == null) {
                return@observeForeverOnce
            }
            val builder = it.newBuilder()
            block.invoke(builder, it)
            repositoryLiveData.applyDetailed(builder.build())
        }
    }
}
