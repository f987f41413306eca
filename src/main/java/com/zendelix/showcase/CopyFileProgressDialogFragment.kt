package com.zendelix.showcase

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.viewmodel.CopyUrisViewModel
import kotlin.jvm.JvmStatic

/**
 * A DialogFragment that shows a single indeterminate progress indicator ("spinner").
 * It copies an URI from one location to another and returns the [Uri] or null via the
 * registered callback [CopyResultListener]:
 *
 * ```
 * CopyFileProgressDialogFragment.newInstance(fromUri, toUri)
 *      .show(getChildFragmentManager(), "copy_file_dialog_fragment");
 * ```
 *
 * For multiple Uris to copy use [newInstance]:
 * ```
 * val uris = mapOf(fromUri to toUri, fromUri2 to toUri2)
 * CopyFileProgressDialogFragment.newInstance(uris)
 *      .show(getChildFragmentManager(), "copy_file_dialog_fragment");
 * ```
 */
class CopyFileProgressDialogFragment : BaseDialogFragment() {

    /**
     * Called once per copied Uri, or once with null when nothing was copied.
     */
    interface CopyResultListener {
        fun onCopyResult(fragment: CopyFileProgressDialogFragment, uri: Uri?)
    }

    private var messageView: TextView? = null

    @BaseFragment.HostScope
    private var listener: CopyResultListener? = null

    private lateinit var viewModel: CopyUrisViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the copy and its LiveData outlive configuration changes of
        // the dialog.
        viewModel = ViewModelProvider(this).get(CopyUrisViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val viewHolder = LayoutHolder.inflate(R.layout.fragment_progress_dialog, inflater, container)

        messageView = viewHolder.findView(R.id.message)

        return viewHolder.view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Not cancelable by back press or outside touch, so the dialog stays until the copy result
        // arrives.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Arguments are required; creating the fragment without a newInstance call fails here on
        // first activity creation.
        val fromUris = arguments?.getParcelableArrayList<Uri>(ARGUMENT_FROM_MULTIPLE_URI)
            ?: throw IllegalArgumentException("missing fromUri: CopyFileDialogFragment should be created via one of the newInstance() methods")
        val toUris = arguments?.getParcelableArrayList<Uri>(ARGUMENT_TO_MULTIPLE_URI)
            ?: throw IllegalArgumentException("missing toUri: CopyFileDialogFragment should be created via one of the newInstance() methods")
        // Pairs each source with the destination at the same index, so the two argument lists must
        // have equal length; a shorter destination list throws IndexOutOfBoundsException.
        // Duplicate sources collapse to one entry in the map, keeping the last destination.
        val uris = fromUris.mapIndexed { i, fromUri -> fromUri to toUris[i] }.toMap()
        viewModel.copyUris(uris).observe(lifecycleOwner) {
            // A null or empty result reports one null callback, so the listener always hears at
            // least once before the dialog closes.
            if (it.isNullOrEmpty()) {
                listener?.onCopyResult(this, null)
            } else {
                // One callback per copied Uri, all with this same fragment, before a single
                // dismiss.
                it.forEach { uri ->
                    listener?.onCopyResult(this, uri)
                }
            }
            // Dismissed after every result, whether or not any copy succeeded.
            dismiss()
        }
    }

    companion object Factory {

        // Argument keys
        private const val ARGUMENT_FROM_MULTIPLE_URI = "argument_from_multiple_uri"
        private const val ARGUMENT_TO_MULTIPLE_URI = "argument_to_multiple_uri"

        /**
         * Create a new instance to copy a single Uri.
         *
         * @param fromUri the Uri to copy from
         * @param toUri the Uri to copy to
         * @return a new [CopyFileProgressDialogFragment] instance
         */
        @JvmStatic
        fun newInstance(
            fromUri: Uri,
            toUri: Uri
        ) = newInstance(mapOf(fromUri to toUri))

        /**
         * Create a new instance to copy multiple Uris.
         *
         * @param uris key/values pairs of Uris: key contains the source and value contains the destination
         * @return a new instance
         */
        @JvmStatic
        fun newInstance(
            uris: Map<Uri, Uri>
        ) = CopyFileProgressDialogFragment().apply {
            arguments = Bundle().apply {
                // Keys and values of the same map are written in matching iteration order, which
                // is what lets the reader rebuild the pairs by index.
                putParcelableArrayList(ARGUMENT_FROM_MULTIPLE_URI, ArrayList(uris.keys))
                putParcelableArrayList(ARGUMENT_TO_MULTIPLE_URI, ArrayList(uris.values))
            }
        }
    }
}
