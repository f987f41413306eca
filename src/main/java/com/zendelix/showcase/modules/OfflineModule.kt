/*
 * Shows a map list for one offline download type, MAP for saved offline maps or OOI for saved
 * content, and follows a running offline download with a snackbar. newInstance builds the list
 * configuration for the type and stores the type in the arguments, and onCreate reads it back and
 * creates a broadcast receiver. The receiver is registered on resume and unregistered on pause, so
 * progress is handled only while the fragment is resumed; on resume a running SaveOfflineService
 * is asked to broadcast its progress again. Progress matching the module's type shows an
 * indefinite snackbar, and cancel, failure or success dismiss it.
 */
package com.zendelix.showcase.modules

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.snackbar.Snackbar
import com.zendelix.text.LocalizedString
import com.zendelix.erzgebirge.R
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.map.overlay.PagedResult
import com.zendelix.showcase.offline.DownloadProgressReceiver
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.OfflineMapDownloadTask
import com.zendelix.showcase.offline.SaveOfflineService
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet

class OfflineModule : MapListModuleFragment(),
    SnippetListFragment.ItemClickFilter,
    SnippetListFragment.ItemClickListener {

    private var snackbar: Snackbar? = null
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Null when the arguments lack the type or hold another class; computeBoundingBox then returns
     * null.
     */
    private var offlineType: OfflineMapDownloadTask.DownloadType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        offlineType = arguments?.getSerializable(ARG_OFFLINE_TYPE) as? OfflineMapDownloadTask.DownloadType

        downloadReceiver = object : DownloadProgressReceiver() {
            override fun onProgress(downloadState: DownloadState) {
                // Only progress whose status equals this module's type updates the snackbar; the
                // end events below dismiss it whatever the type.
                if (downloadState.status == offlineType) {
                    refreshProgress()
                }
            }

            override fun onCancelled(downloadState: DownloadState) {
                snackbar?.dismiss()
            }

            override fun onFailed(downloadState: DownloadState) {
                snackbar?.dismiss()
            }

            override fun onSuccess(downloadState: DownloadState) {
                snackbar?.dismiss()
            }
        }
    }

    private fun refreshProgress() {
        // Without a view there is nothing to anchor the snackbar to, so the update is skipped.
        val view = view ?: return

        // Repeated progress events reuse the snackbar while it is shown or queued; a new one is
        // created only when none exists or the last one was dismissed.
        if (snackbar == null || snackbar?.isShownOrQueued != true) {
            snackbar = Snackbar.make(view, LocalizedString.ofResource(requireContext(), R.string.map_save_offline_in_progress).text, Snackbar.LENGTH_INDEFINITE).apply {
                // The action opens the offline maps screen.
                setAction(R.string.details) { startActivity(IntentFactory.createOfflineMapsIntent(requireContext())) }
                LayoutBuilder.setSnackbarTextColors(this, R.color.oa_white, R.color.oa_white)
                show()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        downloadReceiver?.let {
            // Registered here and removed in onPause, so broadcasts sent while paused are not
            // received; the progress request below makes up for them.
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(it, DownloadProgressReceiver.createIntentFilter())
        }

        if (SaveOfflineService.isRunning()) {
            // Ask the service to send its current progress so that we get up-to-date information
            requireContext().startService(Intent(requireContext(), SaveOfflineService::class.java).putExtra("broadcast_progress", true))
        } else {
            // We assume that no download is in progress, causing the snackbar to be dismissed if required
            snackbar?.dismiss()
        }
    }

    override fun onPause() {
        super.onPause()
        downloadReceiver?.let {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it)
        }
    }

    override fun computeBoundingBox(pagerData: PagedResult<OoiSnippet>): BoundingBox? {
        // Only OOI lists frame their items on the map through the parent's computation; MAP lists
        // and a null type get no bounding box.
        return when (offlineType) {
            OfflineMapDownloadTask.DownloadType.OOI -> super.computeBoundingBox(pagerData)
            else -> null
        }
    }

    override fun onItemClick(snippetListFragment: SnippetListFragment, item: OoiSnippet) {
        NavigationHelper.showSnippetFragment(snippetListFragment, item)
    }

    /**
     * Every item is clickable; canLongClick decides which items accept long clicks.
     */
    override fun canClick(snippetListFragment: SnippetListFragment, item: OoiSnippet): Boolean {
        return true
    }

    override fun canLongClick(snippetListFragment: SnippetListFragment, item: OoiSnippet): Boolean {
        // Example: an OtherSnippet whose data is OfflineMapSnippetData with a localOfflineMapId
        // accepts long clicks; any other snippet, or one without a local id, does not.
        val otherSnippet = item as? OtherSnippet ?: return false
        val offlineMapSnippetData = otherSnippet.data as? OfflineMapSnippetData
        return offlineMapSnippetData?.localOfflineMapId != null
    }

    companion object {
        private const val ARG_OFFLINE_TYPE = "offline_type"

        @JvmStatic
        fun newInstance(context: Context, type: OfflineMapDownloadTask.DownloadType): OfflineModule {
            val arguments: Bundle
            // MAP lists keep the default menu and use selectionMode(false, true), while OOI lists
            // offer the delete menu with selectionMode(true, false). Each type has its own title
            // and empty view text, and both pass only the LIST navigation item.
            when (type) {
                OfflineMapDownloadTask.DownloadType.MAP -> {
                    val builder = SnippetListFragment.showAdView()
                        .defaultMenu()
                        .showToolbar(false)
                        .selectionMode(false, true)
                        .emptyView(EmptyViewConfiguration.builder().image(R.drawable.tours_empty).text(context.getString(R.string.message_no_offline_maps_yet)).build())
                    arguments = MapListModuleFragment.buildArguments(context.getString(R.string.offline_maps), false, 0, arrayOf(MapListModuleFragment.NavigationItem.LIST), builder)
                }
                OfflineMapDownloadTask.DownloadType.OOI -> {
                    val builder = SnippetListFragment.showAdView()
                        .menuIds(intArrayOf(R.menu.delete_menu))
                        .showToolbar(false)
                        .selectionMode(true, false)
                        .emptyView(EmptyViewConfiguration.builder().image(R.drawable.tours_empty).text(context.getString(R.string.tours_no_content)).build())
                    arguments = MapListModuleFragment.buildArguments(context.getString(R.string.offline_content), false, 0, arrayOf(MapListModuleFragment.NavigationItem.LIST), builder)
                }
            }

            // Put after buildArguments so that onCreate can read the type back under
            // ARG_OFFLINE_TYPE.
            arguments.putSerializable(ARG_OFFLINE_TYPE, type)
            val fragment = OfflineModule()
            fragment.arguments = arguments
            return fragment
        }
    }
}
