/*
 * Keeps at most one GPX import loader and one GPX export task per view model, so repeated calls
 * hand back the LiveData already in use. importGpx replaces the loader only when the uri changes,
 * and unregisters the old one first. exportGpx creates its task once and returns that same task on
 * every later call. onCleared unregisters both.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.GpxImportLoader
import java.io.File

class GpxExportViewModel(application: Application) : AndroidViewModel(application) {

    private var importer: GpxImportLoader? = null
    private var export: ExportTask? = null

    fun importGpx(uri: Uri): LiveData<ToursRepository.GPXImport> {
        // A different uri falls through, so the previous loader is unregistered before its
        // replacement is registered.
        if (importer?.uri == uri) {
            // Only load the same uri once
            return importer!!
        }

        importer?.unregister()
        val application = getApplication<Application>()
        val gpxImport = GpxImportLoader(application, uri)
        gpxImport.register()

        importer = gpxImport
        return gpxImport
    }

    fun exportGpx(id: String, type: OoiType, fileName: String?): LiveData<ToursRepository.GPXExport> {
        // Later calls get the first task even when id, type or fileName differ.
        if (export != null) {
            // Only export the file once
            return export!!
        }

        val application = getApplication<Application>()
        val task = ExportTask(fileName, this, id, type, application)
        task.register()

        export = task
        return task!!
    }

    override fun onCleared() {
        super.onCleared()

        importer?.unregister()
        export?.unregister()
    }

    private fun sanitizeFileName(fileName: String): String {
        // Each run of slashes, colons, quotes, asterisks, question marks, angle brackets, pipes or
        // dots becomes one underscore, e.g. " my.trip:1 " gives "my_trip_1".
        return fileName.trim().replace("""[/:"*?<>|.]+""".toRegex(), "_")
    }

    class ExportTask(
        private val fileName: String?,
        private val owner: GpxExportViewModel,
        private val id: String,
        private val type: OoiType,
        application: Application
    ) : BroadcastLiveData<ToursRepository.GPXExport>(application) {

        override fun update() {
            // If there is no external files directory, or the GPX folder can neither be found nor
            // created, control reaches the INVALID_FILE error at the end.
            val filesDir = getApplication().getExternalFilesDir(null)
            if (filesDir != null) {
                val importDir = File(filesDir, "GPX")
                if (importDir.exists() || importDir.mkdirs()) {
                    // A null fileName falls back to the id as the base name, and ".gpx" is always
                    // appended.
                    val name = fileName?.let { owner.sanitizeFileName(it) } ?: id
                    val file = File(importDir, "$name.gpx")
                    RepositoryManager.instance(getApplication()).tours.exportGPXTrack(id, file, type).async {
                        // Whatever the repository reports to this callback, success or error,
                        // becomes this LiveData's value.
                        value = it
                    }
                    return
                }
            }

            value = ToursRepository.GPXExport(null, ToursRepository.GPXExport.Error.INVALID_FILE)
        }
    }
}
