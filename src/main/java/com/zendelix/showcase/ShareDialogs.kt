/*
 * Shows a progress dialog while the sharing link for an OOI is fetched, then passes the link and
 * the title to IntentFactory and starts the resulting share intent. The id and title come from the
 * arguments written by newInstance. The LiveData result from ShareViewModel goes to the companion
 * function shareObject, which also dismisses the dialog.
 */
package com.zendelix.showcase

import android.app.Dialog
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
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.showcase.viewmodel.ShareViewModel as ShareOoiViewModel
import com.zendelix.showcase.framework.dialog.BaseDialogFragment

class ShareDialogs : BaseDialogFragment() {

    private lateinit var viewModel: ShareOoiViewModel
    private var messageView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ShareOoiViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_progress_dialog, inflater, container)
        messageView = holder.findView(R.id.message)
        return holder.view
    }

    /**
     * Both the back button and a tap outside the dialog cancel it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both arguments are required; a missing one throws IllegalArgumentException with the
        // given message before getSharingLink is called.
        val id = requireNotNull(arguments?.getString(ARGUMENT_OOI_ID)) {
            "Must not be started without id argument"
        }
        val title = requireNotNull(arguments?.getString(ARGUMENT_OOI_TITLE)) {
            "Must not be started without title argument"
        }
        val fragment = this
        viewModel.getSharingLink(id).observe(viewLifecycleOwner, Observer {
            shareObject(fragment, title, it)
        })
    }

    /**
     * The companion is named ShareDialogFactory. factory returns the companion itself, and create
     * forwards to newInstance, so both entry points build the same bundle.
     */
    companion object ShareDialogFactory {
        /** The factory under the name the navigation reaches it by. */
        val factory: ShareDialogFactory
            get() = this

        @JvmStatic
        fun create(id: String, title: String): ShareDialogs = newInstance(id, title)


        private const val ARGUMENT_OOI_ID = "ooi_id"
        private const val ARGUMENT_OOI_TITLE = "ooi_title"

        /**
         * Creates a new sharing dialog for the given OOI id and title.
         */
        @JvmStatic
        fun newInstance(id: String, title: String): ShareDialogs {
            val bundle = Bundle().apply {
                putString(ARGUMENT_OOI_ID, id)
                putString(ARGUMENT_OOI_TITLE, title)
            }
            return ShareDialogs().apply {
                arguments = bundle
            }
        }

        /**
         * Returns early without dismissing when the state is already saved or the fragment is
         * detached, because dismissing or starting an activity then throws IllegalStateException;
         * in that case the dialog stays open. A null link shows the no-server toast; otherwise the
         * share intent is started.
         */
        private fun shareObject(fragment: ShareDialogs, title: String, shareable: ShareableObject?) {
            if (fragment.isStateSaved || fragment.isDetached) return
            if (shareable == null) {
                Toast.makeText(fragment.requireContext(), R.string.no_server_connect, Toast.LENGTH_SHORT).show()
            } else {
                val intent = IntentFactory.createShareTextIntent(fragment.requireContext(), shareable.url, title)
                fragment.startActivity(intent)
            }
            fragment.dismiss()
        }
    }
}
