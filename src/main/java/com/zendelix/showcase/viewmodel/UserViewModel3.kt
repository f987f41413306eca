/*
 * Gives access to the user profile, taking the UserProfileLiveData instance on the first getUser
 * call and registering it once; onCleared unregisters it. forFragment returns that LiveData from a
 * view model scoped to the fragment's activity when the fragment is attached, or to the fragment
 * otherwise.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.UserProfileLiveData

class UserViewModel3(application: Application) : AndroidViewModel(application) {

    private var userLoader: UserProfileLiveData? = null

    fun getUser(): LiveData<User?> {
        var loader = userLoader
        if (loader == null) {
            loader = UserProfileLiveData.getInstance(getApplication())
            loader.register()
            userLoader = loader
        }

        return loader
    }

    override fun onCleared() {
        super.onCleared()
        // Skipped when getUser was never called, since nothing was registered.
        userLoader?.unregister()
    }

    companion object {

        @JvmStatic
        fun forFragment(fragment: Fragment): LiveData<User?> = if (fragment.activity != null) {
            // Scoping to the activity lets every fragment of that activity get the same view model
            // and LiveData.
            ViewModelProvider(fragment.activity as ViewModelStoreOwner).get(UserViewModel3::class.java)
        } else {
            ViewModelProvider(fragment).get(UserViewModel3::class.java)
        }
            .getUser()
    }
}
