/*
 * Supplies a paged leaderboard of challenge participants for the challenge id passed under
 * "ooi_id" in the extras; without that id, no data source is created.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.showcase.livedata.ChallengeLeaderboardPager
import com.zendelix.showcase.livedata.PagedLiveData

class ChallengeParticipantProvider(application: Application) : IdentifiableListViewModel<ChallengeParticipant>(application) {

    override fun hasDataSource(extras: Bundle?): Boolean = extras?.getString("ooi_id") != null

    override fun createDataSource(extras: Bundle?): PagedLiveData<ChallengeParticipant>? {
        val challengeId = extras?.getString("ooi_id") ?: return null
        val showPreview = extras.getBoolean("show_preview", false)
        // Builds pages of 30 entries; show_preview is false when the extras lack it.
        return ChallengeLeaderboardPager(getApplication<Application>(), 30, challengeId, showPreview)
    }
}
