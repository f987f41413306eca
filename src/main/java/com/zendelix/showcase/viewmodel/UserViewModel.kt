/*
 * Hands out the shared user profile live data, registering it on the first request and
 * unregistering it when the view model is cleared. It also holds a request state that starts as
 * NONE and is never changed inside this class.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.UserProfileLiveData

class UserViewModel(application: Application) : AndroidViewModel(application) {
    private var userLoader: UserProfileLiveData? = null

    var state = RequestState.NONE

    fun getUser(): LiveData<User> {
        // Later calls return the cached instance without registering again, so one unregister in
        // onCleared balances it.
        userLoader?.let {
            return it
        }
        val newLoader = UserProfileLiveData.getInstance(getApplication())
        newLoader.register()
        userLoader = newLoader
        return newLoader
    }

    override fun onCleared() {
        super.onCleared()
        userLoader?.unregister()
    }

    enum class RequestState {
        REQUESTED, REQUESTED_WITH_REDIRECT, NONE
    }
}
