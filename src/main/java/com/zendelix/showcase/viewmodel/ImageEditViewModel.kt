/*
 * Edits an image through an ImageLiveData editor. The editor is seeded with an image from the
 * launch bundle only when that bundle turns standalone mode off. Each edit builds a new Image from
 * the current value and hands it back to the editor.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.extensions.observeForeverOnce
import com.zendelix.showcase.livedata.ImageLiveData
import com.zendelix.showcase.livedata.OoiDetailedEditor

class ImageEditViewModel(application: Application) : EditOoiViewModel<Image, Image.Builder>(application) {

    override fun createRepository(
        application: Application,
        ooiId: String?,
        bundle: Bundle?,
        initialArgs: Bundle?
    ): OoiDetailedEditor<Image> {
        val launchArgs = Bundle()
        if (initialArgs != null) {
            launchArgs.putAll(initialArgs)
        }

        var launchImage: Image? = null
        // A missing standalone_mode key counts as true, so the image is read only when the flag is
        // present and false.
        if (bundle != null && !bundle.getBoolean("standalone_mode", true)) {
            launchImage = BundleUtils.getImage(bundle, "image")
        }

        return ImageLiveData(application, ooiId, launchImage, launchArgs)
    }

    /**
     * Overriding edit ends the chain in which the base class's edit, applyEdits and update call
     * each other. A null current value drops the edit.
     */
    override fun edit(block: (builder: Image.Builder, data: Image) -> Unit) {
        repositoryLiveData.observeForeverOnce {
            if (it == null) {
                return@observeForeverOnce
            }
            val builder = it.newBuilder()
            block.invoke(builder, it)
            repositoryLiveData.applyDetailed(builder.build())
        }
    }
}
