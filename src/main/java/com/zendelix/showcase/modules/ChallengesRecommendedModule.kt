/*
 * Shows a screen with a horizontal gallery of featured challenges above a filterable vertical list
 * of all challenges, built from the challenge page that ChallengesViewModel emits. Each emitted
 * page goes to updateChallengePage. That method compares the page's hash with the last loaded one,
 * which is kept across saved state, and swaps child fragments only when the two differ. Once the
 * transaction commits, the loading view moves to idle or error. Filter choices from the filter
 * panel or the filter module are written back into the all-challenges list fragment's arguments,
 * and that list then reloads; its first load adds the filter panel lazily.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.os.Bundle
import android.transition.Fade
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.ooi.TranslationPreference
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.livedata.UserProfileLiveData
import com.zendelix.showcase.map.overlay.PagedResult
import com.zendelix.showcase.viewmodel.ChallengeSignupViewModel
import com.zendelix.showcase.viewmodel.ChallengesViewModel
import com.zendelix.showcase.content.image.ImageSliderFragment
import com.zendelix.showcase.content.projectpage.ProjectPageAction
import com.zendelix.showcase.content.projectpage.ProjectPageActionListener
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.query.FilterSource
import com.zendelix.showcase.content.snippet.query.OoiDataSource
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.search.filter.FilterItem
import com.zendelix.showcase.search.filter.FilterPanelFragment
import com.zendelix.showcase.search.filter.FilterSuggestionItem

/**
 * A [ModuleFragment] that displays recommended / featured challenges at the top and below it
 * a content container for all available challenges.
 */
class ChallengesRecommendedModule : ModuleFragment(),
    ImageSliderFragment.ImageClickListener,
    ProjectPageActionListener,
    SnippetListFragment.ItemsLoadedListener,
    SnippetListFragment.ItemClickListener,
    AlertDialogFragment.OnButtonClickListener,
    FilterModuleFragment.OnFilterSelectedListener,
    FilterPanelFragment.FilterPanelListener {

    private lateinit var viewModel: ChallengesViewModel
    private lateinit var sharedChallengeSignUpViewModel: ChallengeSignupViewModel
    private lateinit var formatter: FormatterFactory
    /**
     * Latest page from the ViewModel, possibly null; read by onItemClick to spot featured ids and
     * by onAction, which does nothing while it is null.
     */
    private var challengePage: ProjectPage? = null
    /**
     * Hash of the page whose child fragments are currently shown; 0 means nothing loaded yet or
     * the last page was null.
     */
    private var lastLoadedPageHashCode = 0
    private var loadingStateView: LoadingStateView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var toolbar: Toolbar? = null
    private var filterPanelContainer: View? = null

    /**
     * @return The current [FilterPanelFragment] attached to this module or null, if there is none.
     */
    private val filterPanelFragment: FilterPanelFragment?
        get() = if (!isFragmentSafe(this)) null else childFragmentManager.findFragmentByTag(TAG_FILTER_PANEL_FRAGMENT) as FilterPanelFragment?

    /**
     * @return The current [SnippetListFragment] that holds the content of all challenges.
     */
    private val allChallengesFragment: SnippetListFragment?
        get() {
            // Before the fragment is safe to use, the child fragment manager is not queried at
            // all, so callers get null.
            if (!isFragmentSafe(this)) {
                return null
            }

            val manager = childFragmentManager
            return manager.findFragmentByTag(TAG_ALL_CHALLENGES_FRAGMENT) as SnippetListFragment?
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both ViewModels are scoped to this fragment, so they outlive a configuration change but
        // are not shared with other screens.
        viewModel = ViewModelProvider(this).get(ChallengesViewModel::class.java)
        sharedChallengeSignUpViewModel = ViewModelProvider(this).get(ChallengeSignupViewModel::class.java)
        formatter = FormatterFactory.create(requireContext())
        // Ensures an argument Bundle exists even when the fragment was created without
        // newInstance.
        if (arguments == null) {
            arguments = Bundle()
        }
        // Restoring the hash lets a re-emitted identical page after recreation count as not new,
        // so the child fragments the manager restored are kept instead of being rebuilt.
        lastLoadedPageHashCode = savedInstanceState?.getInt(STATE_LAST_LOADED_PROJECTPAGE_HASH_CODE, 0) ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_challenges_recommended_module, inflater, container)
        toolbar = layoutHolder.findView(R.id.toolbar)
        bindToolbar(toolbar)
        toolbar?.inflateMenu(R.menu.challenges_menu)
        // The all-challenges menu entry is hidden on this screen; only the my-challenges entry is
        // handled.
        val addNewMenuItem = toolbar?.menu?.findItem(R.id.all_challenge_menu)
        addNewMenuItem?.isVisible = false
        toolbar?.setOnMenuItemClickListener { item -> handleMenuItemClick(item) }

        swipeRefreshLayout = layoutHolder.findView(R.id.swipe_refresh_layout)
        // The refresh pull distance is 180dp, converted to pixels for the current display density.
        swipeRefreshLayout?.setDistanceToTriggerSync(DisplayUtils.dpToPixelSize(requireContext(), 180f))
        // A swipe calls refresh without setting BUSY, because the swipe spinner already shows
        // progress; showIdleState or showErroneousState stops it.
        swipeRefreshLayout?.setOnRefreshListener { reloadChallenges() }

        loadingStateView = layoutHolder.findView(R.id.loading_state)
        loadingStateView?.setOnReloadClickListener(View.OnClickListener { view -> onReloadClick(view) })
        // The view starts BUSY and stays so until updateChallengePage's commit callback switches
        // it to idle or error.
        loadingStateView?.setState(LoadingStateView.LoadingState.BUSY)

        // Filter
        filterPanelContainer = layoutHolder.findView(R.id.filter_panel_container)

        markInsetsApplied(layoutHolder.view)
        return layoutHolder.view
    }

    private fun handleMenuItemClick(item: MenuItem): Boolean {
        // The click is reported as handled at once, while the membership result arrives later in
        // the callback; other items return false so they are not consumed.
        if (item.itemId == R.id.my_challenge_menu) {
            MembershipGate.observeHasUser(this) { hasUser ->
                if (hasUser) {
                    // With a user present, the click is tracked and MyChallengesFragment is shown;
                    // without one, the community dialog appears instead.
                    AnalyticsFacade.trackNotificationOpen()
                    hostCallbacks.showModule(MyChallengesFragment.newInstance(), null)
                } else {
                    NavigationHelper.showCommunityDialog(this)
                }
            }
            return true
        }

        return false
    }

    private fun reloadChallenges() {
        viewModel.refresh()
    }

    private fun onReloadClick(view: View) {
        // An explicit retry also sets BUSY, since no swipe spinner is visible in that case.
        viewModel.load()
        loadingStateView?.setState(LoadingStateView.LoadingState.BUSY)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Every page emission, including null, is routed through updateChallengePage.
        viewModel.getChallengePage().observe(lifecycleOwner, Observer { page -> this.onChallengePageChanged(page) })
        sharedChallengeSignUpViewModel.getState().observe(lifecycleOwner, Observer { onTermsConditionsState(it) })
    }

    private fun onChallengePageChanged(page: ProjectPage?) {
        updateChallengePage(page)
    }

    private fun onTermsConditionsState(state: ChallengeSignupViewModel.ChallengeState?) {
        // The dialog is only shown when the state requires acceptance and can actually build a
        // dialog; other states are ignored.
        if (state != null && state.isAcceptTermsRequired) {
            val dialog = state.buildTermsDialog(requireContext())
            if (dialog != null) {
                showDialog(dialog, TAG_TERMS_CONDITIONS)
            }
        }
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // With no page loaded the id list is null, so the snippet counts as not featured;
        // navigation happens in every case.
        val challengeIds = challengePage?.featured
            ?.mapNotNull { it.id }

        val isFeatured = challengeIds?.contains(snippet.id) == true
        if (isFeatured) {
            AnalyticsFacade.trackSessionEnd()
        }
        NavigationHelper.showSnippetFragment(fragment, snippet)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Persisting the hash is what lets onCreate tell a restored page apart from a new one.
        outState.putInt(STATE_LAST_LOADED_PROJECTPAGE_HASH_CODE, lastLoadedPageHashCode)

        super.onSaveInstanceState(outState)
    }

    private fun updateChallengePage(page: ProjectPage?) {
        // Leaves fields and the hash unchanged when the fragment cannot run transactions, so the
        // next emission is still compared against the old hash.
        if (!isFragmentSafe(this)) {
            return
        }
        val manager = childFragmentManager
        val transaction = manager.beginTransaction()
        // A null page always counts as new. For example, with a stored hash of 0, a page hashing
        // to 42 is new, and a later emission hashing to 42 is not.
        val isNewPage = page == null || page.hashCode() != lastLoadedPageHashCode
        // The hash is updated before the transaction commits; a null page stores 0.
        lastLoadedPageHashCode = page?.hashCode() ?: 0
        challengePage = page
        if (isNewPage) {
            // Removes every child fragment, including the filter panel and any open filter module,
            // so onItemsLoaded adds a fresh panel after the next load.
            for (fragment in manager.fragments.filterNotNull()) {
                transaction.remove(fragment)
            }
        }
        if (page != null) {
            // Featured challenges content
            if (!page.featured.isNullOrEmpty()) {
                // Featured snippets are loaded by id into a horizontal list with titles on a gray
                // background, wrapped in a gallery fragment.
                val ooiSnippetBuilder = SnippetListFragment.builder()
                    .setMode(12)
                    .setIds(CollectionUtils.asIdList(page.featured))
                    .setShowSnippetTitles(true)
                    .setBackgroundColorRes(R.color.oa_gray_background)
                    .setOrientation(LinearLayoutManager.HORIZONTAL)
                val ooiGalleryBuilder = SnippetGalleryFragment.builder()
                    .setBundleFactory(ooiSnippetBuilder)
                    .build()
                if (isNewPage) {
                    transaction.replace(
                        R.id.featured_content_header_container,
                        ooiGalleryBuilder, TAG_FEATURED_CHALLENGES_FRAGMENT
                    )
                }
            }

            // runOnCommit defers the idle state until the new fragments are in place, and it also
            // stops the swipe spinner.
            transaction.runOnCommit { showIdleState() }
        } else {
            // A null page shows the error state, yet the all-challenges list below is still
            // rebuilt because a null page counts as new.
            transaction.runOnCommit { showErroneousState() }
        }

        // All challenges content
        if (isNewPage) {
            // The list query always starts from the challenge search type and then gets its fully
            // translated language set in either branch.
            var filterQuery = FilterQueryX.builder().type(SearchType.CHALLENGE).build()

            val app = requireActivity().application
            // The profile is read once from the LiveData's current value; with no profile loaded
            // yet, the else branch is taken.
            val userProfile = UserProfileLiveData.instance(app).value
            val translationPreference = userProfile?.accountSettings?.translationPreference
            if (translationPreference == TranslationPreference.HIDE_UNTRANSLATED) {
                // With untranslated content hidden, the app's language code string restricts
                // results to challenges fully translated into it.
                val locale = requireContext().resources.getString(R.string.app__system_language_code)
                filterQuery = filterQuery.newBuilder().fullyTranslatedLanguage(locale).build()
            } else {
                filterQuery = filterQuery.newBuilder().fullyTranslatedLanguage("").build()
            }

            // Swipe-to-refresh and long clicks are turned off on the child list because this
            // module's own SwipeRefreshLayout handles refreshing.
            transaction.replace(
                R.id.all_challenges_content_container,
                SnippetListFragment.builder()
                    .setFilterQuery(filterQuery)
                    .setMode(1)
                    .setSwipeToRefresh(false)
                    .setItemsLongClickable(false)
                    .setOrientation(LinearLayoutManager.VERTICAL)
                    .createFragment(),
                TAG_ALL_CHALLENGES_FRAGMENT
            )
        }

        // commitNow runs the transaction and its runOnCommit callbacks synchronously, so child
        // fragments exist before this method returns.
        if (isFragmentSafe(this)) {
            transaction.commitNow()
        }
    }

    private fun showIdleState() {
        loadingStateView?.setState(LoadingStateView.LoadingState.IDLE)
        swipeRefreshLayout?.isRefreshing = false
    }

    private fun showErroneousState() {
        loadingStateView?.setState(LoadingStateView.LoadingState.ERRONEOUS)
        swipeRefreshLayout?.isRefreshing = false
    }

    override fun onImageClicked(fragment: ImageSliderFragment, images: List<Image>, image: Image) {
        ImageSliderFragment.openImage(this, fragment, images, image)
    }

    override fun onAction(action: ProjectPageAction) {
        challengePage?.let { action.perform(this, it, null) }
    }

    /**
     * @see AlertDialogFragment.OnButtonClickListener.onButtonClick
     */
    override fun onButtonClick(dialog: AlertDialogFragment, which: Int) {
        // Only the terms dialog is handled here: the positive button accepts the terms, and any
        // other button passes false.
        if (TAG_TERMS_CONDITIONS == dialog.tag) {
            sharedChallengeSignUpViewModel.acceptTerms(which == DialogInterface.BUTTON_POSITIVE)
        }
    }

    override fun onFilterButtonClicked() {
        if (!isFragmentSafe(this)) {
            return
        }
        // The current data source is read back from the list fragment's arguments; if there is no
        // list, the click is ignored.
        val oooDataSource = allChallengesFragment?.let { SnippetListFragment.fromArguments(it.arguments).dataSource } ?: return
        // Only filter and repository-query sources can be edited in the filter module; other
        // source types ignore the click.
        if (oooDataSource.type === OoiDataSource.DataSourceType.FILTER ||
            oooDataSource.type === OoiDataSource.DataSourceType.REPOSITORY_QUERY
        ) {
            val moduleFragment = FilterModuleFragment.newInstance(oooDataSource, false)
            // The filter module goes on the back stack, so pressing back removes it;
            // onFilterSelected with a module also hides it.
            childFragmentManager
                .beginTransaction()
                .add(R.id.filter_module_container, moduleFragment, TAG_FILTER_MODULE_FRAGMENT)
                .addToBackStack(TAG_FILTER_MODULE_FRAGMENT)
                .commit()
        }
    }

    //----------------------------------------------------------------
    // FilterPanelFragment.FilterPanelListener

    override fun onFilterSelected(filterItem: FilterItem) {
        val fragment = allChallengesFragment ?: return
        val builder = fragment.arguments?.let { SnippetListFragment.fromArguments(it) } ?: return
        // The clicked item is applied to the list's current source, producing the source that
        // should be shown next.
        val dataSource = filterItem.applyTo(builder.dataSource)

        // A special path applies only when an inactive suggestion item is clicked on a filter
        // source.
        if (dataSource?.type == OoiDataSource.DataSourceType.FILTER &&
            dataSource is FilterSource &&
            !filterItem.isActive && filterItem is FilterSuggestionItem
        ) {
            val currentFilter = dataSource.filterQuery
            val newSuggestion = filterItem.suggestion
            if (currentFilter != null && newSuggestion != null) {
                // It is used only for an active suggestion with exactly one parameter, and only
                // when that parameter is the regions filter.
                if (newSuggestion.isActive && newSuggestion.parameters.size == 1) {
                    val newParameter = newSuggestion.parameters.first()
                    if (newParameter.name == FilterQuery.ParameterName.REGIONS.mRawValue) {
                        // A region filter is narrowed down to the currently visible map area
                        runOnMap { mapInteraction ->
                            fragment.arguments?.putAll(
                                builder
                                    .setFilterQuery(
                                        currentFilter.newBuilder()
                                            .boundingBox(mapInteraction.getVisibleBoundingBox())
                                            .build()
                                    )
                                    .toBundle()
                            )
                            fragment.reload()
                            navigationHost?.updateNavigation()
                        }

                        // Returning here keeps the general path below from reloading the list a
                        // second time without the bounding box.
                        return
                    }
                }
            }
        }

        // putAll overwrites the list's argument keys with the new source, so reload picks it up
        // from its arguments.
        fragment.arguments?.putAll(builder.setDataSource(dataSource).toBundle())
        fragment.reload()
        navigationHost?.updateNavigation()
    }

    //----------------------------------------------------------------
    // SnippetListFragment.ItemsLoadedListener

    override fun onItemsLoaded(fragment: SnippetListFragment, pagedResult: PagedResult<OoiSnippet>) {
        // The panel is created on the first load, and again after updateChallengePage has removed
        // it.
        var filterPanelFragment = this.filterPanelFragment
        if (filterPanelFragment == null) {
            filterPanelFragment = FilterPanelFragment.newInstance(false, "")
            filterPanelFragment?.let {
                if (isFragmentSafe(this)) {
                    // The panel fades in; its add is committed asynchronously, yet setData below
                    // is called on the instance right away.
                    it.enterTransition = Fade()
                    childFragmentManager
                        .beginTransaction()
                        .add(R.id.filter_panel_container, it, TAG_FILTER_PANEL_FRAGMENT)
                        .commit()
                }
            }
        }
        // Each load passes the current source and paged result so the panel reflects the active
        // filters.
        filterPanelFragment?.setData(
            SnippetListFragment.fromArguments(fragment.arguments).dataSource, pagedResult
        )
        navigationHost?.updateNavigation()
        // The bottom bar is hidden again after every load.
        hideBottomBar()
    }

    fun isModuleFlagEnabled(): Boolean {
        return false
    }

    override fun onFilterSelected(fragment: FilterModuleFragment?, dataSource: OoiDataSource?) {
        // The module is hidden first; if the list fragment is absent, nothing else changes.
        hideFragment(fragment, TAG_FILTER_MODULE_FRAGMENT)

        val snippetsFragment = allChallengesFragment ?: return
        val builder = snippetsFragment.arguments?.let { SnippetListFragment.fromArguments(it) }
            ?: return

        // Active panel items are removed before the new source is applied, since the module's
        // choice replaces them.
        filterPanelFragment?.adapter?.keepInactiveOnly()
        snippetsFragment.arguments?.putAll(builder.setDataSource(dataSource).toBundle())
        snippetsFragment.reload()
        navigationHost?.updateNavigation()
    }

    companion object {

        private const val TAG_ALL_CHALLENGES_FRAGMENT = "all_challenges_fragment"
        private const val TAG_FEATURED_CHALLENGES_FRAGMENT = "featured_challenges_fragment"
        private const val TAG_FILTER_PANEL_FRAGMENT = "filter_panel_fragment"
        private const val TAG_FILTER_MODULE_FRAGMENT = "filter_module_fragment"
        private const val TAG_TERMS_CONDITIONS = "terms_conditions_dialog"
        /**
         * Key under which onSaveInstanceState stores the last loaded page hash.
         */
        private const val STATE_LAST_LOADED_PROJECTPAGE_HASH_CODE = "state_last_loaded-project_page_hash_code"

        /**
         * Creates a new [ChallengesRecommendedModule].
         *
         * @return The freshly created [ChallengesRecommendedModule].
         */
        @JvmStatic
        fun newInstance(): ChallengesRecommendedModule {
            val arguments = Bundle()
            // The title string resource id is passed as an argument under the module_title_id key.
            arguments.putInt("module_title_id", R.string.challenges_allChallenges)
            val challangesCategoryFragment = ChallengesRecommendedModule()
            challangesCategoryFragment.arguments = arguments
            return challangesCategoryFragment
        }
    }
}
