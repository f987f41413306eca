/*
 * Supplies a paged leaderboard of participants for one challenge to PagedLiveData. It registers
 * for update and delete broadcasts about that challenge id only. Each fetch builds a leaderboard
 * query and hands its pager straight to the listener. Pager actions are ignored.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.query.ChallengeLeaderboardQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.paging.Pager

class ChallengeLeaderboardPager(
    application: Application,
    pageSize: Int,
    private val challengeId: String,
    private val showPreview: Boolean,
) : PagedLiveData<ChallengeParticipant>(
    application,
    pageSize,
    arrayOf(
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, challengeId),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, challengeId),
    ),
) {

    override fun performAction(action: PagerAction) {
        // no-op
    }

    override fun fetchPager(
        oa: OAX,
        pageSize: Int,
        forceUpdate: Boolean,
        listener: (Pager<ChallengeParticipant>) -> Unit,
    ) {
        // The UPDATE policy is used on every fetch whatever forceUpdate says, unlike
        // OoiDetailedPager, which sets it only when forced.
        val cachingOptions = CachingOptions.builder()
            .policy(CachingOptions.Policy.UPDATE)
            .build()
        listener.invoke(
            oa.community().challenges().leaderboard(
                ChallengeLeaderboardQuery.builder().challengeId(challengeId).showUsersPosition(showPreview).build(),
                cachingOptions,
            ).pager(pageSize)
        )
    }

}
