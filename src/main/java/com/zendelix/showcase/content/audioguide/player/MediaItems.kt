/*
 * Turns OOI images that carry audio into ExoPlayer media. Images are filtered by audio info and
 * the audio-guide relation. Their audio URLs are then resolved asynchronously through
 * RepositoryManager, and the callback receives MediaItems, which toMediaSources turns into
 * progressive sources in the same order.
 */
@file:JvmName("MediaItems")

package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import android.net.Uri

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource

import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Returns false when the images list is null.
 */
fun hasAudioImages(detailed: OoiDetailed): Boolean {
    detailed.images?.let { images ->
        return images.any { image ->
            image.getAudioInfo() != null && image.hasRelation(ImageSnippet.Relation.IS_FOR_AUDIOGUIDE)
        }
    }
    return false
}

/**
 * Returns null for a null or empty list, but an empty list when images exist and none match, so
 * callers must handle both.
 */
fun getAudioImages(detailed: OoiDetailed): List<Image>? {
    if (detailed.images.isNullOrEmpty()) {
        return null
    }
    return detailed.images.filter { image ->
        image.getAudioInfo() != null && image.hasRelation(ImageSnippet.Relation.IS_FOR_AUDIOGUIDE)
    }
}

/**
 * Only these five OOI types count as audio-guide snippets; every other type returns false.
 */
fun isAudioGuideSnippet(snippet: OoiSnippet): Boolean = when (snippet.type) {
    OoiType.POI,
    OoiType.GASTRONOMY,
    OoiType.HUT,
    OoiType.FACILITY,
    OoiType.LODGING -> true
    else -> false
}

/**
 * Builds one progressive source per item in input order, so a source's index in the queue equals
 * its item's index.
 */
fun toMediaSources(list: List<MediaItem>, dataSourceFactory: DataSource.Factory): List<MediaSource> {
    val targetList = mutableListOf<MediaSource>()
    val mediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
    for (mediaItem in list) {
        val mediaSource = mediaSourceFactory.createMediaSource(mediaItem)
        targetList.add(mediaSource)
    }
    return targetList
}

fun toMediaItems(list: List<Image>, context: Context, callback: ResultListener<List<MediaItem>>) {

    val manager = RepositoryManager.instance(context)
    // The result arrives later through the callback, not as a return value; the URL list is
    // requested in the same order as the images.
    manager.getAudioUrls(list.map { image -> image.id }).async { audioUrls ->
        buildMediaItems(callback, list, audioUrls)
    }
}

private fun buildMediaItems(callback: ResultListener<List<MediaItem>>, images: List<Image>, urls: List<String?>?) {
    val list = images.mapIndexed { index, image ->
        // Falls back to the image's own audio file when no resolved url is available
        val audioUrl = urls?.get(index) ?: image.audioInfo?.audioFile
        val mediaItemBuilder = MediaItem.Builder()
            .setMediaId(image.id)
            .setUri(Uri.parse(audioUrl))
            .setMediaMetadata(MediaMetadata.Builder()
                .setTitle(image.title)
                .build()
            )
        // The tag carries the long text, or the short text if there is no long one, and may be
        // null.
        mediaItemBuilder.setTag(image.texts?.long ?: image.texts?.short)
        mediaItemBuilder.build()
    }
    callback.onResult(list)
}
