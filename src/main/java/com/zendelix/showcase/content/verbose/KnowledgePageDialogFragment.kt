/*
 * Shows a full-screen, frameless dialog that pages through knowledge-page configs in a ViewPager
 * and turns each page's close, next and action callbacks into navigation, login prompts or
 * dismissal. `create` packs the configs into the arguments, `onCreate` reads them back, and
 * `onCreateView` builds the adapter and the optional page dots. A login action stores the request
 * kind in the shared `UserViewModel`, and the user observer set up in `onActivityCreated` reacts
 * only once that kind is set. All dismissals go through checks so none runs after the instance
 * state has been saved.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.viewmodel.UserViewModel
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.BatterySaverHelper
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.modules.OoiDetailFragment
import com.zendelix.showcase.settings.DialogSettings

class KnowledgePageDialogFragment : BaseDialogFragment(),
    KnowledgePageFragment.Listener {

    interface Listener {
        fun onFeatureRequested(fragment: KnowledgePageDialogFragment)
        fun onKnowledgePagesFinished(fragment: KnowledgePageDialogFragment)
    }

    companion object Factory {
        /** The companion under the name the navigation code calls it by. */
        @JvmStatic val factory: Factory get() = this

        /**
         * Copies the list into an `ArrayList` because `putParcelableArrayList` only accepts that
         * type. The key used here must match the one `onCreate` reads.
         */
        @JvmStatic
        fun create(knowledgePageConfigs: List<KnowledgePageFragment.Config>): KnowledgePageDialogFragment {
            val bundle = Bundle().apply {
                putParcelableArrayList(
                    "knowledge_page_configs",
                    ArrayList(knowledgePageConfigs)
                )
            }
            return KnowledgePageDialogFragment().apply {
                arguments = bundle
            }
        }
    }


    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null

    private var currentPage: Int = 0

    private var pagerAdapter: KnowledgePagerAdapter? = null

    private lateinit var viewModel: UserViewModel

    private lateinit var knowledgePageConfigs: List<KnowledgePageFragment.Config>

    @BaseFragment.HostScope
    private var listener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_Dialog_FullscreenTransparent)

        viewModel = ViewModelProvider(this).get(UserViewModel::class.java)

        // Missing arguments or a missing key give an empty list, so the pager shows zero pages
        // rather than failing.
        knowledgePageConfigs = arguments
            ?.getParcelableArrayList<KnowledgePageFragment.Config>("knowledge_page_configs")
            ?.toList()
            .orEmpty()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The dialog itself is the lifecycle owner, so updates stop once it is destroyed.
        viewModel.getUser().observe(this) { onUserLoaded(it) }
    }

    /**
     * Reacts only after a login action has set the state away from NONE, so a user who was already
     * loaded does not close the dialog on open. Once a login has been requested, a non-null user
     * closes the dialog and opens the community only for REQUESTED_WITH_REDIRECT. A null user
     * leaves the dialog open.
     */
    private fun onUserLoaded(user: User?) {
        val state = viewModel.state
        if (state == UserViewModel.RequestState.NONE) {
            return
        }

        if (user != null) {
            dismissAndMaybeOpenCommunity(state == UserViewModel.RequestState.REQUESTED_WITH_REDIRECT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        AnalyticsFacade.trackScreen(null, this)
        return inflater.inflate(R.layout.fragment_knowledge_page_slider, container, false)
            .apply {
                viewPager = findViewById(R.id.knowledge_page_view_pager)

                pagerAdapter =
                    KnowledgePagerAdapter(childFragmentManager, knowledgePageConfigs)

                // The dots are wired up only when there are at least two pages. With a single page
                // the tab view is never attached and `tabLayout` stays null.
                if (knowledgePageConfigs.size > 1) {
                    tabLayout = findViewById<TabLayout?>(R.id.knowledge_page_view_pager_dots)
                        ?.also { tabs ->
                            tabs.setupWithViewPager(viewPager, true)
                        }
                }

                viewPager?.adapter = pagerAdapter
                viewPager?.offscreenPageLimit = 0

                // Restores the page after the adapter is set, so the pager has a count against
                // which to select the saved index.
                if (savedInstanceState != null) {
                    currentPage = savedInstanceState.getInt("current_page", 0)
                    viewPager?.currentItem = currentPage
                }

                viewPager?.addOnPageChangeListener(
                    object : ViewPager.OnPageChangeListener {
                        override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                        ) {
                        }

                        // Tracks the visible page so `onSaveInstanceState` can restore it after
                        // recreation.
                        override fun onPageSelected(position: Int) {
                            currentPage = position
                        }

                        override fun onPageScrollStateChanged(state: Int) {
                        }
                    }
                )
            }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("current_page", currentPage)
    }

    /**
     * `dismiss()` commits a fragment transaction, which throws once state is saved. The guard
     * therefore skips both the finish callback and the dismissal in that case.
     */
    override fun onClose(knowledgePageFragment: KnowledgePageFragment) {
        if (!isDetached && !isStateSaved) {
            listener?.onKnowledgePagesFinished(this)
            dismiss()
        }
    }

    override fun onNext(knowledgePageFragment: KnowledgePageFragment) {
        // On the last page the new index equals the count, and ViewPager clamps it, so the pager
        // stays put.
        viewPager?.let { it.currentItem = it.currentItem + 1 }
    }

    override fun onAction(
        knowledgePageFragment: KnowledgePageFragment,
        actionType: KnowledgePageFragment.ActionType
    ) {
        // Once this `when` finishes, every type except the two login kinds also leads to the
        // `dismiss()` below. A branch that exits with `return` skips that step, leaving the dialog
        // open.
        when (actionType) {
            KnowledgePageFragment.ActionType.OPEN_SURVEY,
            KnowledgePageFragment.ActionType.OPEN_LINK -> {
                if (actionType == KnowledgePageFragment.ActionType.OPEN_SURVEY) {
                    DialogSettings(requireContext()).suppressDialog("survey_dialog")
                }
                val arguments = knowledgePageFragment.config.arguments
                // Without a "url" argument the method returns here, so no browser opens and the
                // dialog stays open.
                val url = arguments?.getString("url") ?: return
                IntentFactory.createViewUrlIntent(requireContext(), url).also { startActivity(it) }
            }
            KnowledgePageFragment.ActionType.OPEN_OOI -> {
                val ooiId = knowledgePageFragment.config.arguments?.getString("ooi_id")
                    ?: return
                // A missing value, or one that is not an `OoiType`, becomes null and is passed on
                // unchanged.
                val ooiType =
                    knowledgePageFragment.config.arguments?.getSerializable("ooi_type") as? OoiType

                navigationDelegate.startActivityWithElements(OoiDetailFragment.newInstance(ooiId, ooiType), null)
            }
            KnowledgePageFragment.ActionType.OPEN_TOUR_PLANNER -> {
                NavigationHelper.hasRoutePlanner(knowledgePageFragment)
            }
            KnowledgePageFragment.ActionType.LOGIN -> {
                // When a user already exists, the dialog closes right away. Otherwise the request
                // kind is stored first and then the community dialog opens, so `onUserLoaded` can
                // finish the flow once a user arrives.
                MembershipGate.observeLifecycleHasUser(this) { hasUser ->
                    if (hasUser) {
                        dismissAndMaybeOpenCommunity(false)
                    } else {
                        viewModel.state = UserViewModel.RequestState.REQUESTED
                        NavigationHelper.showCommunityDialogOn(this, true, null)
                    }
                }
            }
            KnowledgePageFragment.ActionType.LOGIN_WITH_REDIRECT -> {
                MembershipGate.observeLifecycleHasUser(this) { hasUser ->
                    if (hasUser) {
                        dismissAndMaybeOpenCommunity(true)
                    } else {
                        viewModel.state = UserViewModel.RequestState.REQUESTED_WITH_REDIRECT
                        NavigationHelper.showCommunityDialogOn(this, false, null)
                    }
                }
            }
            KnowledgePageFragment.ActionType.BECOME_PRO -> {
                NavigationHelper.showCommunityDialogOn(this)
            }
            KnowledgePageFragment.ActionType.OPEN_PLANS -> {
                MyPageAction.showMyPlans(navigationDelegate, requireContext())
            }
            KnowledgePageFragment.ActionType.OPEN_HUAWEI_SETTINGS -> {
                // Nothing launches when no intent is returned. A `SecurityException` from the
                // launch shows a short error toast, and the dialog still closes afterwards.
                BatterySaverHelper.huaweiStartupIntent(requireContext())?.also {
                    try {
                        startActivity(it)
                    } catch(e : SecurityException) {
                        Toast.makeText(requireContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // OPEN_FEATURE and OPEN_LIST both notify the listener the same way. Nothing happens if
            // no listener is set.
            KnowledgePageFragment.ActionType.OPEN_FEATURE -> listener?.onFeatureRequested(this)
            KnowledgePageFragment.ActionType.OPEN_LIST -> listener?.onFeatureRequested(this)
            KnowledgePageFragment.ActionType.CLOSE -> dismiss()
            else -> Unit
        }

        // The login kinds stay open because they may wait for the community dialog, and they close
        // later through `dismissAndMaybeOpenCommunity`.
        if (actionType != KnowledgePageFragment.ActionType.LOGIN &&
            actionType != KnowledgePageFragment.ActionType.LOGIN_WITH_REDIRECT
        ) {
            dismiss()
        }
    }

    /**
     * Closes the dialog first, then opens the linked item as a detail screen of type
     * `KNOWLEDGE_PAGE`.
     */
    override fun onOpenPage(knowledgePageFragment: KnowledgePageFragment, ooiId: String) {
        dismiss()
        navigationDelegate.startActivityWithElements(OoiDetailFragment.newInstance(ooiId, OoiType.KNOWLEDGE_PAGE), null)
    }

    /**
     * Shared by the observer path and the login actions. When the fragment is detached or its
     * state is saved, it returns without dismissing or redirecting. With `redirect` set, it passes
     * the tag "community" to `navigationDelegate.hasFragmentTag` after dismissing.
     */
    private fun dismissAndMaybeOpenCommunity(redirect: Boolean) {
        if (isDetached || isStateSaved) {
            return
        }

        dismiss()

        if (redirect) {
            navigationDelegate.hasFragmentTag("community")
        }
    }

    /**
     * Creates the page fragments on demand. Behavior flag 1 makes the androidx state adapter
     * resume only the fragment of the current page.
     */
    class KnowledgePagerAdapter(
        fragmentManager: FragmentManager,
        private val knowledgePages: List<KnowledgePageFragment.Config>
    ) : FragmentStatePagerAdapter(fragmentManager, 1) {

        override fun getItem(position: Int): Fragment {
            // Every page except the last gets mode 0, and the last gets 8. For example, with three
            // configs, positions 0 and 1 get 0 and position 2 gets 8.
            val actionClickMode =
                if (position < knowledgePages.size - 1) 0 else 8
            return KnowledgePageFragment.newInstance(knowledgePages[position], actionClickMode)
        }

        override fun getCount(): Int {
            return knowledgePages.size
        }
    }
}
