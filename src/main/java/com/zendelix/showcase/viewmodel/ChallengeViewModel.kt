package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.showcase.livedata.BroadcastLiveData

/**
 * Unlike the list view model, the challenge source is not cached and is rebuilt on every call.
 */
class ChallengeViewModel(application: Application) : AndroidViewModel(application) {

    private var challengeData: ChallengeLiveData? = null

    /**
     * Each call creates and registers a new source and unregisters the previous one; the latest
     * is unregistered in onCleared; calling again with another id replaces the stored one.
     */
    fun getChallenge(id: String): LiveData<Challenge> {
        val app = getApplication<Application>()
        val liveData = ChallengeLiveData(id, app)
        challengeData?.unregister()
        challengeData = liveData
        liveData.register()
        return challengeData!!
    }

    override fun onCleared() {
        super.onCleared()

        challengeData?.unregister()
    }

    /**
     * No intent filters are passed, so no broadcast triggers a reload.
     */
    class ChallengeLiveData(private val id: String, application: Application) : BroadcastLiveData<Challenge>(application) {

        override fun update() {
            client.contents()
                    .loadChallenge(id)
                    .async { challenge -> value = challenge }
        }
    }

}
