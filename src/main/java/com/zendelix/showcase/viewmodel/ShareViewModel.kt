/*
 * Loads a sharing link for an id and turns a remote social-share image into either a cached JPEG
 * ready for sharing or an image saved through ImageFiles, reporting progress in shareState.
 * shareImage and saveImage both set BUSY, build the same SocialShareImage request and hand the
 * bitmap to a Glide target. Each target holds the view model and writes SUCCESS or ERROR back into
 * its shareState once the bitmap arrives or fails to load.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.request.target.SimpleTarget
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.socialshareimage.SocialShareImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.showcase.ShareOoiDialog
import com.zendelix.showcase.content.image.ImageFiles
import com.zendelix.showcase.livedata.BroadcastLiveData
import java.io.File
import java.io.IOException

/**
 * Share view model.
 */
internal class ShareViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * file is set only by a successful shareImage; appType is set on SUCCESS and null in every
     * other state.
     */
    class ShareState(val state: State, val file: File?, val appType: ShareOoiDialog.ShareableAppType?) {

        enum class State {
            IDLE, BUSY, SUCCESS, ERROR
        }
    }

    private var shareLoader: SharingLinkLoader? = null

    /**
     * Public and mutable so the nested Glide targets can write the outcome directly.
     */
    val shareState = MutableLiveData(ShareState(ShareState.State.IDLE, null, null))


    /**
     * Load a sharable link.
     */
    fun getSharingLink(id: String): LiveData<ShareableObject?> {
        // The loader keeps the id of the first call, so a later call with a different id still
        // returns the first link.
        var loader = shareLoader
        if (loader == null) {
            loader = SharingLinkLoader(this, id, getApplication())
            loader.register()
            shareLoader = loader
        }

        return loader
    }

    override fun onCleared() {
        super.onCleared()
        shareLoader?.unregister()
    }

    /**
     * Download the given image for sharing. [ShareState.file] will contain the downloaded image if
     * the state change was a success.
     */
    fun shareImage(
        context: Context,
        ooiId: String,
        imageId: String?,
        width: Int,
        appType: ShareOoiDialog.ShareableAppType
    ) {
        shareState.value = ShareState(ShareState.State.BUSY, null, null)

        // width is used for both dimensions, giving a square request.
        val socialShareImage = SocialShareImage.builder(ooiId)
            .imageId(imageId)
            .maintainAspect(width, width)
            .build()

        // The target gets appType so the SUCCESS state can report which app the image was meant
        // for.
        OAGlide.with(context)
            .asBitmap()
            .load(socialShareImage)
            .into(ShareImageTarget(context, this, appType))
    }

    /**
     * Same flow as shareImage, but the bitmap is saved instead of cached, so SUCCESS carries no
     * file.
     */
    fun saveImage(
        context: Context,
        ooiId: String,
        imageId: String?,
        width: Int,
        appType: ShareOoiDialog.ShareableAppType
    ) {
        shareState.value = ShareState(ShareState.State.BUSY, null, null)

        val socialShareImage = SocialShareImage.builder(ooiId)
            .imageId(imageId)
            .maintainAspect(width, width)
            .build()

        OAGlide.with(context)
            .asBitmap()
            .load(socialShareImage)
            .into(SaveImageTarget(context, this, appType))
    }

    private class ShareImageTarget(
        val context: Context,
        val viewModel: ShareViewModel,
        val appType: ShareOoiDialog.ShareableAppType
    ) : SimpleTarget<Bitmap>() {

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            val file: File

            try {
                val inputStream = StreamUtils.bitmapAsInputStream(resource, false)
                // Every share uses the same path, share/share.jpg under the cache directory.
                val parent = File(context.cacheDir, "share")
                file = File(parent, "share.jpg")

                StreamUtils.writeStreamToFile(inputStream, file)

                viewModel.shareState.value = ShareState(ShareState.State.SUCCESS, file, appType)
            } catch (e: IOException) {
                e.printStackTrace()
                viewModel.shareState.value = ShareState(ShareState.State.ERROR, null, null)
            }
        }

        /**
         * A failed image load also ends in ERROR, so the state never stays BUSY in this case.
         */
        override fun onLoadFailed(errorDrawable: Drawable?) {
            viewModel.shareState.value = ShareState(ShareState.State.ERROR, null, null)
        }
    }

    private class SaveImageTarget(
        val context: Context,
        val viewModel: ShareViewModel,
        val appType: ShareOoiDialog.ShareableAppType
    ) : SimpleTarget<Bitmap>() {

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            try {
                // A false result from saveImage and an IOException both end in ERROR.
                if (ImageFiles.saveImage(context, resource)) {
                    viewModel.shareState.value = ShareState(ShareState.State.SUCCESS, null, appType)
                } else {
                    viewModel.shareState.value = ShareState(ShareState.State.ERROR, null, null)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                viewModel.shareState.value = ShareState(ShareState.State.ERROR, null, null)
            }
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            viewModel.shareState.value = ShareState(ShareState.State.ERROR, null, null)
        }
    }

    private class SharingLinkLoader(
        private val viewModel: ShareViewModel,
        private val id: String,
        application: Application
    ) : BroadcastLiveData<ShareableObject?>(application) {

        override fun update() {
            // RepositoryManager is obtained through the view model's application.
            RepositoryManager.instance(viewModel.getApplication<Application>())
                .utils()
                .loadSharingLink(id)
                .async { setValue(it) }
        }
    }
}
