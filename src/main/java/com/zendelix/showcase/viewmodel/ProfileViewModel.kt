package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.extensions.observeForeverOnce
import com.zendelix.showcase.livedata.UserProfileLiveData

/**
 * Gives access to the user profile: reading and editing its data,
 * adding and checking images, and saving changes when cleared.
 */
class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    private var userStore: UserProfileLiveData? = null

    /**
     * Created and registered on first call only. The methods below do nothing until this has run.
     */
    fun getUser(): LiveData<User> {
        return userStore ?: UserProfileLiveData.getInstance(getApplication()).also {
            it.register()
            userStore = it
        }
    }

    /**
     * Unsaved edits are saved before unregistering, so clearing the view model doesn't lose them.
     */
    override fun onCleared() {
        super.onCleared()

        if (userStore?.hasChanges() == true) {
            userStore?.save()
        }

        userStore?.unregister()
    }

    // region: Methods accessing user liveData

    fun refresh() {
        userStore?.reload()
    }

    /**
     * No-op before getUser. Block runs once on the store's value and is skipped if that value is
     * null.
     */
    fun updateUser(block: (User.Builder, User) -> Unit) {
        val store = userStore ?: return
        return observeForeverOnce(store) {
            val user = it ?: return@observeForeverOnce
            val builder = user.newBuilder()
            block(builder, user)
            userStore?.update(builder.build())
        }
    }

    /** [updateUser] with the builder as receiver and the current user as argument, as the profile editor calls it. */
    fun update(block: User.Builder.(User) -> Unit) = updateUser(block)

    fun removeImage(image: Image) {
        userStore?.removeImage(image)
    }

    /**
     * False when the store doesn't exist yet.
     */
    fun hasImage(image: Image): Boolean {
        return userStore?.hasImage(image) ?: false
    }

    fun isImageSaved(image: Image): Boolean {
        return userStore?.isImageSaved(image) ?: false
    }

    fun addImage(image: Image) {
        val store = userStore ?: return
        // The image is added once the store has delivered a value, even a null one.
        return observeForeverOnce(store) {
            userStore?.addImage(image)
        }
    }

    /**
     * Callback is never invoked when the store doesn't exist yet.
     */
    fun loadImage(uri: String, callback: (Image?) -> Unit) {
        val store = userStore ?: return
        return observeForeverOnce(store) {
            callback(userStore?.imageFromUri(uri))
        }
    }

    // endregion

}
