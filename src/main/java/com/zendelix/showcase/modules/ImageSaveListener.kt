package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.verbose.Image

/**
 * You can listen to save and delete events with this interface.
 */
interface ImageSaveListener {
    /**
     * Called on save and on delete; either argument may be null.
     */
    fun saveImage(imageId: String?, image: Image?)
}
