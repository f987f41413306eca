package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle

import com.zendelix.sdk.api.sync.ForeignContentRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

/**
 * An Image detail live data reflecting either a given image, or one loaded from
 * the images repositories for a given [ooiId].
 * The model can be edited locally in memory.
 */
class ImageLiveData(
    application: Application,
    ooiId: String?,
    private val image: Image?,
    initialArgs: Bundle?
) : OoiDetailedEditor<Image>(
    application,
    RepositoryManager.instance(application).images as Repository<Image>,
    RepositoryManager.instance(application).foreignImages as ForeignContentRepository<Image>,
    ooiId,
    initialArgs,
    filtersFor(image, ooiId)
) {

    /**
     * For a given image, saving is possible once a value has been saved by editing.
     */
    override fun canSave(): Boolean {
        return if (image == null) {
            super.canSave()
        } else {
            // A given image can only be saved after setTemporaryValue has stored an original
            // value.
            hasSavedValue
        }
    }

    /**
     * For a given image, nothing is saved: the callback is queued and the changes are discarded.
     */
    override fun saveChanges(immediate: Boolean, validate: Boolean, callback: (() -> Unit)?) {
        if (image == null) {
            super.saveChanges(immediate, validate, callback)
        } else {
            // The callback is only queued, not called here; it runs wherever pendingCallbacks are
            // handled.
            callback?.let {
                pendingCallbacks.add(it)
            }
            // Edits to a given image are not written anywhere; this only drops the saved original
            // and the modified flag, so the edited value stays visible.
            discardChanges()
        }
    }

    /**
     * For a given image, don't try to load the entry.
     */
    override fun update() {
        if (image != null) {
            // postValue is used so the given image is delivered even when update is not called on
            // the main thread.
            postValue(image)
        } else {
            super.update()
        }
    }

    // Return a new Image instance with the changes applied as per the given transformation
    override fun transformData(data: Image, block: (OoiDetailedBuilder<*, *>) -> Unit): Image {
        // Builds a new Image from a copy, so the held instance is replaced and not changed in
        // place.
        return data.newBuilder().apply(block).build()
    }

    companion object {

        /**
         * Returns the filters we should register with the receiver for the given [ooiId].
         */
        private fun filtersFor(image: Image?, ooiId: String?): Array<IntentFilter> {
            // A given image is never loaded from a repository, so no broadcasts are followed and
            // repository changes never replace it.
            if (image != null) {
                return arrayOf()
            }

            // With an id, the image and the foreign image broadcasts for that id are followed along
            // with both sync manager resets.
            if (ooiId != null) {
                return arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.IMAGES, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.IMAGES, ooiId),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_IMAGES, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_IMAGES, ooiId)
                )
            }

            // Without an id or image, any local image update or delete is followed through the "*"
            // wildcard.
            return arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.IMAGES, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.IMAGES, "*")
            )
        }
    }
}
