/*
 * Shows a challenge participant's tracks as two galleries, one for accepted tracks and one for
 * rejected tracks. newInstance puts the challenge id into the arguments, and onCreate reads it
 * back. onActivityCreated then observes the view model's challenge for that id, so each emitted
 * Challenge passes through onChanged and showChallenge into showTracks. Both galleries are child
 * fragments wrapping snippet lists built by createTrackList. Tapping a track opens that snippet,
 * and the gallery callback opens the help page about disqualified tracks.
 */
package com.zendelix.showcase.content.challenge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.viewmodel.ChallengeViewModel as ChallengeTracksViewModel
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.navigation.NavigationHelper

class ChallengeTracksFragment
    : ModuleFragment(),
        Observer<Challenge?>,
        SnippetListFragment.ItemClickListener,
        SnippetGalleryFragment.SnippetGalleryListener {

    private lateinit var challengeId: String
    private lateinit var viewModel: ChallengeTracksViewModel

    // Kept as a field because showTracks changes its visibility on every challenge update.
    private var divider: DividerView? = null

    private lateinit var formatter: FormatterFactory

    private lateinit var trackAdapter: ChallengeFormatter

    override fun onChanged(challenge: Challenge?) {
        showChallenge(challenge)
    }

    fun showChallenge(challenge: Challenge?) {
        showTracks(challenge)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing id fails at once with IllegalArgumentException, so challengeId is set before
        // anything reads it.
        challengeId = arguments?.getString("ooi_id")
            ?: throw IllegalArgumentException("Must not be started without ooiId argument")

        // The view model is scoped to this fragment, so every lookup of challengeId goes through
        // the same instance.
        viewModel = ViewModelProvider(this).get(ChallengeTracksViewModel::class.java)
        formatter = FormatterFactory.create(requireContext())
        trackAdapter = ChallengeFormatter(requireContext())
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_challenge_related_tracks_module, inflater, container)

        bindToolbar(layout.findView(R.id.toolbar))

        val contentContainer: LinearLayout = layout.findView(
                R.id.challenge_track_content_container)

        divider = layout.findView(R.id.divider)

        // The container comes from the inflated layout, so insets are marked there before the view
        // is returned.
        markInsetsApplied(contentContainer)

        return layout.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observing with viewLifecycleOwner ties updates to the view built in onCreateView, which
        // holds the containers and the divider that showTracks uses.
        viewModel.getChallenge(challengeId).observe(viewLifecycleOwner, this)
    }

    // Every call puts a fresh pair of gallery fragments into the two containers, replacing the
    // galleries that are already there.
    private fun showTracks(challenge: Challenge?) {
        childFragmentManager.beginTransaction().apply {
            // Accepted tracks come from addedTracks; when the challenge or its participant is
            // null, null is passed to asIdList.
            replace(R.id.challenge_qualified_tracks_container,
                    SnippetGalleryFragment.builder()
                            .setAutoHideIfEmpty(true)
                            .setBundleFactory(createTrackList(CollectionUtils.asIdList(
                                    challenge?.challengeParticipant?.addedTracks?.toList())))
                            .build(), "qualified_tracks_fragment")

            // Only show divider when invalid tracks are present
            challenge?.challengeParticipant?.invalidTracks?.let {
                // A null invalidTracks list leaves the divider as it was; an empty list hides it,
                // and for example two rejected tracks make it visible.
                divider?.visibility = if (it.size > 0) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }

            // Rejected tracks get a header, a button labelled with the help title, and the same
            // auto-hiding as the accepted gallery.
            replace(R.id.my_challenges_disqualified_tracks_container,
                    SnippetGalleryFragment.builder()
                            .setHeaderTitle(getString(R.string.challenges_otherRejectedTracks))
                            .setShowAllButtonTextResId(R.string.help_title)
                            .setShowButton(true)
                            .setAutoHideIfEmpty(true)
                            .setBundleFactory(createTrackList(CollectionUtils.asIdList(
                                    challenge?.challengeParticipant?.invalidTracks?.toList())))
                            .build(), "disqualified_tracks_fragment")

            // The commit happens only when isFragmentSafe allows it; otherwise both replacements
            // are dropped for this update.
            if (isFragmentSafe()) {
                commit()
            }
        }
    }

    private fun createTrackList(list: List<String>): SnippetListFragment.SnippetListBuilder {
        return SnippetListFragment.builder()
                .setSnippetIds(list)
                .setShowTitles(false)
                .setShowCopyrights(false)
                .setItemsClickable(true, false)
                .setAdsEnabled(false)
                .setOrientation(RecyclerView.VERTICAL)
    }

    companion object {

        @JvmStatic
        fun newInstance(ooiId: String): ChallengeTracksFragment {
            // ooi_id is the key onCreate reads back, and module_title_id carries the
            // challenges_tracks string resource.
            val arguments: Bundle = Bundle().apply {
                putInt("module_title_id", R.string.challenges_tracks)
                putString("ooi_id", ooiId)
            }

            return ChallengeTracksFragment().apply {
                setArguments(arguments)
            }
        }
    }

    // The gallery argument is ignored, and the disqualified-tracks help page always opens with a
    // close action.
    override fun onGalleryClick(gallery: SnippetGalleryFragment?) {
        val config = KnowledgePageFragment.Config(NavigationHelper.HelpPage.CHALLENGES_DISQUALIFIED_TRACKS,
                KnowledgePageFragment.ActionType.CLOSE)

        NavigationHelper.showKnowledgePage(this, config)
    }

    // Navigation starts from the list fragment that reported the tap, not from this fragment.
    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationHelper.showSnippetFragment(fragment, snippet)
    }
}
