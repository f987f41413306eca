/*
 * Shows the audio guides near the user and a switch that starts or stops the background audio
 * guide service. On creation it gets its view model and the AudioGuideManager. Its view starts the
 * switch from the saved preferences, and each list of guide ids from the view model rebuilds the
 * child list fragment. Between onStart and onStop it stays bound to AudioGuideService as a
 * listener, so onActiveChanged keeps the switch in step with the service. Switch changes and list
 * clicks both go through updateServiceState, which sends start or stop intents; a guide clicked
 * while the player is inactive waits in pendingItem until the service reports itself active.
 */
package com.zendelix.showcase.modules

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.exoplayer2.MediaItem
import com.zendelix.erzgebirge.R
import com.zendelix.framework.LocationProvider
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.CrashReporter
import com.zendelix.showcase.viewmodel.NearbyAudioGuidesViewModel as NearbyAudioGuideViewModel
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.audioguide.AudioGuideFragment as NearbyAudioGuidesFragment
import com.zendelix.showcase.content.audioguide.player.AudioGuideManager
import com.zendelix.showcase.content.audioguide.player.AudioGuidePreferences
import com.zendelix.showcase.content.audioguide.player.AudioGuideService
import com.zendelix.showcase.content.audioguide.ui.AudioGuideView
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.extensions.toApiLocation
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.geo.GeoUtils

/**
 * "Local" audio guides module fragment
 *
 */
class AudioGuideFragment : ModuleFragment(),
    CompoundButton.OnCheckedChangeListener,
    NearbyAudioGuidesFragment.OnItemClickListener,
    AudioGuideManager.AudioGuideListener,
    SnippetListFragment.ItemClickListener {

    /**
     * Setting isChecked in code fires onCheckedChanged when the value changes, so
     * updateServiceState compares against the service state before sending any intent.
     */
    private var activeSwitch: SwitchCompat? = null
    private var contentLayout: ConstraintLayout? = null
    private var contentView: AudioGuideView? = null
    private var currentTitleView: TextView? = null

    /**
     * This is non-null only from onServiceConnected until unbindAudioGuideService or
     * onServiceDisconnected clears it.
     */
    private var audioGuideService: AudioGuideService? = null
    private var player: AudioGuideManager? = null
    /**
     * This holds a guide clicked while the player was not active, until onActiveChanged hands it
     * to the player.
     */
    private var pendingItem: OoiDetailed? = null

    private lateinit var viewModel: NearbyAudioGuideViewModel

    /**
     * The same connection instance must be passed to bindService and unbindService.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // we've bound to [AudioGuideService], so we can register for updates
            val binder = service as AudioGuideService.LocalBinder
            audioGuideService = binder.getService()

            audioGuideService?.addListener(this@AudioGuideFragment)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            if (audioGuideService != null) {
                audioGuideService?.removeListener(this@AudioGuideFragment)
            }

            audioGuideService = null
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is scoped to this fragment, so it lives across view re-creation.
        viewModel = ViewModelProvider(this)[NearbyAudioGuideViewModel::class.java]

        // onItemClick uses this manager to check isActive, and onActiveChanged uses it to flush
        // pendingItem.
        player = AudioGuideManager.getInstance(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        AnalyticsFacade.trackScreen(null, this)

        val outerHolder = LayoutHolder.inflate(R.layout.fragment_audio_guide, inflater, container)

        bindToolbar(outerHolder.findView(R.id.toolbar))
        outerHolder.findView<Toolbar>(R.id.toolbar).title = getString(R.string.audio_guide)

        activeSwitch = outerHolder.findView(R.id.switch_active)
        // The switch is set before its listener is attached, so restoring the saved state does not
        // call updateServiceState.
        activeSwitch?.isChecked =
                AudioGuidePreferences(requireContext()).isActive
        activeSwitch?.setOnCheckedChangeListener(this)
        currentTitleView = outerHolder.findView(R.id.current_playing_title)

        contentLayout = outerHolder.findView(R.id.audio_guide_content)
        // No AudioGuideView is created if the layout lacks the content container.
        contentLayout?.let { layout ->
            contentView = AudioGuideView(requireContext(), layout, AudioGuideView.PlayerType.REMOTE_ONLY)
        }

        markInsetsApplied(outerHolder.findView(R.id.fragment_container))

        return outerHolder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each new id list fully replaces the child list fragment.
        viewModel.getAudioGuideIds().observe(lifecycleOwner, Observer { ids ->
            showNearbyItems(ids)
        })
    }

    private fun showNearbyItems(ids: List<String>?) {
        // The location is looked up only for an empty list; null or non-empty ids leave it null.
        // For example, an empty list with a last location outside the region shows
        // alert_not_in_project_region, while any other case gets the generic nearby-empty hint.
        val lastKnownLocation = if (ids != null && ids.isEmpty()) LocationProvider.getLastKnownLocation(
            context
        ) else null
        val message = if (lastKnownLocation != null && GeoUtils.isOutsideRegion(context, lastKnownLocation.toApiLocation()))
            R.string.alert_not_in_project_region
        else
            R.string.audio_guide_nearby_empty_message
        val emptyConfiguration = EmptyViewConfiguration.builder()
            .setImageResId(R.drawable.lists_empty)
            .setTitle(requireContext().getString(R.string.nothing_found_title))
            .setHint(requireContext().getString(message))
            .build()
        val fragment = NearbyAudioGuidesFragment.Builder()
            .setDataSourceIds(ids)
            .setEmptyViewConfiguration(emptyConfiguration)
            .build()
        fragment.setListener(this)
        // Replacing under a fixed tag discards the previous list fragment instead of stacking
        // copies.
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment, "item_snippets_nearby_fragment")
            .commit()
    }

    override fun onCheckedChanged(
        buttonView: CompoundButton,
        isChecked: Boolean,
    ) {
        updateServiceState(isChecked)
    }

    override fun onStart() {
        super.onStart()
        // Binding here pairs with the unbind in onStop, so listener callbacks only arrive while
        // the fragment is started.
        bindAudioGuideService()
    }

    override fun onStop() {
        unbindAudioGuideService()
        super.onStop()
    }

    private fun bindAudioGuideService() {
        if (activity == null) return

        val intent = Intent(activity, AudioGuideService::class.java)
        activity?.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun unbindAudioGuideService() {
        if (activity == null)  return

        // The listener is removed here as well, because onServiceDisconnected is not called for a
        // normal unbind.
        activity?.unbindService(serviceConnection)

        audioGuideService?.removeListener(this@AudioGuideFragment)

        audioGuideService = null
    }

    private fun updateServiceState(isChecked: Boolean) {
        if (activity == null) return

        // While unbound, the left side is null and never equals a Boolean, so the matching intent
        // is still sent.
        if (audioGuideService?.isActive == isChecked) return

        if (!isChecked) {
            // The message is recorded through the crash reporter's error log.
            CrashReporter.logError("service stopped by user")

            val service = Intent(activity, AudioGuideService::class.java)
            service.action = "action_audio_guide_stop"

            // The stop request goes to the service as an intent action instead of a bound call, so
            // it works without a binding.
            ContextCompat.startForegroundService(requireActivity(), service)
        } else {
            // Without permission or with location disabled, no intent is sent here and the switch
            // stays checked.
            if (LocationProvider.hasLocationPermission(this) &&
                LocationProvider.isLocationEnabled(requireContext())) {

                startAudioGuideService()
            }
        }
    }

    private fun startAudioGuideService() {
        if (activity == null) return

        CrashReporter.logError("service started by user")

        val service = Intent(requireActivity(), AudioGuideService::class.java)
        service.action = "action_audio_guide_start"

        ContextCompat.startForegroundService(requireActivity(), service)
    }

    override fun onActiveChanged(active: Boolean) {
        // The switch is updated to match; if it changes, the listener runs updateServiceState,
        // which returns early because the states now agree.
        activeSwitch?.isChecked = active

        if (active) {
            AnalyticsFacade.trackRatingPrompt()
        } else {
            AnalyticsFacade.trackReviewPrompt()
        }

        // The item is queued once, then cleared so a later activation does not add it again.
        pendingItem?.let {
            player?.addOoi(it)
            pendingItem = null
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // The service starts only if the permission was granted and location is enabled; otherwise
        // the switch is turned back off.
        if (LocationProvider.handlePermissionResult(requireContext(), requestCode, permissions,
                grantResults) && LocationProvider.isLocationEnabled(requireContext())) {

            startAudioGuideService()
        } else {
            activeSwitch?.isChecked = false
        }
    }

    /**
     * The fragment shows no per-track state, so these listener callbacks are left empty.
     */
    override fun onMediaItemChanged(mediaItem: MediaItem?, ooi: OoiDetailed?) {}

    override fun onPausedChanged(paused: Boolean) {}

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationHelper.showSnippetFragment(fragment, snippet)
    }

    override fun onItemClick(fragment: NearbyAudioGuidesFragment, item: OoiDetailed) {
        // An active player queues the guide right after the current one; otherwise the guide is
        // stored and a start is requested.
        if (player != null && player?.isActive == true) {
            player?.addOoiAfterCurrent(item)
        } else {
            pendingItem = item
            updateServiceState(true)
        }
    }

    /**
     * This factory gives callers a way to create the fragment without arguments.
     */
    companion object Factory {

        @JvmStatic
        fun create(): AudioGuideFragment {
            return AudioGuideFragment()
        }
    }
}
