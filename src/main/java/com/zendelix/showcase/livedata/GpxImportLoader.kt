/*
 * Each update imports a GPX track from uri through the tours repository and publishes the async
 * GPXImport result, which may be null, as the value. persistImport defaults to true and is passed
 * through unchanged.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.net.Uri
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.ToursRepository

class GpxImportLoader(
    application: Application,
    val uri: Uri,
    private val persistImport: Boolean = true,
) : BroadcastLiveData<ToursRepository.GPXImport>(application) {

    override fun update() {
        RepositoryManager.instance(application).tours.importGPXTrack(uri, persistImport).async {
            onImportResult(it)
        }
    }

    private fun onImportResult(gpxi: ToursRepository.GPXImport?) {
        value = gpxi
    }

}
