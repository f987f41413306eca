/*
 * Shows a progress dialog while a GPX file is exported for an OOI or imported from a uri, then
 * reacts to the result and closes itself. The factory methods write the mode and its inputs into
 * the arguments bundle, and onActivityCreated reads the mode back and starts one of the two flows.
 * Each flow calls GpxExportViewModel and observes the returned LiveData on the view lifecycle. A
 * companion handler, given the fragment explicitly, shows a toast, a community prompt or the next
 * screen, and then dismisses the dialog.
 */
package com.zendelix.showcase

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.viewmodel.GpxExportViewModel as GPXViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.modules.TourEditFragment
import java.io.File

class GPXDialogFragment : BaseDialogFragment() {

    /**
     * ViewModelProvider(this) scopes the view model to this fragment, so it outlives configuration
     * changes of the dialog.
     */
    private lateinit var viewModel: GPXViewModel
    private var messageView: TextView? = null
    /**
     * Receives the exported file on success; when it is null, a successful export only dismisses
     * the dialog.
     */
    @BaseFragment.Listener
    private var listener: OnFileReadyListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(GPXViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_progress_dialog, inflater, container)
        messageView = holder.findView(R.id.message)
        return holder.view
    }

    /**
     * The back button can cancel the dialog, but a tap outside it cannot, so a stray touch does
     * not close it while work is running.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Throws IllegalArgumentException when no Mode was stored or the stored value is not a
        // Mode. This runs after onCreateView, so messageView and viewLifecycleOwner are already
        // available.
        when (requireNotNull(arguments?.getSerializable(ARGUMENT_TYPE) as? Mode) {
            "missing type: GPXDialogFragment should be created via one of the newInstance() methods"
        }) {
            Mode.EXPORT -> startExport()
            Mode.IMPORT -> startImport()
        }
    }

    private fun startExport() {
        // The id and the OOI type are mandatory and fail fast; the title may be null because
        // newExportInstanceById stores it only when one is given.
        val id = requireNotNull(arguments?.getString(ARGUMENT_OOI_ID)) {
            "missing id: GPXDialogFragment should be created via one of the newInstance() methods"
        }
        messageView?.setText(R.string.alert_gpx_is_being_exported)
        val type = requireNotNull(arguments?.getSerializable(ARGUMENT_OOI_TYPE) as? OoiType) {
            "missing type: GPXDialogFragment should be created via one of the newInstance() methods"
        }
        val fragment = this
        val title = arguments?.getString(ARGUMENT_OOI_TITLE)
        // Observing with viewLifecycleOwner delivers the result only while the view is started and
        // removes the observer when the view is destroyed, so the handler is not called after the
        // view is gone.
        viewModel.exportGpx(id, type, title).observe(viewLifecycleOwner, Observer {
            handleExportResult(fragment, it)
        })
    }

    private fun startImport() {
        // Only the uri is required for import; the progress text switches to the import message
        // before importGpx is called.
        val uri = requireNotNull(arguments?.getParcelable<Uri>(ARGUMENT_URI)) {
            "missing uri: GPXDialogFragment should be created via one of the newInstance() methods"
        }
        messageView?.setText(R.string.alert_gpx_is_being_imported)
        val fragment = this
        viewModel.importGpx(uri).observe(viewLifecycleOwner, Observer {
            handleImportResult(fragment, it)
        })
    }

    interface OnFileReadyListener {
        fun onFileReady(fragment: GPXDialogFragment, file: File)
    }

    /**
     * Stored under ARGUMENT_TYPE; onActivityCreated uses it to choose between startExport and
     * startImport.
     */
    enum class Mode {
        EXPORT, IMPORT
    }

    companion object {

        /**
         * These bundle keys are shared by the factories and the readers above; renaming only one
         * side makes requireNotNull fail when the dialog starts.
         */
        private const val ARGUMENT_TYPE = "argument_type"
        private const val ARGUMENT_URI = "argument_uri"
        private const val ARGUMENT_OOI_ID = "ooi_id"
        private const val ARGUMENT_OOI_TYPE = "ooi_type"
        private const val ARGUMENT_OOI_TITLE = "ooi_title"

        /**
         * Creates a new GPX export dialog for the given [OoiDetailed].
         */
        @JvmStatic
        fun newExportInstance(ooiDetailed: OoiDetailed): GPXDialogFragment {
            return newExportInstanceById(ooiDetailed.id, ooiDetailed.type, ooiDetailed.title)
        }

        /**
         * Creates a new GPX export dialog for the given OOI id, type and title.
         */
        @JvmStatic
        fun newExportInstanceById(id: String, type: OoiType, title: String?): GPXDialogFragment {
            // Example: with title null, no ARGUMENT_OOI_TITLE entry is written, so startExport
            // reads null and passes null to exportGpx.
            val bundle = Bundle().apply {
                putString(ARGUMENT_OOI_ID, id)
                putSerializable(ARGUMENT_OOI_TYPE, type)
                title?.let { putString(ARGUMENT_OOI_TITLE, it) }
                putSerializable(ARGUMENT_TYPE, Mode.EXPORT)
            }
            return GPXDialogFragment().apply {
                arguments = bundle
            }
        }

        /**
         * Creates a new GPX import dialog for the given uri containing a GPX.
         */
        @JvmStatic
        fun newImportInstance(uri: Uri): GPXDialogFragment {
            // An import needs only the uri and the IMPORT mode; no OOI keys are written.
            val bundle = Bundle().apply {
                putParcelable(ARGUMENT_URI, uri)
                putSerializable(ARGUMENT_TYPE, Mode.IMPORT)
            }
            return GPXDialogFragment().apply {
                arguments = bundle
            }
        }

        /**
         * A result without a file counts as a failure. NOT_LOGGED_IN opens the community dialog,
         * NETWORK_ERROR shows the no-server toast, and any other error, a null error or a null
         * result shows the generic export-failed toast. The dialog is dismissed in every case.
         */
        private fun handleExportResult(fragment: GPXDialogFragment, export: ToursRepository.GPXExport?) {
            val file = export?.file
            if (file == null) {
                when (export?.error) {
                    ToursRepository.GPXExport.Error.NOT_LOGGED_IN -> NavigationHelper.showCommunityDialogOn(fragment)
                    ToursRepository.GPXExport.Error.INVALID_FILE -> Toast.makeText(fragment.requireContext(), R.string.alert_gpx_export_failed, Toast.LENGTH_LONG).show()
                    ToursRepository.GPXExport.Error.UNSYNCED_CONTENT -> Toast.makeText(fragment.requireContext(), R.string.alert_gpx_export_failed, Toast.LENGTH_LONG).show()
                    ToursRepository.GPXExport.Error.NETWORK_ERROR -> Toast.makeText(fragment.requireContext(), R.string.no_server_connect, Toast.LENGTH_LONG).show()
                    ToursRepository.GPXExport.Error.UNKNOWN -> Toast.makeText(fragment.requireContext(), R.string.alert_gpx_export_failed, Toast.LENGTH_LONG).show()
                    else -> Toast.makeText(fragment.requireContext(), R.string.alert_gpx_export_failed, Toast.LENGTH_LONG).show()
                }
            } else {
                fragment.listener?.onFileReady(fragment, file)
            }
            fragment.dismiss()
        }

        /**
         * Success means the result carries tour data; AnalyticsFacade.trackBannerClose() is then
         * called, and the tour editor opens for the new tour id with the IMPORT origin. On
         * failure, NOT_LOGGED_IN opens the community module with a hint. INVALID_FILE and
         * NETWORK_ERROR get their own toasts, and anything else, null included, gets the generic
         * import-failed toast.
         */
        private fun handleImportResult(fragment: GPXDialogFragment, gpxi: ToursRepository.GPXImport?) {
            val tour = gpxi?.data
            if (tour == null) {
                when (gpxi?.error) {
                    ToursRepository.GPXImport.Error.NOT_LOGGED_IN -> {
                        fragment.getMainActivity()?.openModule("community")
                        Toast.makeText(fragment.requireContext(), R.string.community_not_logged_in, Toast.LENGTH_LONG).show()
                    }
                    ToursRepository.GPXImport.Error.INVALID_FILE -> Toast.makeText(fragment.requireContext(), R.string.error_file_not_loaded, Toast.LENGTH_LONG).show()
                    ToursRepository.GPXImport.Error.NETWORK_ERROR -> Toast.makeText(fragment.requireContext(), R.string.no_internet_connect, Toast.LENGTH_LONG).show()
                    ToursRepository.GPXImport.Error.UNKNOWN -> Toast.makeText(fragment.requireContext(), R.string.alert_gpx_import_failed, Toast.LENGTH_LONG).show()
                    else -> Toast.makeText(fragment.requireContext(), R.string.alert_gpx_import_failed, Toast.LENGTH_LONG).show()
                }
            } else {
                AnalyticsFacade.trackBannerClose()
                fragment.getMainActivity()?.startActivityWithElements(
                    TourEditFragment.newInstance(tour.id, TourEditFragment.EditOrigin.IMPORT),
                    null
                )
            }
            fragment.dismiss()
        }
    }
}
