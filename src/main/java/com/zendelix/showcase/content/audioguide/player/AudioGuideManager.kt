/*
 * Runs a location-driven audio guide. Each location update starts a load of audio-guide OOIs
 * around the position, or reuses the last result while the box has barely moved. Only OOIs whose
 * radius contains the user are kept, nearest first, and these go to the queue. The queue calls
 * back through loadMediaItems and loadMediaItemsAndSeek to feed the player. Player events then set
 * the current item and OOI, persist their ids and notify listeners. start() clears the queue and
 * initializes the player once, which marks the guide active. stop() clears that state, and loads
 * started after it begin again from no loaded box.
 */
package com.zendelix.showcase.content.audioguide.player

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.location.Location

import androidx.lifecycle.Observer

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ui.PlayerNotificationManager

import com.zendelix.geo.GeoDistance
import com.zendelix.framework.display.SingletonHolder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.extensions.getRadiusOrDefault
import com.zendelix.showcase.framework.extensions.toApiLocation
import com.zendelix.showcase.framework.extensions.toLocation
import com.zendelix.showcase.geo.toMapBounds

import kotlinx.coroutines.launch

class AudioGuideManager private constructor(private val context: Context) : Observer<Location>, AudioGuideQueue.QueueListener {

    /**
     * The constructor is private, so instances are obtained only through this SingletonHolder,
     * which is built from the constructor and takes a Context.
     */
    companion object : SingletonHolder<AudioGuideManager, Context>(::AudioGuideManager)

    interface AudioGuideListener {
        fun onMediaItemChanged(mediaItem: MediaItem?, ooi: OoiDetailed?)
        fun onActiveChanged(active: Boolean)
        fun onPausedChanged(paused: Boolean)
    }

    private val oax = OAX(context)

    private val listeners = mutableListOf<AudioGuideListener>()
    private val player: AudioGuidePlayer
    private val queue = AudioGuideQueue.getOrCreate(context)
    private val preferences = AudioGuidePreferences(context)

    init {
        player = AudioGuidePlayer.getOrCreate(context)
        queue.setListener(this)
    }

    var isActive: Boolean = false
        private set

    var currentMediaItem: MediaItem? = null
        private set

    var currentOoi: OoiDetailed? = null
        private set

    /**
     * loadedBox and loadedOois are the last queried box and its result. checkBboxForAudioGuides
     * compares each new box against them, and the launched loads read and write them.
     */
    private var loadedBox: BoundingBox? = null
    private var loadedOois: List<OoiDetailed>? = null
    /**
     * Set only when local playback pauses a running guide, so that onLocalPlaybackEnded resumes
     * only what it paused.
     */
    private var pausedForLocalPlayback = false

    override fun onChanged(location: Location) {
        onLocationChanged(location)
    }

    fun start() {
        queue.clear()

        registerPlayerListener()
    }

    fun stop() {
        isActive = false
        notifyActiveChanged()
        updateCurrent(null)
        player.release()
        queue.clear()
        loadedBox = null
        loadedOois = null
        cancelLoading()
    }

    fun pause() {
        player.pause()
    }

    /**
     * Playback of a single guide item in a screen pauses the running guide; it resumes when that
     * playback ends, unless the guide had been paused before.
     */
    fun onLocalPlaybackStarted() {
        // Without an initialized player there is nothing to pause. A guide that was already paused
        // is left alone, so the flag stays false.
        val exoPlayer = player.getPlayer() ?: return
        if (exoPlayer.playWhenReady) {
            pausedForLocalPlayback = true
            player.pause()
        }
    }

    fun onLocalPlaybackEnded() {
        if (pausedForLocalPlayback) {
            pausedForLocalPlayback = false
            player.play()
        }
    }

    fun play() {
        player.play()
    }

    /**
     * OOIs offered while the guide is inactive are dropped rather than buffered.
     */
    fun addOoi(ooi: OoiDetailed?) {
        ooi ?: return
        if (isActive) {
            queue.addOois(listOf(ooi))
        }
    }

    fun addOoiAfterCurrent(ooi: OoiDetailed?) {
        ooi ?: return

        if (isActive) {
            // The queue receives currentOoi as the anchor, which may be null when nothing is
            // playing.
            queue.addOoiAfter(ooi, currentOoi)
        }
    }

    fun getExoPlayer(): SimpleExoPlayer? = player.getPlayer()

    /**
     * Returns the [MediaItem] and the title that was read from the ooi.
     */
    fun getMediaItemWithTitle(index: Int): Pair<MediaItem, String>? {
        // -1 is rejected before the queue is asked for that index. The result is null unless the
        // item, its OOI and the OOI title all resolve.
        if (index == -1) return null

        return queue.getMediaItem(index)?.let { mediaItem ->
            queue.findOoiByImageId(mediaItem.mediaId)?.let { ooi ->
                ooi.title?.let { title ->
                    mediaItem to title
                }
            }
        }
    }

    private fun cancelLoading() {
        oax.cancel()
    }

    private fun registerPlayerListener() {
        // Initializes only once. If a player already exists, isActive and the listener
        // notification below are skipped.
        if (player.getPlayer() != null) return

        player.initialize(object : Player.EventListener {

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                player.getPlayer()?.apply {
                    // The current item is looked up in the queue by window index instead of using
                    // the transition's mediaItem argument, so the OOI lookup matches queue state.
                    val index = currentWindowIndex
                    updateCurrent(queue.getMediaItem(index))

                    queue.findOoiByImageId(queue.getMediaItem(index)?.mediaId)?.let { ooi ->
                        AnalyticsFacade.trackOoiOpen(
                            ooiTypeValue = ooi.type.mRawValue,
                            ooiCategoryId = ooi.category.id,
                            ooiId = ooi.id,
                            ooiTitle = ooi.title
                        )
                    }
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
            }

            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_ENDED -> {
                        updateCurrent(null)
                    }
                    Player.STATE_READY -> {
                        // READY only fills in the current item when none is set. Later READY
                        // events, such as after buffering, do not re-notify listeners.
                        if (currentMediaItem != null) return
                        player.getPlayer()?.apply {
                            updateCurrent(queue.getMediaItem(currentWindowIndex))
                        }
                    }
                }
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Only user-requested play/pause changes reach listeners. Changes with other
                // reasons, such as audio focus loss, are ignored here.
                if (reason != Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) return
                notifyPausedChanged(!playWhenReady)
            }
        }, DescriptionAdapter())

        isActive = true
        notifyActiveChanged()
    }

    private fun onLocationChanged(location: Location?) {
        location ?: return

        val boundingBox = boundingBox(location)

        // Each location update launches its own load and nothing cancels the previous one, so
        // loads can finish out of order; a load whose box a newer load has replaced is dropped.
        // stop() cancels everything through oax.cancel().
        oax.launch {
            val result = checkBboxForAudioGuides(boundingBox)
            // The result is kept when it is the same list as loadedOois, which is the reuse path,
            // or when this load's box is still the loaded one.
            if (result !== loadedOois && loadedBox !== boundingBox) return@launch
            loadedOois = result

            // The whole loaded set is filtered against the current location on every update, so
            // OOIs enter the queue as the user walks into their radius.
            filterAndSort(location, loadedOois)?.let { oois ->
                queue.addOois(oois)
            }
        }
    }

    private suspend fun checkBboxForAudioGuides(boundingBox: BoundingBox): List<OoiDetailed>? {
        var intersectedBboxDiagonal: Double? = null
        // The local copy is the previous box. The field is reassigned below before the network
        // load, so concurrent loads see the new box at once.
        val loadedBox = loadedBox

        if (loadedBox == null) {
            // This is the first OOI load
            this.loadedBox = boundingBox

            val mapQuery = MapQuery.builder()
                .boundingBox(boundingBox)
                .build()

            return oax.map().loadAudioGuides(mapQuery).coroutine.load()
        }

        val intersectedBbox = loadedBox.intersect(boundingBox)
        if (intersectedBbox != null) {
            intersectedBboxDiagonal = GeoDistance.diagonal(intersectedBbox.toMapBounds())
        }
        val loadedBboxDiagonal = GeoDistance.diagonal(loadedBox.toMapBounds())

        // Keep the loaded OOIs while the intersection is smaller than the last loaded bounding box but still covers more than 95% of it.
        if (intersectedBboxDiagonal != null && intersectedBboxDiagonal < loadedBboxDiagonal &&
            intersectedBboxDiagonal / loadedBboxDiagonal > 0.95
        ) {
            return loadedOois
        }

        // Update the loaded box to the new one
        this.loadedBox = boundingBox

        val mapQuery = MapQuery.builder()
            .boundingBox(boundingBox)
            .build()

        return oax.map().loadAudioGuides(mapQuery).coroutine.load()
    }

    private fun filterAndSort(location: Location, oois: List<OoiDetailed>?): List<OoiDetailed>? {
        if (oois.isNullOrEmpty()) return null

        val filteredOois = mutableListOf<OoiDetailed>()
        oois.forEach { ooi ->
            if (location.distanceTo(ooi.point.toLocation()) <= ooi.getRadiusOrDefault()) {
                filteredOois.add(ooi)
            }
        }

        return filteredOois.sortedWith(Comparator { ooi1, ooi2 ->
            compareByDistance(location, ooi1, ooi2)
        })
    }

    /**
     * Nearer OOIs sort first. At equal distance, the larger radius sorts first, so with 50 m each,
     * radius 300 precedes radius 100. Equal distance and radius give 0.
     */
    private fun compareByDistance(location: Location, ooi1: OoiDetailed, ooi2: OoiDetailed): Int {
        val distance1 = location.distanceTo(ooi1.point.toLocation())
        val distance2 = location.distanceTo(ooi2.point.toLocation())
        return when {
            distance1 < distance2 -> -1
            distance1 > distance2 -> 1
            else -> {
                val radius1 = ooi1.getRadiusOrDefault()
                val radius2 = ooi2.getRadiusOrDefault()
                when {
                    radius1 > radius2 -> -1
                    radius1 < radius2 -> 1
                    else -> 0
                }
            }
        }
    }

    private fun boundingBox(location: Location): BoundingBox {
        // The box is built around a single point, so its extent comes only from the padding value
        // passed to the builder.
        val builder =
            BoundingBox.builder().points(listOf(location.toApiLocation()))
                .padding(5000)
        return builder.build()
    }

    /**
     * A null mediaItem clears both fields and the stored ids, then still notifies listeners with
     * nulls.
     */
    private fun updateCurrent(mediaItem: MediaItem?) {
        currentMediaItem = mediaItem
        currentOoi = queue.findOoiByImageId(mediaItem?.mediaId)

        // The OOI id and media id are written to preferences on every change, including null when
        // playback ends.
        preferences.currentOoiId = currentOoi?.id
        preferences.currentMediaId = mediaItem?.mediaId

        notifyMediaItemChanged(currentMediaItem, currentOoi)
    }

    private inner class DescriptionAdapter : PlayerNotificationManager.MediaDescriptionAdapter {
        override fun getCurrentContentTitle(player: Player): CharSequence {
            return titleFor(player)
        }

        override fun createCurrentContentIntent(player: Player): PendingIntent? {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across notification
            // updates and refreshes its extras.
            return PendingIntent.getActivity(
                context,
                0,
                IntentFactory.createMenuItemIntent(context, "search"),
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        override fun getCurrentContentText(player: Player): CharSequence? {
            return null
        }

        override fun getCurrentLargeIcon(
            player: Player,
            callback: PlayerNotificationManager.BitmapCallback
        ): Bitmap? {
            return null
        }

        private fun titleFor(player: Player): String {
            // Delegates to the public getTitleForIndex, so the notification and other callers
            // format titles the same way.
            return getTitleForIndex(player.currentWindowIndex)
        }
    }

    private fun notifyActiveChanged() {
        listeners.forEach {
            it.onActiveChanged(isActive)
        }
    }

    private fun notifyMediaItemChanged(mediaItem: MediaItem?, ooi: OoiDetailed?) {
        listeners.forEach {
            it.onMediaItemChanged(mediaItem, ooi)
        }
    }

    private fun notifyPausedChanged(paused: Boolean) {
        listeners.forEach {
            it.onPausedChanged(paused)
        }
    }

    fun addListener(listener: AudioGuideListener) {
        // Duplicates are ignored, so one listener gets each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: AudioGuideListener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener)
        }
    }

    fun getTitleForIndex(index: Int): String {
        val mediaItem = queue.getMediaItem(index)
        // Example: an OOI title "Old Town" and item metadata title "Chapter 2" give "Old Town -
        // Chapter 2". Without an OOI title, only the metadata title is returned, or an empty
        // string if that is missing too.
        val title = queue.getTitleForImageId(mediaItem?.mediaId)
        return if (title != null) {
            mediaItem?.mediaMetadata?.title?.let { "$title - $it" } ?: title
        } else {
            queue.getMediaItem(index)?.mediaMetadata?.title?.toString() ?: ""
        }
    }

    // AudioGuideQueue.QueueListener

    override fun loadMediaItems(mediaItems: List<MediaItem>) {
        // Called by the queue whenever its contents change. Items are passed straight to the
        // player, which raises the transition events handled above.
        player.loadMediaItems(mediaItems)
    }

    override fun loadMediaItemsAndSeek(index: Int, mediaItems: List<MediaItem>) {
        player.loadMediaItemsAndSeek(index, mediaItems)
    }
}
