/*
 * Turns either a document or a URI into a local file and exposes it as LiveData. Each loader opens
 * an InputStream and hands it to requestFileWrite, which copies it into the app cache; the
 * resulting File, or null after a write error, becomes the value. Only one loader is kept.
 * Whichever getFile method is called first creates and registers it, and later calls of either
 * kind return that same LiveData whatever their argument. onCleared unregisters it.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.utils.UrlUtils
import com.zendelix.showcase.livedata.BroadcastLiveData
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.io.InputStream

class DocumentFileViewModel(application: Application) : AndroidViewModel(application) {

    private var fileLoader: BroadcastLiveData<File?>? = null

    fun getFileFromUri(uri: Uri): LiveData<File?> {
        return fileLoader ?: UriFileLoader(uri, this, getApplication()).also {
            it.register()
            fileLoader = it
        }
    }

    fun getFileFromDocument(document: Document): LiveData<File?> {
        return fileLoader ?: DocumentFileLoader(this, document, getApplication()).also {
            it.register()
            fileLoader = it
        }
    }

    /**
     * The copy is wrapped in a request block so it runs as a step of the caller's chain. Every
     * call targets the same path, documents/Document.pdf, under the cache directory. An
     * IOException is printed and turns into a null result.
     */
    private fun requestFileWrite(oax: OAX, inputStream: InputStream): BaseRequest<File> {
        return oax.util().block<File> {
            val cacheDir = File(getApplication<Application>().cacheDir, "documents")
            val destinationFile = File(cacheDir, "Document.pdf")
            try {
                StreamUtils.writeStreamToFile(inputStream, destinationFile)
                destinationFile
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }
    }

    override fun onCleared() {
        super.onCleared()

        fileLoader?.unregister()
    }

    private class DocumentFileLoader(
        private val viewModel: DocumentFileViewModel,
        private val document: Document,
        application: Application
    ) : BroadcastLiveData<File?>(application) {

        override fun update() {
            // The document is first looked up in the local repository by its id. When that yields
            // no stream and the document has a url, the stream is fetched over HTTP instead.
            // Otherwise the repository's result is passed on unchanged, even if it is null.
            RepositoryManager.instance(viewModel.getApplication<Application>()).loadDocument(document.id)
                .chainOptional { inputStream ->
                    if (inputStream == null && document.url != null) {
                        client.util().inputStream(Request.Builder().url(UrlUtils.ensureHttpUrl(document.url).orEmpty()).build())
                    } else {
                        ResultRequest<InputStream?>(inputStream)
                    }
                }
                .chain { inputStream ->
                    viewModel.requestFileWrite(client, inputStream!!)
                }
                .async { file ->
                    setValue(file)
                }
        }
    }

    private class UriFileLoader(
        private val uri: Uri,
        private val viewModel: DocumentFileViewModel,
        application: Application
    ) : BroadcastLiveData<File?>(application) {

        override fun update() {
            // The URI string goes through the same ensureHttpUrl normalisation as a document url
            // before the HTTP stream request is built.
            client.util().inputStream(Request.Builder().url(UrlUtils.ensureHttpUrl(uri.toString()).orEmpty()).build())
                .chain { inputStream ->
                    viewModel.requestFileWrite(client, inputStream)
                }
                .async { file ->
                    setValue(file)
                }
        }
    }
}
