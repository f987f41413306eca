/*
 * Wraps a challenge's leaderboard list in a module screen with a toolbar. newInstance stores the
 * challenge id and the title resource in the arguments. onCreateView inflates the container
 * layout, binds the toolbar and places a ChallengeLeaderboardFragment for that id into the
 * container slot.
 */
package com.zendelix.showcase.content.challenge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.extensions.isFragmentSafe

/**
 * Module with a toolbar around a challenge's leaderboard list.
 */
class ChallengeLeaderboardContainerFragment : ModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)
        bindToolbar(layout.findView(R.id.toolbar))

        // The child manager restores the list after recreation, so it is added only once.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null && isFragmentSafe()) {
            // requireArguments and the !! throw when the fragment has no arguments or no "ooi_id",
            // so it must be created through newInstance.
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, ChallengeLeaderboardFragment.newInstance(requireArguments().getString("ooi_id")!!))
                .commit()
        }
        return layout.view
    }

    companion object {
        @JvmStatic
        fun newInstance(challengeId: String): ChallengeLeaderboardContainerFragment = ChallengeLeaderboardContainerFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.challenges_leaderboard)
                // Read back in onCreateView and handed on to the leaderboard list.
                putString("ooi_id", challengeId)
            }
        }
    }
}
