/*
 * Shows a progress dialog while a document is turned into a local file, then opens that file in
 * another app and dismisses itself. DocumentFileViewModel supplies the file, either from a
 * Document stored with BundleUtils or from a uri argument. The LiveData result goes to a companion
 * function that receives the fragment explicitly and builds a FileProvider content uri for the
 * viewer.
 */
package com.zendelix.showcase

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.viewmodel.DocumentFileViewModel as PDFViewModel
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import java.io.File

class PdfDialogFragment : BaseDialogFragment() {

    private lateinit var viewModel: PDFViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(PDFViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return LayoutHolder.inflate(R.layout.fragment_progress_dialog, inflater, container).view
    }

    /**
     * The back button can cancel the dialog, but a tap outside it cannot.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A stored Document takes priority over a uri, and with neither present startup fails with
        // IllegalArgumentException. Example: arguments from newInstance hold only a document, so
        // getFileFromDocument is used.
        val document = arguments?.let { BundleUtils.getDocument(it, ARGUMENT_DOCUMENT) }
        val uri = arguments?.getParcelable<Uri?>(ARGUMENT_URI)

        val liveData: LiveData<File?> = when {
            document != null -> viewModel.getFileFromDocument(document)
            uri != null -> viewModel.getFileFromUri(uri)
            else -> throw IllegalArgumentException("Fragment must not be started without arguments")
        }

        val fragment = this
        liveData.observe(viewLifecycleOwner, Observer {
            openDocument(fragment, it)
        })
    }

    companion object {

        private const val ARGUMENT_DOCUMENT = "argument_document"
        private const val ARGUMENT_URI = "argument_uri"

        /**
         * Creates a new dialog instance for the given [Document].
         */
        @JvmStatic
        fun newInstance(document: Document) = PdfDialogFragment().apply {
            arguments = Bundle().also {
                BundleUtils.put(it, ARGUMENT_DOCUMENT, document)
            }
        }

        /**
         * A null file is reported with the no-server toast. Otherwise getUriForFile maps the file
         * to a content uri under the given authority, which must match a FileProvider path
         * configured for the app. FLAG_GRANT_READ_URI_PERMISSION lets the viewing app read the
         * file. If no installed app handles ACTION_VIEW for the file, a toast is shown instead.
         * The dialog is dismissed in every case.
         */
        private fun openDocument(fragment: PdfDialogFragment, file: File?) {
            if (file == null) {
                Toast.makeText(fragment.requireContext(), R.string.no_server_connect, Toast.LENGTH_SHORT).show()
            } else {
                val uri = FileProvider.getUriForFile(fragment.requireContext(), "com.zendelix.erzgebirge.files", file)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                if (intent.resolveActivity(fragment.requireContext().packageManager) != null) {
                    fragment.startActivity(intent)
                } else {
                    Toast.makeText(fragment.context, R.string.document_no_app, Toast.LENGTH_LONG).show()
                }
            }
            fragment.dismiss()
        }
    }
}
