/*
 * Builds the detail section that explains how to reach an OOI. It adds headers for the public
 * transit, getting-there and parking texts, a public-transport-friendly badge for labelled tours,
 * a coordinates view, and an action button when the item has a point. The companion object holds
 * static helpers that other screens can call: a factory, an availability check, a two-item choice
 * dialog and the routines that act on its result. Tapping the button shows that dialog under a
 * fixed tag. onButtonClick matches the tag, turns the chosen index into either the route planner
 * or external navigation, and then dismisses the dialog.
 */
package com.zendelix.showcase.content.verbose.detail

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.zendelix.erzgebirge.R
import com.zendelix.framework.LocationProvider
import com.zendelix.framework.display.DownloadTask
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.verbose.views.CoordinatesView
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.toApiLocation
import com.zendelix.showcase.framework.navigation.NavigationHelper

/**
 * Shows the texts about public transit, getting there and parking,
 * the coordinates and a button that offers directions to the OOI.
 */
class GettingThereFragment : OoiDetailBaseFragment(),
    AlertDialogFragment.OnButtonClickListener {

    companion object {

        /**
         * Used both when showing the dialog and when matching it in onButtonClick, so both places
         * must use this same value.
         */
        private const val GETTING_THERE_DIALOG_TAG = "getting_there_dialog_tag"

        /**
         * Returns a new fragment titled with the "getting there" string.
         */
        @JvmStatic
        fun create(): GettingThereFragment =
            GettingThereFragment().apply { arguments = Bundle().apply { putInt("module_title_id", R.string.gettingThere) } }

        /**
         * Checks if a [OoiDetailed] item has any content that can be shown
         * on the [GettingThereFragment].
         */
        @JvmStatic
        fun isGettingThereAvailable(detailed: OoiDetailed): Boolean {
            detailed.let {
                // Non-empty coordinates alone are enough to return true, whatever the texts
                // contain.
                it.coordinates?.takeIf { c -> c.isNotEmpty() }?.let { return true }
                // Null texts, or texts where none of the three fields passes DownloadTask.hasText,
                // fall through to false.
                it.texts?.let { t ->
                    if (DownloadTask.hasText(t.publicTransit)
                        || DownloadTask.hasText(t.gettingThere)
                        || DownloadTask.hasText(t.parking)
                    ) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Opens the route planner to the snippet's point, starting at the current
         * location if known, or starts an external navigation app.
         */
        @JvmStatic
        fun openDirections(fragment: ModuleFragment, snippet: OoiSnippet, which: Int) {
            // which is the index into the item list built by showGettingThereDialog: 0 opens the
            // route planner, 1 opens external navigation, and any other value does nothing.
            when (which) {
                0 -> {
                    // Route from the current location, if known
                    val start = LocationProvider.getLastLocation(fragment.context)?.toApiLocation()
                    val end = snippet.point
                    // The device location is turned into an API location only if LocationProvider
                    // has a last known fix.
                    if (start != null) {
                        NavigationHelper.openRoutePlannerForLocations(fragment, start, end)
                    } else {
                        // With no known location, the snippet's point becomes the first location
                        // and the second is null.
                        NavigationHelper.openRoutePlannerForLocations(fragment, end, null)
                    }
                }
                1 -> {
                    // Directions for external navigation app
                    openDirectionsActivity(fragment, snippet)
                }
            }
        }

        /**
         * Shows the getting there dialog.
         */
        @JvmStatic
        fun showGettingThereDialog(fragment: ModuleFragment, tag: String) {
            // The order of these items defines the indices that openDirections maps to actions, so
            // reordering them changes what each choice does.
            val items = listOf(
                fragment.getString(R.string.tourplanner),
                fragment.getString(R.string.gettingThere)
            )
            // The tag passed here is what onButtonClick compares against when the user picks an
            // item.
            fragment.showDialog(
                AlertDialogFragment.builder()
                    .title(fragment.getString(R.string.tourplanner_next))
                    .items(items)
                    .build(), tag
            )
        }

        /**
         * Opens an external app to navigate to the given location.
         */
        @JvmStatic
        fun openDirectionsActivity(fragment: Fragment, snippet: OoiSnippet) {
            // requireContext throws if the fragment is not attached.
            fragment.startActivity(IntentFactory.createNavigationIntent(fragment.requireContext(), snippet.point))
        }
    }

    override fun onOoiLoaded(detailed: OoiDetailed) {
        // Skips building views once the fragment has been detached or its state has been saved.
        if (isDetached || isStateSaved) return
        // Becomes true once any text block has been added, so that later blocks draw a divider
        // above themselves.
        var showDividerLine = false
        detailed.texts?.let { texts ->
            texts.publicTransit?.let {
                // The first possible header always gets false, so it never draws a divider.
                LayoutBuilder.addHeaderWithDescription(
                    requireContext(),
                    container,
                    R.string.publicTransit,
                    it,
                    false
                )
                showDividerLine = true
            }
            // The cast to Tour relies on this type check; non-tour items never show the badge.
            if (detailed.getType() === OoiType.TOUR) {
                (detailed as Tour).takeIf { it.hasLabel(Label.PUBLIC_TRANSPORT_FRIENDLY) }?.let {
                    // The badge gets a divider only after a public transit header. It does not set
                    // showDividerLine itself, so the next header's divider depends only on the
                    // texts before it.
                    if (showDividerLine) {
                        LayoutBuilder.addDivider(requireContext(), container)
                    }
                    LayoutBuilder.addSelectionButton(requireContext(), container, R.string.publicTransportFriendly, R.drawable.ic_bus)
                }
            }

            texts.gettingThere?.let {
                LayoutBuilder.addHeaderWithDescription(
                    requireContext(),
                    container,
                    R.string.gettingThere,
                    it,
                    showDividerLine
                )
                showDividerLine = true
            }

            texts.parking?.let {
                LayoutBuilder.addHeaderWithDescription(
                    requireContext(),
                    container,
                    R.string.parking,
                    it,
                    showDividerLine
                )
                showDividerLine = true
            }
        }

        detailed.coordinates?.let { coordinates ->
            val showCoordinatesDivider = showDividerLine
            CoordinatesView(requireContext()).apply {
                setShowDividerLine(showCoordinatesDivider)
                // The view is added to the container first; setCoordinates then receives this
                // fragment.
                container?.addView(this)
            }.setCoordinates(coordinates, this)
        }
        // Without a point, the action button keeps whatever visibility it already had.
        if (detailed.getPoint() != null) {
            actionButton?.visibility = View.VISIBLE
            actionButton?.setText(R.string.gettingThere)
            actionButton?.setOnClickListener { onGettingThereClick(it) }
        }
    }

    private fun onGettingThereClick(view: View) {
        showGettingThereDialog(this, GETTING_THERE_DIALOG_TAG)
    }

    /**
     * Clicks from dialogs with other tags are ignored.
     */
    override fun onButtonClick(dialog: AlertDialogFragment, which: Int) {
        when (dialog.getTag()) {
            GETTING_THERE_DIALOG_TAG -> {
                val snippet = ooi
                // If no OOI is loaded yet, nothing opens, but the dialog is still dismissed.
                snippet?.let { openDirections(this, snippet, which) }
                dismissDialog(GETTING_THERE_DIALOG_TAG)
            }
        }
    }
}
