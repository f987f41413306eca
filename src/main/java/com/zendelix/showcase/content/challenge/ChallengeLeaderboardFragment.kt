/*
 * Shows the participants of one challenge in the shared OOI list screen, with ads turned off. The
 * base class takes its data from a ChallengeParticipantProvider view model and its rows from a
 * ChallengeParticipantAdapter.
 */
package com.zendelix.showcase.content.challenge

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.showcase.content.OoiListFragment
import com.zendelix.showcase.viewmodel.ChallengeParticipantProvider
import com.zendelix.showcase.viewmodel.IdentifiableListViewModel

/**
 * The paged leaderboard of one challenge: its participants by position.
 */
class ChallengeLeaderboardFragment : OoiListFragment<ChallengeParticipant, ChallengeParticipantAdapter>() {

    override fun shouldShowAds() = false

    /**
     * ViewModelProvider(this) scopes the provider to this fragment, so it keeps its data across
     * configuration changes.
     */
    override fun createDataSource(): IdentifiableListViewModel<ChallengeParticipant> =
        ViewModelProvider(this)[ChallengeParticipantProvider::class.java]

    override fun createAdapter() = ChallengeParticipantAdapter(this)

    companion object {
        @JvmStatic
        fun newInstance(challengeId: String): ChallengeLeaderboardFragment = ChallengeLeaderboardFragment().apply {
            // The participant provider pages the leaderboard of the challenge under "ooi_id".
            arguments = Bundle().apply { putString("ooi_id", challengeId) }
        }
    }
}
