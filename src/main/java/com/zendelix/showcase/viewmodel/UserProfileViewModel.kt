package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.UserProfileLiveData

class UserProfileViewModel(application: Application) : AndroidViewModel(application) {

    private var userData: UserProfileLiveData? = null

    /**
     * Registers the shared profile live data once and hands the same instance back on later calls.
     */
    fun getUser(): LiveData<User> {
        if (userData != null) {
            return userData!!
        }
        userData = UserProfileLiveData.getInstance(getApplication()).apply { register() }
        return userData!!
    }

    override fun onCleared() {
        super.onCleared()

        // Saves only once a user has been loaded, so an unloaded profile is not written back.
        if (userData?.isUserLoaded() == true) {
            // Save any local updates to the user
            userData?.save()
        }
        userData?.unregister()
    }

    fun refreshUser() {
        userData?.refresh()
    }

    fun updateUser(updatedData: User) {
        userData?.setUser(updatedData)
    }
}
