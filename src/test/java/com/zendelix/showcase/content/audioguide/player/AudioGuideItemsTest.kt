/*
 * Checks which images of a Poi the audio guide takes: getAudioImages keeps only images that have
 * audio info and carry the IS_FOR_AUDIOGUIDE relation, and hasAudioImages is true exactly when
 * that list is non-empty. The image helper switches the two conditions independently and poi wraps
 * the images in one place.
 */
package com.zendelix.showcase.content.audioguide.player

import android.app.Application
import com.zendelix.sdk.objects.ooi.AudioInfo
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Poi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Which of a place's images the audio guide queues and plays. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AudioGuideItemsTest {

    private fun image(id: String, withAudio: Boolean, forAudioGuide: Boolean): Image =
        Image.builder().id(id)
            .audioInfo(if (withAudio) AudioInfo.builder().audioFile("https://127.0.0.1/$id.mp3").build() else null)
            .apply { if (forAudioGuide) addRelation(ImageSnippet.Relation.IS_FOR_AUDIOGUIDE) }
            .build()

    private fun poi(vararg images: Image): Poi = Poi.builder().id("2002").title("Fichtelberg weather station").images(images.toList()).build()

    @Test
    fun onlyImagesWithAudioThatAreMarkedForTheGuidePlay() {
        // Three images: "a" has both conditions, "b" lacks the relation and "c" lacks the audio,
        // so only "a" may remain.
        val poi = poi(image("a", true, true), image("b", true, false), image("c", false, true))
        assertEquals(listOf("a"), getAudioImages(poi)!!.map { it.id })
        assertTrue(hasAudioImages(poi))
    }

    @Test
    fun aPlaceWithoutGuideAudioIsNotQueued() {
        val poi = poi(image("b", true, false))
        // With no qualifying image the result is an empty list, not null.
        assertEquals(emptyList<Image>(), getAudioImages(poi))
        assertFalse(hasAudioImages(poi))
    }
}
