package com.zendelix.showcase.viewmodel

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.showcase.content.image.ImageFiles

class ImageDownloadViewModel(application: Application) : AndroidViewModel(application) {

    class DownloadState(
        val busy: Boolean,
        val doneCount: Int,
        val totalCount: Int,
    )

    private val glideRequests = OAGlide.with(application)
    private val stateLiveData = MutableLiveData<DownloadState>()

    private val imageIds: MutableList<String> = mutableListOf()
    private val targets: MutableList<Target<*>> = mutableListOf()

    fun getStateLiveData() = stateLiveData

    fun loadImages(imageIds: List<String>) {
        // Comparing both ways ignores order and duplicates, so the same set of IDs in another
        // order does not restart downloads.
        if (this.imageIds.containsAll(imageIds) && imageIds.containsAll(this.imageIds)) {
            // No change
            return
        }

        // Stop previous downloads if any
        cancelRequests()

        // Start new downloads
        val newIds = this.imageIds.apply {
            // imageIds is cleared by cancelRequests just before, so the new list is exactly the
            // given IDs.
            addAll(imageIds)
        }
        newIds.forEach { imageId ->
            glideRequests.asBitmap()
                .load(OAImage.builder(imageId).originalImage().build())
                .into(object : SimpleTarget<Bitmap>() {

                    override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                        // Save the image as a file
                        ImageFiles.saveImage(getApplication<Application>(), bitmap, "$imageId.jpg")
                        // Removing the finished target makes doneCount grow; a failed load never
                        // leaves targets, so busy stays true.
                        targets.remove(this)
                        publishState()
                    }
                })
                .also { target -> targets.add(target) }
        }

        publishState()
    }

    override fun onCleared() {
        super.onCleared()

        cancelRequests()
    }

    private fun cancelRequests() {
        imageIds.clear()
        targets.forEach { target -> glideRequests.clear(target) }
        targets.clear()
    }

    private fun publishState() {
        // Example: 5 IDs with 2 still pending give busy true, doneCount 3, totalCount 5.
        stateLiveData.value = DownloadState(
            targets.isNotEmpty(),
            imageIds.size - targets.size,
            imageIds.size
        )
    }
}
