/*
 * Holds the user profile through the UserProfileLiveData returned by getInstance and lets the UI
 * change the translation preference locally. Any pending changes are saved when the view model is
 * cleared.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.TranslationPreference
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.UserProfileLiveData

class UserViewModel2(application: Application) : AndroidViewModel(application) {

    private var userLoader: UserProfileLiveData? = null

    fun getUser(): LiveData<User> {
        return userLoader ?: UserProfileLiveData.getInstance(getApplication()).also {
            it.register()
            userLoader = it
        }
    }

    fun setTranslationPreference(translationPreference: TranslationPreference) {
        // Does nothing until the profile has loaded. The new preference is applied by rebuilding
        // the account settings and the user through their builders, and the changed copy is handed
        // to updateUser.
        val user = userLoader?.value ?: return
        val accountSettings = user.accountSettings.newBuilder()
            .translationPreference(translationPreference)
            .build()
        val changedUser = user.newBuilder().accountSettings(accountSettings).build()
        userLoader?.updateUser(changedUser)
    }

    override fun onCleared() {
        super.onCleared()
        if (userLoader?.hasPendingChanges() == true) {
            userLoader?.save()
        }
        userLoader?.unregister()
    }

    fun reload() {
        userLoader?.update()
    }
}
