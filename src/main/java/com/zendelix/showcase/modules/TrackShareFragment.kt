/*
 * Offers a saved track for sharing and, when the flight video feature is enabled by a resource
 * flag, for 3D flight video creation. newInstance stores the track's snippet and images in the
 * arguments, which later reads take from. While the feature is on, a membership observer swaps the
 * button icon and rebinds the click handler with the latest user. Video creation is gated by
 * network state and membership. On first use it is also preceded by an onboarding knowledge page,
 * which is tagged "dialog_onboarding" and keyed "flight_3d_video_creation" in DialogSettings.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.NetworkUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.content.flightvideo.EmptyContentRequest
import com.zendelix.showcase.content.verbose.KnowledgePageDialogFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.extensions.hasElevatedLevel
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.settings.DialogSettings

/** Generate a shareable object of a track. */
class TrackShareFragment : ModuleFragment(), KnowledgePageDialogFragment.Listener {

    private var shareButton: StandardButton? = null
    private var flightVideoButton: StandardButton? = null
    private var flightVideoText: TextView? = null
    private var flightVideoImage: ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        AnalyticsFacade.trackScreen(null, this)
        val viewHolder = LayoutHolder.inflate(R.layout.fragment_end_track_share, inflater, container)

        val toolbar = viewHolder.findView<Toolbar>(R.id.toolbar).apply {
            bindToolbar(this)
            setTitle(getString(R.string.track_saveDialog_title))
        }

        flightVideoText = viewHolder.findView(R.id.text_3d_flight)
        flightVideoImage = viewHolder.findView(R.id.image_3d_flight)
        flightVideoButton = viewHolder.findView(R.id.button_create_3d_flight)
        // When the flag is off, the views are hidden and no observer is registered, so the flight
        // video button never gets a click listener.
        if (!resources.getBoolean(R.bool.flight_video__enabled)) {
            flightVideoButton?.visibility = View.GONE
            flightVideoImage?.visibility = View.GONE
            flightVideoText?.visibility = View.GONE
        } else {
            flightVideoButton?.visibility = View.VISIBLE
            flightVideoImage?.visibility = View.VISIBLE
            flightVideoText?.visibility = View.VISIBLE

            // observe user data for membership
            MembershipGate.observeUser(this@TrackShareFragment) { user ->
                val membership = user?.membership
                // A null user or membership makes both checks false, which selects the plain pro
                // icon.
                val isProOrElevated = membership?.isProUser() == true || membership?.hasElevatedLevel() == true
                val icon = if (isProOrElevated) {
                    R.drawable.ic_pro_checked_white_24dp
                } else {
                    R.drawable.ic_pro_white_24dp
                }

                flightVideoButton?.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(requireContext(), icon),
                    null,
                    null,
                    null,
                )

                // The listener is replaced on each emission, so a click always sees the most
                // recently observed user.
                flightVideoButton?.setOnClickListener {
                    onFlightVideoClick(user, it)
                }
            }
        }

        shareButton = viewHolder.findView<StandardButton?>(R.id.button_share)?.apply {
            setOnClickListener(::onShareClick)
        }

        markInsetsApplied(viewHolder.view)
        return viewHolder.view
    }

    private fun onShareClick(view: View) {
        // Offline only shows a hint here; execution carries on to the navigation below.
        if (!NetworkUtils.isOnline(context)) {
            Toast.makeText(context, R.string.alert_sharing_online, Toast.LENGTH_SHORT).show()
        }

        if (arguments != null) {
            // If either the snippet or the images are missing, the click does nothing.
            val ooiSnippet = BundleUtils.getOoiSnippet(requireArguments(), BUNDLE_KEY__OOI_SNIPPET) ?: return
            val images = BundleUtils.getImages(requireArguments(), BUNDLE_KEY__IMAGES) ?: return
            NavigationHelper.showChallengeOrTour(this, ooiSnippet, images)
        }
    }

    private fun onFlightVideoClick(user: User?, view: View) {
        val isOnline = NetworkUtils.isOnline(requireContext())

        if (!isOnline) {
            Toast.makeText(requireContext(), R.string.alert_offline_text, Toast.LENGTH_SHORT).show()
            return
        }

        // check for pro user
        if (user?.membership?.isProUser() == false && user?.membership?.hasElevatedLevel() == false) {
            // This branch runs only when the membership is known and both flags are false; a null
            // user or membership yields null for both comparisons and falls through to creation.
            showDialog(EmptyContentRequest(), null)
            return
        }

        // Without arguments the click does nothing.
        arguments?.let {
            val dialogSettings = DialogSettings(requireContext())
            // The same key is suppressed in onKnowledgePagesFinished, so onboarding keeps
            // appearing until the user has gone through the pages once.
            if (dialogSettings.shouldShowDialog("flight_3d_video_creation")) {
                // The tag passed here must match the tag checked in both
                // KnowledgePageDialogFragment callbacks below.
                NavigationHelper.showKnowledgePage(
                    this,
                    KnowledgePageFragment.Config(
                        NavigationHelper.HelpPage.FLIGHT_3D_VIDEOS,
                        KnowledgePageFragment.ActionType.OPEN_FEATURE,
                    ),
                    "dialog_onboarding",
                )
            } else {
                openVideoCreation()
            }
        }
    }

    override fun onKnowledgePagesFinished(fragment: KnowledgePageDialogFragment) {
        // The tag check ignores knowledge pages opened with any other tag.
        if ("dialog_onboarding" == fragment.tag) {
            val dialogSettings = DialogSettings(requireContext())
            dialogSettings.suppressDialog("flight_3d_video_creation")
        }
    }

    override fun onFeatureRequested(fragment: KnowledgePageDialogFragment) {
        // Starts creation from the onboarding page's feature action, the path taken on first use.
        if ("dialog_onboarding" == fragment.tag) {
            openVideoCreation()
        }
    }

    private fun openVideoCreation() {
        // Returns silently if no snippet was stored.
        val ooiSnippet = BundleUtils.getOoiSnippet(requireArguments(), BUNDLE_KEY__OOI_SNIPPET) ?: return

        // The video creation screen receives only the id, type and title of the snippet.
        hostCallbacks.startActivityWithElements(
            VideoCreationFragment.newInstance(ooiSnippet.id, ooiSnippet.type, ooiSnippet.title),
            null,
        )
    }

    companion object {

        private const val BUNDLE_KEY__OOI_SNIPPET = "ooi_snippet"
        private const val BUNDLE_KEY__IMAGES = "images"

        fun newInstance(ooiDetailed: OoiDetailed): TrackShareFragment {
            val args = Bundle()

            // Stored as a snippet so onShareClick and openVideoCreation can read it back with
            // getOoiSnippet.
            BundleUtils.put(args, BUNDLE_KEY__OOI_SNIPPET, ooiDetailed as OoiSnippet)
            // The images are stored under their own key because onShareClick needs them separately
            // from the snippet.
            BundleUtils.put(args, BUNDLE_KEY__IMAGES, ooiDetailed.getImages())

            return TrackShareFragment().also {
                it.arguments = args
            }
        }
    }
}
