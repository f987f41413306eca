/*
 * Carries the short-description text as an edit step that replaces only the short text. It builds
 * on the current texts through orNewBuilder, and the Editable is read when the step is applied,
 * not when it is created.
 */
package com.zendelix.showcase.modules

import android.text.Editable
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.framework.extensions.orNewBuilder

internal class TrackShortTextUpdate(private val text: Editable) : (Track.Builder, Track) -> Unit {

    override fun invoke(update: Track.Builder, currentData: Track) {
        applyShortText(update, currentData)
    }

    private fun applyShortText(update: Track.Builder, currentData: Track) {
        update.texts(currentData.texts.orNewBuilder().shortText(text.toString()).build())
    }
}
