/*
 * Exposes the user's profile as an OoiDetailedEditor bound to the user profile repository's
 * default local id. It also listens for user profile update broadcasts and sync-manager resets.
 * Instances are reached through the companion. setUser, applyUser and updateUser all forward to
 * applyDetailed, and refresh forwards to reload.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import com.zendelix.framework.display.SingletonHolder
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.User

internal class UserProfileLiveData private constructor(application: Application)
    : OoiDetailedEditor<User>(application,
        repository = RepositoryManager.instance(application).userProfile,
        localId = UserProfileRepository.userProfileDefaultLocalId(),
        extraIntentFilters = *arrayOf(
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.USER_PROFILE, "*"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"))) {

    companion object : SingletonHolder<UserProfileLiveData, Application>(::UserProfileLiveData) {
        /**
         * Delegates to the holder's getInstance.
         */
        fun instance(application: Application): UserProfileLiveData = getInstance(application)
    }

    override fun shouldLoadUser(): Boolean = false

    /** Whether the profile has been loaded. */
    fun isUserLoaded(): Boolean = hasLiveValue

    fun refresh() = reload()

    /** Sets the edited profile, as [applyDetailed] does. */
    fun setUser(user: User?) = applyDetailed(user)

    fun applyUser(user: User?) = applyDetailed(user)

    fun updateUser(user: User?) = applyDetailed(user)

    /**
     * The block edits a builder seeded from data through newBuilder, and the built User is
     * returned.
     */
    override fun applyChanges(data: User, block: (OoiDetailedBuilder<*, *>) -> Unit): User {
        return data.newBuilder()
            .apply(block)
            .build()
    }
}
