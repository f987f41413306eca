package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.extensions.observeForeverOnce
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.OoiDetailedEditor
import com.zendelix.showcase.livedata.SocialGroupDetailLoader
import com.zendelix.showcase.livedata.UserProfileLiveData

class SocialGroupViewModel(application: Application) :
    EditOoiViewModel<SocialGroup, SocialGroup.Builder>(application) {

    override fun createRepository(
        application: Application,
        ooiId: String?,
        savedState: Bundle?,
        initialArgs: Bundle?
    ): OoiDetailedEditor<SocialGroup> {
        return SocialGroupDetailLoader(application, ooiId, initialArgs)
    }

    /**
     * Runs once on the repository's value: block edits a fresh builder of the current group and
     * the result is pushed back. If that value is null, block is never run.
     */
    override fun update(block: (SocialGroup.Builder, SocialGroup) -> Unit) {
        return observeForeverOnce(repositoryLiveData) {
            val ooi = it ?: return@observeForeverOnce
            val builder = ooi.newBuilder()
            block(builder, ooi)
            repositoryLiveData.update(builder.build())
        }
    }

    private var userLiveData: BroadcastLiveData<User>? = null

    /**
     * Created and registered on first call only; later calls return the same instance, so register
     * is not repeated.
     */
    fun getUserProfile(): LiveData<User> {
        return userLiveData ?: UserProfileLiveData.getInstance(getApplication()).also {
            it.register()
            userLiveData = it
        }
    }
}
