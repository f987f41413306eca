/*
 * Shows a progress dialog that the user cannot cancel while a view model downloads a set of
 * images, and closes it once that work is no longer busy. The image IDs pass from newInstance
 * through the fragment arguments into onCreate, which starts the load. onActivityCreated then
 * watches the view model's state and dismisses the dialog on the first state whose busy flag is
 * false.
 */
package com.zendelix.showcase.content.image

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.viewmodel.ImageDownloadViewModel

internal class DownloadProgressDialog : BaseDialogFragment() {

    private var progressMessage: TextView? = null

    private lateinit var viewModel: ImageDownloadViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this)
            .get(ImageDownloadViewModel::class.java)

        // A missing argument bundle or a missing array both fall back to an empty list.
        val imageIds = arguments
            ?.getStringArray(ARGUMENT_IMAGE_IDS)
            ?.toList()
            ?: emptyList<String>()

        // With nothing to download, the dialog closes at once rather than starting a load.
        if (imageIds.isEmpty()) {
            dismiss()
        } else {
            viewModel.loadImages(imageIds)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        LayoutHolder.inflate(R.layout.fragment_progress_dialog, inflater, container).let {
            progressMessage = it.findView(R.id.message)
            progressMessage?.text = getString(R.string.downloading_images)
            return it.view
        }
    }

    /**
     * Back presses and outside taps can't close it, so the dialog closes only when the busy flag
     * goes false or the ID list is empty.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // LiveData hands an already-set value to a new observer, so a state that is already not
        // busy dismisses the dialog straight away.
        viewModel.stateLiveData.observe(lifecycleOwner) { state ->
            if (!state.busy) {
                dismiss()
            }
        }
    }

    companion object {
        private const val ARGUMENT_IMAGE_IDS = "argument_image_ids"

        /**
         * Creates a [DownloadProgressDialog] instance.
         *
         * @param imageIds The list of image IDs to download.
         */
        @JvmStatic
        fun newInstance(imageIds: List<String>): DownloadProgressDialog {
            // Stored as a String array under the same key that onCreate reads back with
            // getStringArray.
            return Bundle().apply {
                putStringArray(ARGUMENT_IMAGE_IDS, imageIds.toTypedArray())
            }.let {
                DownloadProgressDialog().apply {
                    arguments = it
                }
            }
        }
    }
}
