/*
 * Shows the user's challenges as one gallery list and relays terms-acceptance answers for
 * challenge signup. onCreate creates the two view models and the formatters, and onCreateView
 * wires the toolbar, pull-to-refresh and a loading view that starts out BUSY. onActivityCreated
 * then observes both view models. Each emitted challenge list is split into three ordered groups
 * of ids, which a child transaction puts into a SnippetGalleryFragment; committing that
 * transaction clears the loading indicators. A signup state that requires terms opens a dialog,
 * and the button pressed there is passed back to the signup view model.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.viewmodel.ChallengeSignupViewModel
import com.zendelix.showcase.viewmodel.ChallengesViewModel
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.challenge.ChallengeFormatter
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.LoadingStateView

class MyChallengesFragment : ModuleFragment(), SnippetListFragment.ItemClickListener, AlertDialogFragment.OnButtonClickListener {
    private var loadingStateView: LoadingStateView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private lateinit var viewModel: ChallengesViewModel
    private lateinit var sharedChallengeSignUpViewModel: ChallengeSignupViewModel
    private lateinit var formatter: FormatterFactory
    private lateinit var challengesUtils: ChallengeFormatter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both view models come from this fragment's own ViewModelProvider, so they live as long
        // as this fragment and not the activity.
        viewModel = ViewModelProvider(this).get(ChallengesViewModel::class.java)
        sharedChallengeSignUpViewModel = ViewModelProvider(this).get(ChallengeSignupViewModel::class.java)
        formatter = FormatterFactory.FACTORY.create(requireContext())
        challengesUtils = ChallengeFormatter(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(
                R.layout.fragment_my_challenges_module,
                inflater,
                container)
        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)

        bindToolbar(toolbar)
        toolbar?.inflateMenu(R.menu.challenges_menu)
        val myChallengesItem = toolbar?.menu?.findItem(R.id.my_challenge_menu)
        // The menu entry for this same screen is hidden, which leaves only the entry for all
        // challenges usable.
        myChallengesItem?.isVisible = false

        // The listener returns true only for the all-challenges item, so every other item is
        // reported as unhandled.
        toolbar?.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.all_challenge_menu) {
                AnalyticsFacade.trackPermission()
                hostCallbacks.navigateToModuleWithType(ChallengesRecommendedModule.newInstance(), null)
                return@setOnMenuItemClickListener true
            }
            false
        }

        swipeRefreshLayout = layoutHolder.findView(R.id.swipe_refresh_layout)
        // 180 dp is converted to pixels for the current display density, so the pull distance is
        // the same physical length on every screen.
        swipeRefreshLayout?.setDistanceToTriggerSync(DisplayUtils.dpToPixelSize(requireContext(), 180f))
        swipeRefreshLayout?.setOnRefreshListener { viewModel.refresh() }

        loadingStateView = layoutHolder.findView(R.id.loading_state)
        // Pressing reload starts a new load and sets the view back to BUSY; it returns to IDLE
        // only through resetLoadingState after the next list is shown.
        loadingStateView?.setOnReloadClickListener { viewModel.load()
            loadingStateView?.setState(LoadingStateView.LoadingState.BUSY) }
        // The initial BUSY state lasts until the first challenge list has been committed.
        loadingStateView?.setState(LoadingStateView.LoadingState.BUSY)
        val view = layoutHolder.getView()
        markInsetsApplied(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both observers are bound to viewLifecycleOwner, so they stop delivering updates once the
        // view is destroyed and do not touch views that no longer exist.
        viewModel.getChallengeList().observe(viewLifecycleOwner, Observer { list: List<OoiDetailed>? -> showChallengeLists(list) })
        sharedChallengeSignUpViewModel.getState().observe(viewLifecycleOwner, Observer { state: ChallengeSignupViewModel.ChallengeState? -> showTermsDialog(state) })
    }

    private fun showChallengeLists(ooiList: List<OoiDetailed>?) {
        if (!isFragmentSafe(this)) {
            return
        }
        // Every element of ooiList must be a Challenge, because each of the filters below casts it
        // and throws on any other type. A null list gives three empty groups.
        val transaction = childFragmentManager.beginTransaction()
        // Running challenges first, then those with the goal reached, then finished ones
        val runningChallengesIds: List<String> = ooiList
                ?.filter { challenge ->
                    (challenge as Challenge).isRunning && challengesUtils.calculatePercentage(challenge.challengeParticipant)?.let {
                        // A null percentage counts as not running. For example, running challenges
                        // at 80, 40 and 100 percent keep only 80 and 40, ordered 80 then 40.
                        it < 100
                    } ?: false
                }
                ?.sortedByDescending { challengesUtils.calculatePercentage((it as Challenge).challengeParticipant) }
                ?.mapNotNull { o -> o.id }
                ?: emptyList()
        // This group is ordered by completedDateTime, newest first.
        val inProgressChallengesIds: List<String> = ooiList
                ?.filter { challengesUtils.isGoalReached(it as Challenge) }
                ?.sortedByDescending { (it as Challenge).challengeParticipant?.completedDateTime }
                ?.mapNotNull { o -> o.id }
                ?: emptyList()
        // This group is ordered by endDateTime, latest first.
        val finishedChallengesIds: List<String> = ooiList
                ?.filter { o -> (o as Challenge).isFinished }
                ?.sortedByDescending { (it as Challenge).endDateTime }
                ?.mapNotNull { o -> o.id }
                ?: emptyList()

        // Replacing the fragment under MY_CHALLENGE_TAG means each emission swaps out the previous
        // gallery instead of stacking a new one on top.
        transaction.replace(
                R.id.my_challenges_container,
                SnippetGalleryFragment.builder()
                        .setUseLargeHeaderPadding(true)
                        .setBundleFactory(createSnippetListConfig(runningChallengesIds + inProgressChallengesIds + finishedChallengesIds))
                        .build(), MY_CHALLENGE_TAG)
        // resetLoadingState runs only after the commit has gone through, so the spinner and the
        // refresh indicator stay visible until the new gallery is in place.
        transaction.runOnCommit { resetLoadingState() }

        // The safety check is repeated before the commit, because the fragment's state may have
        // changed while the lists were being built.
        if (isFragmentSafe(this)) {
            transaction.commit()
        }
    }

    /**
     * The ids are passed in the order given, so the group ordering built by showChallengeLists is
     * kept. Refresh is turned off here because the outer SwipeRefreshLayout handles refreshing.
     */
    private fun createSnippetListConfig(snippetIdList: List<String>): SnippetListFragment.SnippetListBuilder {
        return SnippetListFragment.builder()
                .ids(snippetIdList)
                .setMode(1)
                .refreshEnabled(false)
                .clickable(true, false)
                .setColumns(1)
                .emptyViewConfiguration(EmptyViewConfiguration.builder()
                        .image(R.drawable.ic_challenges_empty)
                        .showButton(false)
                        .title(requireContext().getString(R.string.challenges_empty_title))
                        .build())
    }

    private fun resetLoadingState() {
        loadingStateView?.setState(LoadingStateView.LoadingState.IDLE)
        swipeRefreshLayout?.isRefreshing = false
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationHelper.showSnippetFragment(fragment, snippet)
    }

    /**
     * Only the terms dialog's tag is handled. The positive button sends true, and any other
     * button, negative or neutral, sends false.
     */
    override fun onButtonClick(alertDialogFragment: AlertDialogFragment, button: Int) {
        if (TERMS_CONDITIONS_DIALOG == alertDialogFragment.tag) {
            sharedChallengeSignUpViewModel.acceptTerms(button == DialogInterface.BUTTON_POSITIVE)
        }
    }

    /**
     * A null state is ignored. A dialog is shown only when terms are required and buildTermsDialog
     * returns a dialog; a null dialog is skipped without any message.
     */
    private fun showTermsDialog(state: ChallengeSignupViewModel.ChallengeState?) {
        if (state == null) {
            return
        }
        if (state.isAcceptTermsRequired) {
            state.buildTermsDialog(requireContext())?.let {
                showDialog(
                        it,
                        TERMS_CONDITIONS_DIALOG)
            }
        }
    }

    companion object {
        private const val MY_CHALLENGE_TAG = "my_challenges_fragment"
        private const val TERMS_CONDITIONS_DIALOG = "terms_conditions_dialog"

        @JvmStatic
        fun newInstance(): MyChallengesFragment {
            return MyChallengesFragment().apply {
                // The title string resource id is stored in the arguments under "module_title_id"
                // instead of the resolved text.
                val module = Bundle().apply {
                    putInt("module_title_id", R.string.challenges_title_mychallenges)
                }
                arguments = module
            }
        }
    }
}
