package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import com.google.android.exoplayer2.MediaItem
import com.zendelix.framework.display.SingletonHolder
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * The audio guide's play queue: the audio items of the OOIs met on the way, in the order they
 * were added. Each OOI is queued once; its items are handed to the player through the listener.
 */
class AudioGuideQueue private constructor(private val context: Context) {

    companion object : SingletonHolder<AudioGuideQueue, Context>(::AudioGuideQueue)

    interface QueueListener {
        fun loadMediaItems(mediaItems: List<MediaItem>)
        fun loadMediaItemsAndSeek(index: Int, mediaItems: List<MediaItem>)
    }

    private var listener: QueueListener? = null
    private val mediaItems = mutableListOf<MediaItem>()
    private val ooisByMediaId = mutableMapOf<String, OoiDetailed>()
    private val queuedOoiIds = mutableSetOf<String>()

    fun setListener(listener: QueueListener?) {
        this.listener = listener
    }

    fun clear() {
        mediaItems.clear()
        ooisByMediaId.clear()
        queuedOoiIds.clear()
    }

    /**
     * OOIs already queued and OOIs without audio are skipped.
     */
    fun addOois(oois: List<OoiDetailed>) {
        oois.forEach { enqueue(it) }
    }

    /**
     * The player only appends, so the OOI's items follow the items queued so far; [after] is the
     * OOI playing now.
     */
    fun addOoiAfter(ooi: OoiDetailed, after: OoiDetailed?) {
        enqueue(ooi)
    }

    fun getMediaItem(index: Int): MediaItem? = mediaItems.getOrNull(index)

    fun findOoiByImageId(mediaId: String?): OoiDetailed? = mediaId?.let { ooisByMediaId[it] }

    fun getTitleForImageId(mediaId: String?): String? = findOoiByImageId(mediaId)?.title

    private fun enqueue(ooi: OoiDetailed) {
        val images = getAudioImages(ooi)
        if (images.isNullOrEmpty() || !queuedOoiIds.add(ooi.id)) return

        toMediaItems(images, context) { items ->
            if (items.isNullOrEmpty() || !queuedOoiIds.contains(ooi.id)) return@toMediaItems
            val start = mediaItems.size
            mediaItems.addAll(items)
            items.forEach { ooisByMediaId[it.mediaId] = ooi }
            // The first items start the player; later ones are appended behind what plays.
            if (start == 0) {
                listener?.loadMediaItems(items)
            } else {
                listener?.loadMediaItemsAndSeek(start, items)
            }
        }
    }
}
