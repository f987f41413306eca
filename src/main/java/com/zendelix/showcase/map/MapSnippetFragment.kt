/*
 * Shows an embedded, paged snippet list over a map and keeps a single selected snippet in step
 * across the list, the map and a view model. A SnippetListFragment child is built into
 * fragment_container by showSnippets, and its callbacks for visible item changes and loaded pages
 * update selectedSnippet. All map work goes through the host's runOnMap, which hands a
 * MapInteraction to a ResultListener; those callbacks re-read selectedSnippet so that results for
 * an outdated selection are dropped. Selecting runs loadSelectedSnippet, which may first load
 * detail or a buddy beacon message from the view model before it focuses the map and shows the
 * info window. clearSelection undoes this, and the selection survives recreation under the
 * "visible_snippet" bundle key.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.map.overlay.PagedResult
import com.zendelix.showcase.viewmodel.BuddyBeaconViewModel
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.OoiSnippetFactory as BuddyBeaconSnippetMapper
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.animation.ImageKeys
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.extensions.isOtherOfType
import com.zendelix.showcase.map.icon.BoundingBoxes

class MapSnippetFragment : BaseFragment(),
    SnippetListFragment.ItemsLoadedListener,
    SnippetListFragment.ItemClickListener,
    SnippetListFragment.VisibleItemListener,
    ImageKeys.SharedElementProvider {
    /**
     * Scoped to this fragment by ViewModelProvider(this); it is told of every selection change and
     * serves the detail and buddy message loads as observable data.
     */
    private var viewModel: BuddyBeaconViewModel? = null
    /**
     * Null until showSnippets builds the child list; it is replaced with a new instance whenever
     * the list of snippet ids changes.
     */
    private var snippetFragment: SnippetListFragment? = null

    /**
     * This and the next two host listeners are null-checked at every use, so when one is absent
     * the callback is skipped.
     */
    @BaseFragment.HostScope
    private var snippetListener: SnippetListFragment.ItemClickListener? = null

    @BaseFragment.HostScope
    private var pagerListener: SnippetListFragment.ItemsLoadedListener? = null

    @BaseFragment.HostScope
    private var mapListener: MapInteractionListener? = null

    /**
     * The one current selection, or null for none; only this class assigns it, while hosts can
     * read it.
     */
    var selectedSnippet: OoiSnippet? = null
        private set

    /**
     * Map center and zoom captured on the first selection after none, then read and cleared by
     * clearSelection.
     */
    private var savedCamera: Pair<LatLng?, Double>? = null

    /**
     * Implemented by the host. runOnMap receives map work as a callback, so selection state can
     * change before that work runs.
     */
    interface MapInteractionListener {
        fun onSnippetShownAnimated(fragment: MapSnippetFragment?, snippet: OoiSnippet?, animated: Boolean)
        fun onSnippetShown(fragment: MapSnippetFragment?, snippet: OoiSnippet?)
        fun onSnippetChanged(fragment: MapSnippetFragment?, snippet: OoiSnippet?)
        fun runOnMap(interaction: ResultListener<MapBoxFragment.MapInteraction>?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads back the snippet that onSaveInstanceState stored under the same key.
        selectedSnippet = if (savedInstanceState == null) null else BundleUtils.getOoiSnippet(savedInstanceState, "visible_snippet")
        viewModel = ViewModelProvider(this).get(BuddyBeaconViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return LayoutHolder.inflate(R.layout.fragment_map_snippet, inflater, container).view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A fragment created hidden drops any restored selection; otherwise a restored selection
        // is put back on the map without animation.
        if (isHidden) {
            clearSelection(false)
        } else if (selectedSnippet != null) {
            loadSelectedSnippet(null, false)
        }
    }

    override fun onStop() {
        super.onStop()
        // Clears only when the fragment is being removed, so a plain stop keeps the selection.
        if (isRemoving) {
            clearSelection(false)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        val fragment = snippetFragment
        if (fragment == null || !isFragmentSafe(this)) {
            return
        }
        if (hidden) {
            // Hiding detaches the same list instance and drops the selection; showing reattaches
            // it without reselecting anything.
            childFragmentManager.beginTransaction().detach(fragment).commit()
            clearSelection(false)
        } else {
            childFragmentManager.beginTransaction().attach(fragment).commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (selectedSnippet != null) {
            BundleUtils.put(outState, "visible_snippet", selectedSnippet!!)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Rebuilds the child list only when the id sequence changes. For example, old ids [a, b, c]
     * with new [a, b, c] take the fast path below, while new [a, c] builds a fresh list.
     */
    fun showSnippets(snippets: List<OoiSnippet>?) {
        if (context == null || !isFragmentSafe(this) || snippets == null) {
            return
        }

        val existingFragment = snippetFragment

        // Try a fast update if possible
        val existingIds = if (existingFragment == null) null else existingFragment.items?.map { it.id }
        val newIds = snippets.map { it.id }

        if (existingIds == newIds) {
            existingFragment?.items = snippets
            // Finds the selection by id among the fresh objects, because the incoming instances
            // can differ from the held one.
            val newSelection = snippets.firstOrNull { it.id == selectedSnippet?.id }
            // A reload is needed when the fresh copy gained a bounding box the old one lacked, or
            // when it is a buddy beacon; && binds tighter than ||.
            val reselect = newSelection != null && (BoundingBoxes.hasBoundingBox(newSelection) && !BoundingBoxes.hasBoundingBox(
                selectedSnippet
            ) || newSelection.isOtherOfType(OtherSnippetData.Type.BUDDY_BEACON))
            // If the id is gone from the new list, the old object stays selected.
            selectedSnippet = newSelection ?: selectedSnippet
            if (reselect) {
                // Need to get bounds of new selection
                if (selectedSnippet != null) {
                    loadSelectedSnippet(null, false)
                }
            } else {
                val selection = selectedSnippet
                if (selection != null) {
                    // No reload is needed, so only the info window is refreshed with the updated
                    // object.
                    mapListener?.runOnMap(ResultListener { interaction -> interaction.showInfoWindow(selection) })
                }
            }
            return
        }

        val builder = SnippetListFragment.newInstance(arguments)
        // Mode 1 is used in landscape and mode 2 otherwise; other snippets are enabled only when
        // the list contains an OTHER type.
        val fragment = builder.setMode(if (LayoutBuilder.isLandscape(requireContext())) 1 else 2)
            .apply { if (snippets.any { it.type == OoiType.OTHER }) enableOtherSnippets() }
            .setEmbedded(true)
            .createFragment()
        snippetFragment = fragment
        if (fragment != null) {
            // commitNow attaches the child before its items are assigned on the next line.
            childFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitNow()
        }
        snippetFragment?.items = snippets
        updateSelection(snippets)
    }

    /**
     * Uses contains, which is equality on the whole object rather than the id match used in
     * showSnippets. A missing selection is cleared with animation, and that path skips the camera
     * restore.
     */
    private fun updateSelection(snippets: List<OoiSnippet>) {
        val selection = selectedSnippet
        if (selection != null) {
            if (!snippets.contains(selection)) {
                // The snippet no longer exists, clear selection
                clearSelection(true)
            } else {
                // Reselect the current snippet without snapping the list
                snippetFragment?.setItemSnappingEnabled(false)
                snippetFragment?.scrollToItem(selection)
                snippetFragment?.setItemSnappingEnabled(true)
            }
        }
    }

    /**
     * Scrolls the list to the selection, then loads it; previousId lets the map exclude the old
     * detailed or tour entry.
     */
    private fun reselectSnippet(previousId: String?, animated: Boolean) {
        // Reselect the current snippet without snapping the list
        val snippet = selectedSnippet
        if (snippet != null) {
            snippetFragment?.setItemSnappingEnabled(false)
            snippetFragment?.scrollToItem(snippet)
            snippetFragment?.setItemSnappingEnabled(true)
        }
        // Load detailed object and focus on map
        loadSelectedSnippet(previousId, animated)
    }

    /**
     * Does nothing when detached or after state is saved. Otherwise it clears the selection, tells
     * the view model, removes the info window, excludes the previous id from map data and may
     * restore the camera.
     */
    fun clearSelection(animated: Boolean) {
        if (context == null || isStateSaved) {
            return
        }
        val snippet = selectedSnippet
        val previousId = snippet?.id
        selectedSnippet = null
        viewModel?.onSnippetSelected(safeViewLifecycleOwner, null)

        // Restore previous position
        val camera = savedCamera
        // The saved camera is dropped even when it is not used, so the next first selection
        // captures a fresh one.
        savedCamera = null
        // Example: a saved (center, 12.0) with animated false animates back to that center at zoom
        // 12; with animated true, the camera stays where it is.
        val cameraPosition = if (animated || camera == null) null else CameraPosition.Builder()
            .target(camera.first)
            .zoom(camera.second).build()
        mapListener?.runOnMap(ResultListener { interaction ->
            interaction.clearInfoWindow()
            // Exclude the previous selection
            if (previousId != null) {
                interaction.applyDataSettings(
                    interaction
                        .dataSettings
                        .excludeDetailedId(previousId)
                        .excludeTourId(previousId)
                )
            }
            cameraPosition?.let { interaction.animateCamera(it) }
        })
        // The host hears about the hide only if something was actually selected.
        snippet?.let { mapListener?.onSnippetShownAnimated(this, null, animated) }
    }

    /**
     * Chooses among three cases. Snippets with a bounding box load detail, buddy beacons load
     * their latest message, and all others go straight to the map.
     */
    private fun loadSelectedSnippet(previousId: String?, animated: Boolean) {
        val snippet = selectedSnippet ?: return
        viewModel?.onSnippetSelected(safeViewLifecycleOwner, snippet)
        when {
            BoundingBoxes.hasBoundingBox(snippet) -> {
                // A null detail falls back to focusing the plain snippet.
                viewModel?.loadDetail(snippet.id, snippet.type)?.observe(safeViewLifecycleOwner, Observer<OoiDetailed> { fullSnippet ->
                    if (fullSnippet == null) {
                        showSnippetDetails(snippet, animated)
                    } else {
                        mapListener?.runOnMap(ResultListener { interaction ->
                            val selection = selectedSnippet ?: return@ResultListener
                            // The detail can arrive after the user moved on; a result for another
                            // id is discarded.
                            if (snippet.id != selection.id) {
                                return@ResultListener
                            }
                            val dataSettings = interaction.dataSettings
                            // Exclude the previous selection
                            if (previousId != null) {
                                dataSettings
                                    .excludeDetailedId(previousId)
                                    .excludeTourId(previousId)
                            }
                            // Puts the detailed object into the map data. When animated, the info
                            // window opens only after the focus callback.
                            interaction.applyDataSettings(dataSettings.putDetailed(fullSnippet))
                            if (animated) {
                                interaction.focusDetailedWithCallback(fullSnippet, true) { focusedInteraction, _ ->
                                    focusedInteraction.showInfoWindow(selection)
                                }
                            } else {
                                interaction.showInfoWindow(selection)
                            }
                        })
                    }
                })
            }
            snippet.isOtherOfType(OtherSnippetData.Type.BUDDY_BEACON) -> {
                // Shows the snippet at once, and the fetched message can refine it afterwards.
                showSnippetDetails(snippet, animated)
                val otherSnippet = (snippet as? OtherSnippet)?.data as? BuddyBeaconSnippetData
                val buddyBeaconId = otherSnippet?.buddyBeacon?.id
                val userId = otherSnippet?.buddyBeacon?.message?.buddy?.id
                val vm = viewModel
                // If ids or the view model are missing, the map keeps the snippet shown just
                // above.
                if (buddyBeaconId == null || userId == null || otherSnippet == null || vm == null) {
                    return
                }
                vm.loadBuddyMessage(buddyBeaconId, userId)?.observe(safeViewLifecycleOwner, Observer<BuddyBeaconMessage> { message ->
                    if (message == null) {
                        // With no message, the current selection is shown again as it is.
                        mapListener?.runOnMap(ResultListener { _ ->
                            val selection = selectedSnippet ?: return@ResultListener
                            showSnippetDetails(selection, animated)
                        })
                        return@Observer
                    }
                    mapListener?.runOnMap(ResultListener { interaction ->
                        val selection = selectedSnippet ?: return@ResultListener
                        if ((snippet as OtherSnippet).id != selection.id) {
                            return@ResultListener
                        }
                        val dataSettings = interaction.dataSettings
                        // Exclude the previous selection
                        if (previousId != null) {
                            dataSettings
                                .excludeDetailedId(previousId)
                                .excludeTourId(previousId)
                        }
                        // Rebuilds the beacon with the fetched message and maps it to a tour
                        // snippet, which is excluded and then put so that it replaces the earlier
                        // entry.
                        val buddyBeacon = otherSnippet.buddyBeacon.newBuilder().message(message).build()
                        val targetTour = BuddyBeaconSnippetMapper.toSnippet(buddyBeacon)
                        interaction.applyDataSettings(dataSettings
                            .excludeTour(targetTour)
                            .putTour(targetTour))
                        showSnippetDetails(selection, animated)
                    })
                })
            }
            else -> {
                showSnippetDetails(snippet, animated)
            }
        }
    }

    /**
     * Skips the map work if the selection has changed to another id by the time the map callback
     * runs.
     */
    private fun showSnippetDetails(snippet: OoiSnippet, animated: Boolean) {
        mapListener?.runOnMap(ResultListener { interaction ->
            if (snippet.id != selectedSnippet?.id) {
                return@ResultListener
            }
            if (animated) {
                interaction.focusSnippet(snippet, true) { focusedInteraction, _ ->
                    focusedInteraction.showInfoWindow(snippet)
                }
            } else {
                interaction.showInfoWindow(snippet)
            }
        })
    }

    /**
     * The first visible item with nothing selected becomes the selection quietly: the host is not
     * told, there is no animation and nothing is excluded. Example: with A selected, swiping to B
     * calls onSnippetChanged and loads B animated with previous id A.
     */
    override fun onVisibleItemChanged(fragment: SnippetListFragment, snippet: OoiSnippet, position: Int) {
        val previousSelection = selectedSnippet
        val shouldScroll = previousSelection != null && previousSelection != snippet
        selectedSnippet = snippet
        if (shouldScroll) {
            mapListener?.onSnippetChanged(this, snippet)
        }
        loadSelectedSnippet(if (shouldScroll) previousSelection?.id else null, shouldScroll)
    }

    /**
     * The result of selectSnippet is ignored here, so a snippet missing from the list is silently
     * not shown.
     */
    fun showSnippet(snippet: OoiSnippet, animated: Boolean) {
        selectSnippet(snippet, animated)
    }

    /**
     * Animates into the cluster only when the box has a span and both the current zoom and the
     * fitted zoom are below currentMinZoom. Example: with a minimum of 14, current 10 and fitted
     * 12 animate, while fitted 15 opens a bottom sheet listing the cluster's ids.
     */
    fun showCluster(snippets: List<OoiSnippet>) {
        mapListener?.runOnMap(ResultListener { interaction ->
            val box = BoundingBoxes.boundsOfSnippets(snippets) ?: return@ResultListener
            val position = interaction.getCameraForBoundingBox(box)
            // Zoom into the cluster if possible, otherwise list its snippets in a bottom sheet
            if (!(interaction.zoom >= interaction.currentMinZoom) && !box.isEmptySpan && position != null
                && !(position.zoom >= interaction.currentMinZoom)
            ) {
                interaction.animateCamera(position)
                return@ResultListener
            }
            showDialog(
                ClusterMapSnippetFragment.newInstance(SnippetListFragment.builder().withIds(CollectionUtils.asIdList(snippets))),
                "cluster_map_snippet_bottom_sheet"
            )
        })
    }

    /**
     * The animated clear never restores the saved camera.
     */
    fun hideSelection() {
        clearSelection(true)
    }

    /**
     * Returns false and changes nothing when no list item has this snippet's id. A first selection
     * saves the camera and calls onSnippetShown; a later one calls onSnippetChanged.
     */
    fun selectSnippet(snippet: OoiSnippet, animated: Boolean): Boolean {
        snippetFragment?.items?.firstOrNull { it.id == snippet.id } ?: return false
        val firstSelection = selectedSnippet == null
        val previousId = selectedSnippet?.id
        selectedSnippet = snippet
        reselectSnippet(previousId, animated)
        if (firstSelection) {
            mapListener?.runOnMap(ResultListener { interaction -> savedCamera = Pair(interaction.center, interaction.zoom) })
            mapListener?.onSnippetShown(this, snippet)
        } else {
            mapListener?.onSnippetChanged(this, snippet)
        }
        return true
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        snippetListener?.onItemClick(fragment, snippet)
    }

    /**
     * Forwards to the host first. A non-empty page then rechecks the selection and applies map
     * data built with excludeSnippetIds() and the loaded snippets, while an empty page leaves both
     * untouched.
     */
    override fun onItemsLoaded(fragment: SnippetListFragment, pagerData: PagedResult<OoiSnippet>) {
        pagerListener?.onItemsLoaded(fragment, pagerData)

        val newSnippets = pagerData.allElements
        if (newSnippets.isNotEmpty()) {
            updateSelection(newSnippets)
            mapListener?.runOnMap(ResultListener { interaction ->
                interaction.applyDataSettings(interaction.dataSettings
                    .excludeSnippetIds()
                    .putSnippets(newSnippets))
            })
        }
    }

    /**
     * Without a child list there are no shared elements, so an empty list is returned.
     */
    override fun getSharedElements(vararg args: Any?): List<androidx.core.util.Pair<View, String>> {
        return snippetFragment?.getSharedElements(args) ?: ArrayList()
    }

    companion object {
        @JvmStatic
        fun getPeekHeight(context: Context?): Int {
            return if (context == null) {
                0
            } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                DisplayUtils.dpToPixelSize(context, 96f)
            } else {
                DisplayUtils.dpToPixelSize(context, 130f)
            }
        }

        @JvmStatic
        fun create(builder: SnippetListFragment.SnippetListBuilder): MapSnippetFragment {
            val fragment = MapSnippetFragment()
            fragment.setArguments(builder.build())
            return fragment
        }
    }
}
