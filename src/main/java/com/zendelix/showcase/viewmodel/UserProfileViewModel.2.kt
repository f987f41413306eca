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

class UserProfileViewModel(application: Application) : AndroidViewModel(application) {
    private var userLiveData: BroadcastLiveData<User>? = null

    /**
     * The first id fixes the returned data. Later calls with a different id still get the cached
     * live data.
     */
    fun getUser(id: String): LiveData<User> {
        if (userLiveData != null) return userLiveData!!

        // The default local id is served from the local profile instead of a detail request.
        val liveData = if (id == UserProfileRepository.userProfileDefaultLocalId()) {
            UserProfileLiveData.create(getApplication()).also {
                it.register()
            }
        } else {
            val ooiLiveData = OoiDetailLiveData(getApplication(), id, OoiType.USER)
            // The composite exposes the detail result as a User. Anything that is not a User
            // becomes null.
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
        userLiveData?.unregister()
    }

    fun refresh() {
        // Does nothing before getUser has been called.
        userLiveData?.let { it.update() }
    }

    private class UserDetailCallback(
        private val userLiveData: CompositeLiveData<User>
    ) : Function1<OoiDetailed?, Unit> {
        override fun invoke(it: OoiDetailed?) = onDetailLoaded(it)

        fun onDetailLoaded(detailed: OoiDetailed?) {
            userLiveData.value = detailed as? User
        }
    }
}
