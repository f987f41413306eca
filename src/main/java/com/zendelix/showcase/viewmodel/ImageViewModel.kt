package com.zendelix.showcase.viewmodel

import android.app.Application
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.ImagesRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Image

class ImageViewModel(application: Application) : AndroidViewModel(application) {
    private val client: OAX
    /**
     * Both values start as null until a load or upload finishes.
     */
    private val _image = MutableLiveData<Image>(null)
    private val _images = MutableLiveData<List<Image>>(null)

    val image: LiveData<Image> get() {
        return _image
    }

    val images: LiveData<List<Image>> get() {
        return _images
    }

    init {
        // The client is owned by this view model, and onCleared cancels its pending requests.
        this.client = OAX(application)
    }

    private fun onImagesLoaded(images: List<Image>?) {
        this._images.value = images
    }

    fun loadImages(ids: List<String>) {
        client.contents().loadImages(ids)
            .async { images -> onImagesLoaded(images) }
    }

    /**
     * Create an image item from the given Uri in the local repository
     */
    fun uploadImage(uri: Uri) {
        val repositoryManager: RepositoryManager =
            RepositoryManager.instance(client.context)
        val imagesRepository: ImagesRepository = repositoryManager.images

        val options = Bundle()
        // Uri of the image to create
        options.putString("image_uri", uri.toString())

        val sourceImage: Image = imagesRepository.newItem(options) ?: return
        // Creation runs asynchronously; the result is handled in onImageCreated.
        imagesRepository.create(sourceImage)
            ?.async { resultImage -> onImageCreated(repositoryManager, sourceImage, resultImage) }
    }

    private fun onImageCreated(
        repositoryManager: RepositoryManager,
        sourceImage: Image,
        resultImage: Image?
    ) {
        // A sync is requested only when the repository returned a created item.
        if (resultImage != null) {
            // Request a sync of the images repository
            repositoryManager.requestSync(Repository.Type.IMAGES)
        }
        // The created item is published, or null when creation fails, so observers always get a value
        // once the call completes.
        _image.value = resultImage
    }

    override fun onCleared() {
        super.onCleared()

        client.cancel()
    }
}
