/*
 * Receives the newly selected media id, possibly null, from the audio guide view.
 */
package com.zendelix.showcase.content.audioguide.ui

interface MediaSelectionListener {

    fun onBuddySelected(mediaId: String?)
}
