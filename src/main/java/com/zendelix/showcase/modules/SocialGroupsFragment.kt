/*
 * Shows the social groups module as four galleries: groups the user belongs to, groups the user
 * administers, recommended groups and all groups. A fragment-scoped view model feeds three
 * LiveData lists, and each emission is forwarded to a show method. That method builds a
 * SnippetGalleryFragment wrapping a SnippetListFragment of snippet ids, then puts it into a fixed
 * container under a fixed tag. A pull-to-refresh asks the view model to reload everything, and
 * each show method stops the spinner once its gallery is rebuilt. Tapping a gallery opens its full
 * list, and tapping an item opens that snippet.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.showcase.viewmodel.SocialGroupViewModel2
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment.SnippetGalleryListener
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment.ItemClickListener
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.extensions.SocialGroupParticipantUtils
import com.zendelix.showcase.framework.navigation.NavigationHelper

class SocialGroupsFragment : ModuleFragment(), ItemClickListener, SnippetGalleryListener {

    /**
     * Assigned in onCreate before any observer is registered. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: SocialGroupViewModel2
    /**
     * Set in onCreateView. The show methods use safe calls, so stopping the spinner does nothing
     * while no layout exists.
     */
    private var refreshLayout: SwipeRefreshLayout? = null
    /**
     * Each limit caps how many items a gallery and its inner list show. A longer list also gets
     * the gallery's button: for example, 4 groups against a limit of 3 show 3 items plus the
     * button, while exactly 3 show no button.
     */
    private val myGroupsLimit = 3
    private val managedGroupsLimit = 3
    private val recommendedLimit = 3
    /**
     * The all-groups gallery shows up to 25 items before its button appears.
     */
    private val allGroupsLimit = 25

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this fragment, and observers are registered in onCreate so
        // each list is observed once per fragment instance rather than once per view creation;
        // they observe with the fragment's own lifecycle, which outlives a view left for another page.
        viewModel = ViewModelProvider(this).get(SocialGroupViewModel2::class.java)
        // One repository list is split into two galleries: the groups the user is a member of and
        // the groups the user manages.
        viewModel.repositorySocialGroups.observe(this) {
            relayGroupLists(it)
        }
        viewModel.recommendedSocialGroups.observe(this) {
            relayRecommended(it)
        }
        // This list feeds only the all-groups gallery.
        viewModel.socialGroupSnippets.observe(this) {
            relayAllGroups(it)
        }
    }

    private fun relayGroupLists(groupSnippets: List<SocialGroup>?) {
        showGroupLists(groupSnippets)
    }

    private fun relayRecommended(groupSnippets: List<OoiSnippet>?) {
        showRecommended(groupSnippets)
    }

    private fun relayAllGroups(groupSnippets: List<OoiSnippet>?) {
        showAllGroups(groupSnippets)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_social_groups, inflater, container)
        bindToolbar(layout.findView<Toolbar?>(R.id.toolbar))
        this.markInsetsApplied(layout.view)
        refreshLayout = layout.findView(R.id.swipe_refresh_layout)
        refreshLayout?.let {
            // Converts 180 dp to pixels, so the pull needed to trigger a refresh is the same
            // physical length at any screen density.
            it.setDistanceToTriggerSync(DisplayUtils.dpToPixelSize(requireContext(), 180.0f))
        }
        // A pull only calls refreshAll. In this class, the spinner is stopped only inside the show
        // methods, once new lists arrive.
        refreshLayout?.setOnRefreshListener {
            requestRefresh()
        }
        return layout.view
    }

    private fun requestRefresh() {
        viewModel.refreshAll()
    }

    private fun showRecommended(groupSnippets: List<OoiSnippet>?) {
        // A null list leaves the current gallery and the spinner exactly as they are.
        if (groupSnippets == null) return
        // This is the only gallery with auto-hide turned off, so the recommended header stays
        // visible even when the list is empty.
        val recommendedGroupsBuilder = SnippetGalleryFragment.builder()
            .setHeaderTitle(getString(R.string.groups_recommended_title))
            .setAutoHideIfEmpty(false)
            .setShowButton(groupSnippets.size > recommendedLimit)
            .setMaxVisibleCount(recommendedLimit)

        // The inner list uses the same cap as its gallery. Mode 1, white background, vertical
        // orientation, no ads and no long clicks are shared by all four lists.
        val recommendedListBuilder = SnippetListFragment.builder()
            .setMode(1)
            .setBackgroundColor2(R.color.oa_white)
            .setOrientation(RecyclerView.VERTICAL)
            .asDefault()
            .setShowCopyrightsAndTitles(true, false)
            .setShowAdView(false)
            .setItemsLongClickable(false)
            .setMaxVisibleCount(recommendedLimit)

        // Only ids are handed to the list builder, in the order they arrive from the view model.
        val recommendedIds: ArrayList<String> = ArrayList()
        for (groupSnippet in groupSnippets) {
            recommendedIds.add(groupSnippet.id)
        }
        val recommendedFragment = recommendedGroupsBuilder
            .setBundleFactory(recommendedListBuilder.setIds(recommendedIds))
            .build()
        // The first emission adds the gallery under its tag. Later emissions replace it in the
        // same container, so the previous gallery is dropped rather than stacked.
        if (childFragmentManager.findFragmentByTag("recommended_groups_fragment") == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.recommended_groups_list_container, recommendedFragment, "recommended_groups_fragment")
                .commit()
        } else {
            childFragmentManager.beginTransaction()
                .replace(R.id.recommended_groups_list_container, recommendedFragment, "recommended_groups_fragment")
                .commit()
        }
        refreshLayout?.setRefreshing(false)
    }

    private fun showGroupLists(groupSnippets: List<SocialGroup>?) {
        if (groupSnippets == null) return
        val myGroups: ArrayList<SocialGroup> = ArrayList();
        val groupsIAmAdmin: ArrayList<SocialGroup> = ArrayList();
        for (groupSnippet in groupSnippets) {
            // Every group lands in exactly one gallery: administered groups go to the managed list
            // and all others to my groups. For example, 5 groups with 2 administered give 3 and 2.
            if (SocialGroupParticipantUtils.isCurrentUserAdmin(groupSnippet as SocialGroupSnippet, context)) {
                groupsIAmAdmin.add(groupSnippet)
            } else {
                myGroups.add(groupSnippet)
            }
        }
        val myGroupsBuilder = SnippetGalleryFragment.builder()
            .setHeaderTitle(getString(R.string.groups_mygroups_title))
            .setAutoHideIfEmpty(true)
            .setShowButton(myGroups.size > myGroupsLimit)
            .setMaxVisibleCount(myGroupsLimit)

        val myListBuilder = SnippetListFragment.builder()
            .setMode(1)
            .setBackgroundColor2(R.color.oa_white)
            .setOrientation(RecyclerView.VERTICAL)
            .asDefault()
            .setShowCopyrightsAndTitles(true, false)
            .setShowAdView(false)
            .setItemsLongClickable(false)
            .setMaxVisibleCount(myGroupsLimit)

        val myIds: ArrayList<String> = ArrayList()
        for (groupSnippet in myGroups) {
            myIds.add(groupSnippet.id)
        }
        val myGroupsFragment = myGroupsBuilder
            .setBundleFactory(myListBuilder.setIds(myIds))
            .build()
        // Uses the same tag check as recommended, so repeated emissions replace the member gallery
        // instead of adding a second one.
        if (childFragmentManager.findFragmentByTag("my_groups_fragment") == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.my_groups_list_container, myGroupsFragment, "my_groups_fragment")
                .commit()
        } else {
            childFragmentManager.beginTransaction()
                .replace(R.id.my_groups_list_container, myGroupsFragment, "my_groups_fragment")
                .commit()
        }

        val groupsImanageBuilder = SnippetGalleryFragment.builder()
            .setHeaderTitle(getString(R.string.groups_groupsImanage_title))
            .setAutoHideIfEmpty(true)
            .setShowButton(groupsIAmAdmin.size > managedGroupsLimit)
            .setMaxVisibleCount(managedGroupsLimit)

        val groupsIManageListBuilder = SnippetListFragment.builder()
            .setMode(1)
            .setBackgroundColor2(R.color.oa_white)
            .setOrientation(RecyclerView.VERTICAL)
            .asDefault()
            .setShowCopyrightsAndTitles(true, false)
            .setShowAdView(false)
            .setItemsLongClickable(false)
            .setMaxVisibleCount(managedGroupsLimit)

        val managedIds: ArrayList<String> = ArrayList()
        for (groupSnippet in groupsIAmAdmin) {
            managedIds.add(groupSnippet.id)
        }
        val managedGroupsFragment = groupsImanageBuilder
            .setBundleFactory(groupsIManageListBuilder.setIds(managedIds))
            .build()
        // Uses the same add-or-replace pattern under the tag "managed_fragment" for the
        // administered groups.
        if (childFragmentManager.findFragmentByTag("managed_fragment") == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.managed_groups_list_container, managedGroupsFragment, "managed_fragment")
                .commit()
        } else {
            childFragmentManager.beginTransaction()
                .replace(R.id.managed_groups_list_container, managedGroupsFragment, "managed_fragment")
                .commit()
        }
        // A single spinner stop covers both galleries and runs after both transactions have been
        // committed.
        refreshLayout?.setRefreshing(false)
    }

    private fun showAllGroups(groupSnippets: List<OoiSnippet>?) {
        if (groupSnippets == null) return
        val allGroupsBuilder = SnippetGalleryFragment.builder()
            .setHeaderTitle(getString(R.string.groups_allgroups_title))
            .setAutoHideIfEmpty(true)
            .setShowButton(groupSnippets.size > allGroupsLimit)
            .setMaxVisibleCount(allGroupsLimit)

        val listBuilder = SnippetListFragment.builder()
            .setMode(1)
            .setBackgroundColor2(R.color.oa_white)
            .setOrientation(RecyclerView.VERTICAL)
            .asDefault()
            .setShowCopyrightsAndTitles(true, false)
            .setShowAdView(false)
            .setItemsLongClickable(false)
            .setMaxVisibleCount(allGroupsLimit)

        val recommendedIds: ArrayList<String> = ArrayList()
        for (groupSnippet in groupSnippets) {
            recommendedIds.add(groupSnippet.id)
        }
        val allGroupsFragment = allGroupsBuilder
            .setBundleFactory(listBuilder.setIds(recommendedIds))
            .build()
        // No tag lookup is needed here, because replace on an empty container acts as an add. The
        // first and later emissions therefore share one path.
        childFragmentManager.beginTransaction()
            .replace(R.id.all_groups_list_container, allGroupsFragment, "all_groups_fragment")
            .commit()
        refreshLayout?.setRefreshing(false)
    }

    override fun onGalleryClick(fragment: SnippetGalleryFragment) {
        // Opens the tapped gallery's full list and offers only the LIST navigation item.
        NavigationHelper.showSnippetList(this, fragment, arrayOf(MapListModuleFragment.NavigationItem.LIST))
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // Item taps go straight to NavigationHelper, which receives the tapped snippet and the
        // list fragment it came from.
        NavigationHelper.showSnippetFragment(fragment, snippet)
    }

    companion object {
        @JvmStatic
        fun newInstance(): SocialGroupsFragment {
            // The arguments carry the module title and the create-group toolbar menu as resource
            // ids, stored before the fragment is returned.
            val args = Bundle().apply {
                putInt("module_title_id", R.string.socialgroups)
                putInt("module_toolbar_menu_id", R.menu.create_social_group_menu)
            }
            val fragment = SocialGroupsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
