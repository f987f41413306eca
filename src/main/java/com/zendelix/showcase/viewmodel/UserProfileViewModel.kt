/*
 * Exposes user profiles as LiveData. user lazily registers the shared signed-in profile source.
 * getUser serves either that same source for the default local id or a composite fed by a detail
 * load of a user object. onCleared saves local edits to a loaded profile before unregistering both
 * sources.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.CompositeLiveData
import com.zendelix.showcase.livedata.OoiDetailLiveData
import com.zendelix.showcase.livedata.UserProfileLiveData

/**
 * The signed-in user's editable profile ([user]) and the profile of any user by id ([getUser]).
 */
class UserProfileViewModel(application: Application) : AndroidViewModel(application) {

    private var userData: UserProfileLiveData? = null
    private var userLiveData: BroadcastLiveData<User>? = null

    val user: LiveData<User>
        get() {
            if (userData != null) {
                return userData!!
            }
            userData = UserProfileLiveData.getInstance(getApplication()).apply { register() }
            return userData!!
        }

    fun getUser(id: String): LiveData<User> {
        // The first result is cached, so later calls return it whatever id they pass.
        if (userLiveData != null) return userLiveData!!

        // The default local id means the signed-in user, served from the shared profile source.
        val liveData = if (id == UserProfileRepository.userProfileDefaultLocalId()) {
            UserProfileLiveData.getInstance(getApplication()).also {
                it.register()
            }
        } else {
            val ooiLiveData = OoiDetailLiveData(getApplication(), id, OoiType.USER)
            CompositeLiveData<User>(getApplication()).also { liveData ->
                liveData.addSource(ooiLiveData, UserDetailCallback(liveData))
                liveData.register()
            }
        }

        userLiveData = liveData

        return liveData
    }

    override fun onCleared() {
        super.onCleared()

        if (userData?.isUserLoaded() == true) {
            // Save any local updates to the user
            userData?.save()
        }
        userData?.unregister()
        userLiveData?.unregister()
    }

    /**
     * Acts only after user has been read; before that userData is null.
     */
    fun refreshUser() {
        userData?.refresh()
    }

    fun updateUser(updatedData: User) {
        userData?.setUser(updatedData)
    }

    fun refresh() {
        // Refreshes only what getUser returned, not the user property.
        userLiveData?.let { it.update() }
    }

    private class UserDetailCallback(
        private val userLiveData: CompositeLiveData<User>
    ) : Function1<OoiDetailed?, Unit> {
        override fun invoke(it: OoiDetailed?) = onDetailLoaded(it)

        fun onDetailLoaded(detailed: OoiDetailed?) {
            // Details that are not a User, or null, set the value to null.
            userLiveData.value = detailed as? User
        }
    }
}
