/*
 * Shows the community sync state: the time of the last complete sync and, after the view model
 * reports a successful sync result, a child snippet list of objects not yet synced. onCreate sets
 * up the tracking settings and a fragment-scoped SyncViewModel. onCreateView builds the header
 * text and hides the sync button. onActivityCreated marks the view busy, drops any old child list
 * and observes the sync result, which drives the button, the loading state and the list. The sync
 * button asks both the repository and the host to sync, and on failure the reload button asks the
 * view model to load again.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.viewmodel.SyncViewModel
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.trackrecorder.TrackingSettings
import com.zendelix.units.PlaceholderBuilder

/**
 * Tapped snippets from the child list arrive in onItemClick, which opens them through
 * NavigationHelper.
 */
class PendingSyncElementsFragment : ModuleFragment(), SnippetListFragment.ItemClickListener {

    companion object {
        @JvmStatic
        fun createInstance(): PendingSyncElementsFragment {
            val arguments = Bundle()
            // The only argument is the module title, passed as a string resource id under
            // "module_title_id".
            arguments.putInt("module_title_id", R.string.sync_title_pending_elements)

            val pendingSyncElementsFragment = PendingSyncElementsFragment()
            pendingSyncElementsFragment.arguments = arguments

            return pendingSyncElementsFragment
        }
    }

    /**
     * Both are assigned in onCreate, so they must not be read before it runs.
     */
    private lateinit var viewModel: SyncViewModel
    private lateinit var trackingSettings: TrackingSettings

    /**
     * These stay null until onCreateView runs, and every use goes through a safe call.
     */
    private var synchronizeButton: Button? = null
    private var loadingStateView: LoadingStateView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        trackingSettings = TrackingSettings(requireContext())
        // The view model is scoped to this fragment, so it survives recreation but is not shared
        // with other fragments.
        viewModel = ViewModelProvider(this).get(SyncViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layoutHolder =
            LayoutHolder.inflate(R.layout.fragment_pending_sync_elements_module, inflater, container)
        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)
        bindToolbar(toolbar)

        val repositoryManager = RepositoryManager.instance(context)
        val status = repositoryManager.getSyncStatus(SyncAuthority.COMMUNITY)
        val lastSyncTimestamp = status.lastCompleteSyncTimestamp
        // With no complete sync on record the text uses the "never" string; otherwise the stored
        // timestamp is parsed as UTC and formatted as date and time.
        val formattedSyncTimestamp: String =
            lastSyncTimestamp?.let {
                FormatterFactory.FACTORY.create(requireContext()).createDateFormatter()
                    .parseDate(it, "UTC").formatDateTime(17)
            } ?: getString(R.string.never)
        layoutHolder.findView<TextView>(R.id.text_last_updated).text =
            PlaceholderBuilder.ofResource(requireContext(), R.string.sync_last_update)
                .putValue(formattedSyncTimestamp).text

        loadingStateView = layoutHolder.findView<LoadingStateView>(R.id.loading_state)
        // The button starts hidden and only becomes visible once a successful sync result arrives.
        synchronizeButton = layoutHolder.findView<Button>(R.id.button_synchronize)?.apply {
            visibility = View.GONE
            setOnClickListener(::onSynchronizeClick)
        }

        markInsetsApplied(layoutHolder.findView(R.id.fragment_container))

        return layoutHolder.view
    }

    private fun onSynchronizeClick(view: View) {
        // The repository is asked for a community sync first, then the host is told a sync was
        // requested.
        RepositoryManager.instance(context).requestCommunitySync()

        hostCallbacks.requestSync()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view stays BUSY until the observer below receives its first result.
        loadingStateView?.setState(LoadingStateView.LoadingState.BUSY)

        // A child list the fragment manager kept from an earlier instance is removed, so no stale
        // list shows while the result loads.
        childFragmentManager.findFragmentById(R.id.fragment_container)?.let {
            if (isFragmentSafe(this)) {
                childFragmentManager.beginTransaction().remove(it).commit()
            }
        }

        val repositoryManager = RepositoryManager.instance(context)
        // Status is read before observing; every success result reads a fresh status so the list
        // shows the current unsynced ids.
        val status = repositoryManager.getSyncStatus(SyncAuthority.COMMUNITY)

        viewModel.getSyncResult().observe(lifecycleOwner, Observer { success ->
            when (success) {
                true -> {
                    synchronizeButton?.visibility = View.VISIBLE
                    loadingStateView?.setState(LoadingStateView.LoadingState.IDLE)
                    // Unsynced ids are grouped per key in a map, and flattening merges them into
                    // one list: {A:[1,2], B:[3]} gives [1,2,3].
                    val ooiTypeIds: List<String> = repositoryManager.getSyncStatus(SyncAuthority.COMMUNITY)
                        .unsyncedObjectIds.values.flatten().toMutableList()

                    // The active track's id is removed so the list leaves it out; remove drops
                    // only the first match and leaves the list unchanged if the id is absent.
                    val currentTrackingKey = trackingSettings.activeTrackId
                    (ooiTypeIds as MutableList<String>).remove(currentTrackingKey)

                    if (isFragmentSafe(this)) {
                        // replace swaps out whatever child is in the container for a new list
                        // built from these ids.
                        childFragmentManager.beginTransaction()
                            .replace(
                                R.id.fragment_container,
                                SnippetListFragment.showAdView().setIds(ooiTypeIds).createFragment()
                            ).commit()
                    }
                }

                else -> {
                    // Any non-true result hides the button, shows the error state and sets a
                    // reload action that calls viewModel.reload(). The same observer then handles
                    // the next result.
                    synchronizeButton?.visibility = View.GONE
                    loadingStateView?.setState(LoadingStateView.LoadingState.ERRONEOUS)
                    loadingStateView?.setOnReloadClickListener(::onReloadClick)
                }
            }
        })
    }

    private fun onReloadClick(view: View) {
        viewModel.reload()
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationHelper.showSnippetFragment(fragment, snippet)
    }
}
