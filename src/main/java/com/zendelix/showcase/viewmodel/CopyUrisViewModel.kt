/*
 * Copies each source URI's content into a local file at its destination URI's path off the main
 * thread, then publishes the list of destinations that were written. copyUris builds one
 * CopyUrisLiveData on its first call and caches it, and onCleared unregisters it. update() runs
 * copyFiles inside the client's block call and passes the result to setCopiedUris through async.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.showcase.livedata.BroadcastLiveData
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Copy the given uris to the destinations given for them.
 */
class CopyUrisViewModel(application: Application) : AndroidViewModel(application) {

    private var copiedUrisLiveData: BroadcastLiveData<List<Uri>>? = null

    /**
     * Copy all URIs from the keys of the [uris] map to the destinations given as its values.
     */
    fun copyUris(uris: Map<Uri, Uri>): LiveData<List<Uri>> {
        // Only the first call's map is used; any later call returns the cached LiveData and
        // ignores its argument.
        var result = copiedUrisLiveData
        if (result != null) {
            return result
        }

        result = CopyUrisLiveData(uris, getApplication()).apply { register() }
        copiedUrisLiveData = result

        return result
    }

    override fun onCleared() {
        super.onCleared()

        copiedUrisLiveData?.unregister()
    }

    private class CopyUrisLiveData(private val uris: Map<Uri, Uri>, application: Application) : BroadcastLiveData<List<Uri>>(application) {

        override fun update() {
            getClient().util()
                .block<List<Uri>> {
                    copyFiles(uris, this)
                }
                .async { copiedUris ->
                    setCopiedUris(this, copiedUris)
                }
        }

        /**
         * An entry is skipped without being reported when its destination or path is null, when
         * the source stream can't be opened, or when an IOException occurs. The result lists the
         * written destinations in map iteration order, so three entries with one unreadable source
         * give two URIs.
         */
        private fun copyFiles(uris: Map<Uri, Uri?>, liveData: CopyUrisLiveData): List<Uri> {
            val copiedUris = mutableListOf<Uri>()

            for ((source, destination) in uris) {
                val destinationFile = destination?.path?.let { File(it) }
                val copiedUri = destinationFile?.let {
                    try {
                        // Opening the FileOutputStream creates or truncates the destination file
                        // before the source is checked, so a missing source still leaves an empty
                        // file.
                        FileOutputStream(it).use { outputStream ->
                            StreamUtils.getStreamFromUri(liveData.getApplication2(), source)?.use { sourceStream ->
                                StreamUtils.copyStream(sourceStream, outputStream)
                                outputStream.close()
                                destination
                            } ?: run {
                                outputStream.close()
                                null
                            }
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        null
                    }
                }

                copiedUri?.let { copiedUris.add(it) }
            }

            return copiedUris
        }

        private fun setCopiedUris(liveData: CopyUrisLiveData, copiedUris: List<Uri>) {
            liveData.setValue(copiedUris)
        }
    }
}
