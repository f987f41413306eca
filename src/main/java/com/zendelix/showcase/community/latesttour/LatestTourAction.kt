/*
 * Maps each user action from the latest-tour card to a navigation step on the given
 * ModuleFragment. perform switches on the constant and returns early whenever it needs the OOI or
 * its id and gets null. Otherwise it opens a dialog, a detail or edit screen, the share flow or
 * the track recorder through the fragment's hostCallbacks. The template and navigation actions go
 * further: they wait for a membership check and then a map result before startRecording hands the
 * OOI id to the recorder, trying first to show a screen tagged "track_recorder".
 */
package com.zendelix.showcase.community.latesttour

import android.content.Intent
import android.widget.Toast
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.NetworkUtils
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.content.verbose.BasketBookmarkDialog
import com.zendelix.showcase.content.verbose.OoiAction
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.icon.BoundingBoxes
import com.zendelix.showcase.modules.OoiDetailFragment
import com.zendelix.showcase.modules.ProfileTrackFragment
import com.zendelix.showcase.modules.TourEditFragment
import com.zendelix.showcase.modules.TrackRecorderModuleFragment
import com.zendelix.showcase.trackrecorder.TrackRecordingController

/**
 * User actions to open other screens
 *
 *
 * [.ADD_TO_DONE_LIST] --> opens [BasketBookmarkDialog]
 * [.NAVIGATE_TO_TOUR_PLANNER] --> opens the tour planner
 * [.NAVIGATE_TO_TRACK_RECORDER] --> opens [TrackRecorderModuleFragment]
 * [.EDIT_TOUR] --> opens [TourEditFragment]
 * [.EDIT_TRACK] --> opens [ProfileTrackFragment]
 * [.OPEN_OOI] --> opens [OoiDetailFragment]
 * [.SHARE_OOI] --> shares the OOI
 * [.USE_AS_TEMPLATE] --> opens [TrackRecorderModuleFragment]
 * [.START_NAVIGATION] --> opens [TrackRecorderModuleFragment]
 */
enum class LatestTourAction {

    ADD_TO_DONE_LIST,
    EDIT_TOUR,
    EDIT_TRACK,
    NAVIGATE_TO_TOUR_PLANNER,
    NAVIGATE_TO_TRACK_RECORDER,
    OPEN_OOI,
    SHARE_OOI,
    USE_AS_TEMPLATE,
    START_NAVIGATION;

    /**
     * detailed may be null, and only the branches that read it or its id stop there silently, so
     * NAVIGATE_TO_TOUR_PLANNER and NAVIGATE_TO_TRACK_RECORDER act the same with or without an OOI.
     */
    fun perform(fragment: ModuleFragment, detailed: OoiDetailed?) {
        when (this) {
            ADD_TO_DONE_LIST -> {
                val ooiId = detailed?.id ?: return
                // The dialog gets the name of OoiAction.BOOKMARK as its tag.
                fragment.showDialog(BasketBookmarkDialog.newInstance(ooiId), OoiAction.BOOKMARK.name)
            }
            NAVIGATE_TO_TOUR_PLANNER -> {
                NavigationHelper.hasRoutePlanner(fragment)
            }
            NAVIGATE_TO_TRACK_RECORDER -> {
                // A new recorder is opened only when the host reports no fragment tagged
                // "track_recorder"; startRecording asks for that same tag before it builds a new
                // one.
                if (!fragment.hostCallbacks.hasFragmentTag("track_recorder")) {
                    val recorderFragment = TrackRecorderModuleFragment.newInstance(fragment.requireContext())
                    fragment.hostCallbacks.startActivityWithElements(recorderFragment, null)
                }
            }
            EDIT_TOUR -> {
                val ooiId = detailed?.id ?: return
                // Tours and tracks are edited in different screens, each given its own origin
                // value.
                val editFragment = TourEditFragment.newInstance(ooiId, TourEditFragment.EditOrigin.EDIT_TOUR)
                fragment.hostCallbacks.startActivityWithElements(editFragment, null)
            }
            EDIT_TRACK -> {
                val ooiId = detailed?.id ?: return
                val editFragment = ProfileTrackFragment.create(ooiId, ProfileTrackFragment.TrackOrigin.EDIT_TRACK)
                fragment.hostCallbacks.startActivityWithElements(editFragment, null)
            }
            OPEN_OOI -> {
                // Both the OOI and its id must be non-null; the OOI type goes to the detail screen
                // together with the id.
                val ooiDetailed = detailed ?: return
                val ooiId = ooiDetailed.id ?: return
                val ooiDetailFragment = OoiDetailFragment.newInstance(ooiId, ooiDetailed.type)
                fragment.hostCallbacks.startActivityWithElements(ooiDetailFragment, null)
            }
            SHARE_OOI -> {
                // Connectivity is checked before detailed is looked at, so an offline user sees
                // the toast even when detailed is null; sharing goes on only while online.
                if (!NetworkUtils.isOnline(fragment.requireContext())) {
                    Toast
                            .makeText(fragment.requireContext(),
                                    R.string.alert_sharing_online,
                                    Toast.LENGTH_SHORT)
                            .show()
                    return
                }

                val ooiDetailed = detailed ?: return

                // Sharing gets the snippet form of the OOI together with its images.
                NavigationHelper.showChallengeOrTour(
                        fragment, ooiDetailed.asSnippet(), ooiDetailed.images)
            }
            // Both actions share one flow, and startRecording tells them apart through the
            // receiver constant.
            USE_AS_TEMPLATE, START_NAVIGATION -> {
                val ooiDetailed = detailed ?: return
                val ooiId = ooiDetailed.id ?: return
                // Users without an account get the community dialog instead. For users with one,
                // the flow goes on only if the fragment has a map host; otherwise the safe call
                // makes the tap do nothing.
                MembershipGate.observeHasUser(fragment) { hasUser: Boolean ->
                    if (hasUser) {
                        val mapHost = fragment.mapHost
                        // The recorder is started inside the map-result callback, once a
                        // MapInteraction is handed over.
                        mapHost?.requestMapResult { mapInteraction: MapBoxFragment.MapInteraction ->
                            startRecording(ooiDetailed, fragment, ooiId, mapInteraction)
                        }
                    } else {
                        NavigationHelper.showCommunityDialog(fragment)
                    }
                }
            }
        }
    }

    /**
     * The receiver constant chooses the recorder mode: NAVIGATION for START_NAVIGATION and
     * TEMPLATE for USE_AS_TEMPLATE.
     */
    private fun startRecording(ooiDetailed: OoiDetailed,
                               fragment: ModuleFragment,
                               ooiId: String,
                               mapInteraction: MapBoxFragment.MapInteraction) {
        // Offline-region availability is asked for the OOI's bounding box before the recorder
        // fragment is built.
        mapInteraction.isOfflineRegionAvailable(
                BoundingBoxes.boundsOfSnippet(ooiDetailed))
        val mode = if (this === START_NAVIGATION) TrackRecordingController.TemplateMode.NAVIGATION else TrackRecordingController.TemplateMode.TEMPLATE
        val templateFragment = TrackRecorderModuleFragment.newInstance(fragment.requireContext(),
                null,
                mode,
                ooiId,
                false,
                true
        )

        // The new fragment's arguments are copied into an Intent, so a screen shown for the
        // "track_recorder" tag receives the same id and mode.
        val intent = Intent()
        templateFragment.arguments?.let {
            intent.putExtras(it)
        }

        // startActivityForTag reports whether it could show a screen for that tag. Only when it
        // returns false is the freshly built fragment started.
        val showedTopFragment = fragment.hostCallbacks.startActivityForTag(
                "track_recorder", intent)

        if (!showedTopFragment) {
            fragment.hostCallbacks.startActivityWithElements(templateFragment, null)
        }
    }
}
