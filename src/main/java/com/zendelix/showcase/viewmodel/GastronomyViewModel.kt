/*
 * Edits a gastronomy object loaded by GastronomyLiveData, turning block's changes on a builder
 * copy into the repository's edited value.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.showcase.framework.extensions.observeForeverOnce
import com.zendelix.showcase.livedata.GastronomyLiveData
import com.zendelix.showcase.livedata.OoiDetailedEditor

class GastronomyViewModel(application: Application) : EditOoiViewModel<Gastronomy, Gastronomy.Builder>(application) {

    override fun createSource(
        application: Application,
        id: String?,
        bundle: Bundle?,
        args: Bundle?
    ): OoiDetailedEditor<Gastronomy> {
        // Copying args into a fresh Bundle hands the source its own instance. When args is null,
        // the source gets an empty Bundle rather than null.
        val apiParameters = Bundle().apply {
            args?.let { putAll(it) }
        }

        return GastronomyLiveData(application, id, apiParameters)
    }

    override fun edit(block: (Gastronomy.Builder, Gastronomy) -> Unit) {
        repositoryLiveData.observeForeverOnce { gastronomy ->
            if (gastronomy == null) return@observeForeverOnce
            val builder = gastronomy.newBuilder()
            block(builder, gastronomy)
            repositoryLiveData.edited = builder.build()
        }
    }
}
