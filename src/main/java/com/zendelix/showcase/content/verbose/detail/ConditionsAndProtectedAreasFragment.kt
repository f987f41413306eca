/*
 * Shows two sections for a loaded object inside a detail module: a one-item preview of its
 * conditions and a gallery of the protected areas it lies in, followed by those areas' rules.
 * onCreateView stacks four views under the base container: a conditions FrameLayout, a hidden
 * see-all button, a hidden divider and a protected-areas FrameLayout. When the base class passes a
 * loaded object to onOoiLoaded, child fragments go into the two frames, and the button and divider
 * are shown based on the counts. The gallery's list reports back through onItemsLoaded, which
 * matches it by tag and appends the rules header. The container ids are kept in saved state so
 * restored children find their frames.
 */
package com.zendelix.showcase.content.verbose.detail

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.CommunityInfo
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.OoiAction
import com.zendelix.showcase.content.verbose.OoiDetailedUtils
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.map.overlay.PagedResult
import com.zendelix.showcase.modules.OoiDetailFragment

/**
 * Each child fragment is committed at most once per container, guarded by findFragmentById, so
 * repeated deliveries of the same object do not replace or stack lists.
 */
class ConditionsAndProtectedAreasFragment :
    OoiDetailBaseFragment(),
    SnippetListFragment.ItemsLoadedListener,
    SnippetListFragment.ItemClickListener {

    /**
     * Ids of the two child frames, generated in onCreate or restored from state. They must stay
     * the same across recreation because restored child fragments are reattached to their
     * containers by id.
     */
    private var conditionsContainerId = View.NO_ID
    private var protectedAreasContainerId = View.NO_ID

    /**
     * Both views are created hidden in onCreateView and made visible only by onOoiLoaded. They are
     * null until the view exists.
     */
    private var seeAllButton: StandardButton? = null
    private var protectedAreasPlaceholder: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On first creation there is no bundle, so a new unique id is generated. After recreation
        // the saved id is reused.
        conditionsContainerId = savedInstanceState?.getInt(STATE_CONDITIONS_FRAGMENT_CONTAINER_ID) ?: View.generateViewId()
        protectedAreasContainerId = savedInstanceState?.getInt(STATE_PROTECTED_AREAS_FRAGMENT_CONTAINER_ID) ?: View.generateViewId()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // super builds the layout and sets this.container, so it must run first. The safe calls
        // below skip adding views when no container was found.
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Views are added in this order, which is their top-to-bottom order on screen. The rules
        // header added later in onItemsLoaded ends up below all of them.
        val conditionsContainer = FrameLayout(requireContext())
        conditionsContainer.id = conditionsContainerId
        this.container?.addView(conditionsContainer, LinearLayoutCompat.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        this.seeAllButton = StandardButton(context)
        seeAllButton?.text = getString(R.string.seeAll)
        // Tapping reports OPEN_CONDITIONS to the base class's action listener; no navigation
        // happens here.
        seeAllButton?.setOnClickListener { notifyAction(OoiAction.OPEN_CONDITIONS) }
        seeAllButton?.let {
            val layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            layoutParams.gravity = Gravity.CENTER
            LayoutBuilder.addViewWithParams(this.container, it, layoutParams)
        }
        // Stays hidden until onOoiLoaded sees more than one condition.
        seeAllButton?.visibility = View.GONE

        // The divider between the two sections stays hidden unless both sections get content.
        protectedAreasPlaceholder = LayoutBuilder.addDivider(requireContext(), this.container)
        protectedAreasPlaceholder?.visibility = View.GONE

        val protectedAreasContainer = FrameLayout(requireContext())
        protectedAreasContainer.id = protectedAreasContainerId
        this.container?.addView(protectedAreasContainer, LinearLayoutCompat.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        return view
    }

    override fun onOoiLoaded(detailed: OoiDetailed) {
        // Records whether the conditions list was committed during this call; it gates the divider
        // below.
        var addedComments = false

        val communityInfo: CommunityInfo? = detailed.communityInfo
        // Example: a conditionCount of 0, or no community info, skips the list; 1 adds it; 3 adds
        // it and also shows see-all below. The findFragmentById check keeps a later delivery or a
        // restored child from being replaced.
        if ((communityInfo?.conditionCount ?: 0) > 0 &&
            isFragmentSafe(this) &&
            childFragmentManager.findFragmentById(conditionsContainerId) == null) {

            val conditionQuery = RelatedQuery.builder()
                .id(detailed.id)
                .types(RelatedQuery.Type.CONDITIONS)
                .build()

            val emptyConfig = EmptyViewConfiguration.builder()
                .imageResId(R.drawable.comments_empty)
                .title(getString(R.string.notice_no_comments))
                .build()

            // Only one condition is shown inline; the rest are reached through the see-all button.
            val conditionsFragment = SnippetListFragment.builder()
                .query(conditionQuery)
                .emptyViewConfiguration(emptyConfig)
                .showSnippetCopyrights(false)
                .showSnippetTitles(false)
                .maxVisibleCount(1)
                .createFragment()

            childFragmentManager.beginTransaction()
                .replace(conditionsContainerId, conditionsFragment)
                .commit()
            addedComments = true
        }

        // With exactly one condition, the inline item already shows everything, so the button
        // stays hidden.
        if ((communityInfo?.conditionCount ?: 0) > 1) {
            seeAllButton?.visibility = View.VISIBLE
        }

        val protectedAreaIds = OoiDetailedUtils.getProtectedAreaIds(detailed)
        // Example: if the conditions list was added in this call and there are two protected area
        // ids, the divider is shown. If no list was added, the divider stays hidden because there
        // is no section above to separate.
        if (addedComments && protectedAreaIds.isNotEmpty()) {
            protectedAreasPlaceholder?.visibility = View.VISIBLE
        }

        if (protectedAreaIds.isNotEmpty() &&
            isFragmentSafe(this) &&
            childFragmentManager.findFragmentById(protectedAreasContainerId) == null) {

            val protectedAreasFragment = SnippetGalleryFragment.builder()
                .setHeaderTitle(getString(R.string.protectedAreas))
                .setHeaderSubtitle(getString(R.string.tour_inProtectedAreas))
                .setAutoHideIfEmpty(true)
                .setUseLargeHeaderPadding(true)
                .setBundleFactory(
                    SnippetListFragment.builder()
                        .setIds(protectedAreaIds)
                        .showSnippetCopyrights(false)
                        .showSnippetTitles(false)
                        .orientation(RecyclerView.VERTICAL)
                )
                .build()

            // The container id as a string also serves as the tag, which onItemsLoaded uses to
            // recognize results from this gallery.
            childFragmentManager.beginTransaction()
                .replace(protectedAreasContainerId, protectedAreasFragment, protectedAreasContainerId.toString())
                .commit()
        }
    }

    /**
     * Callback from a snippet list. Only results that belong to the protected-areas gallery are
     * handled; all others are ignored.
     */
    override fun onItemsLoaded(fragment: SnippetListFragment?, result: PagedResult<OoiSnippet>?) {
        var tag = fragment?.tag
        val parentFragment = fragment?.parentFragment
        // The list inside the gallery may carry no tag of its own, so the enclosing gallery's tag
        // is checked instead.
        if (tag == null && parentFragment is SnippetGalleryFragment) {
            tag = parentFragment.tag
        }

        if (tag == protectedAreasContainerId.toString()) {
            // Collects the title of every rule of every region snippet, drops null titles and
            // duplicates, and joins them with HTML line breaks. For example, regions with rules
            // [A, B] and [B, C] give A<br>B<br>C. A null result skips the header, while a non-null
            // result without rules still adds one with an empty description.
            result?.allElements
                ?.filterIsInstance<RegionSnippet>()
                ?.flatMap { region ->
                    region.protectedAreaInfo?.rules?.mapNotNull { it.title } ?: listOf()
                }
                ?.distinct()
                ?.joinToString(separator = "<br>")
                ?.let { rules ->
                    LayoutBuilder.addHeaderWithDescriptionFlag(
                        requireContext(),
                        container,
                        R.string.protectedArea_rules,
                        rules,
                        true
                    )
                }
        }
    }

    /**
     * Opens the full detail of the tapped snippet through the host using its id and type. A null
     * snippet is ignored.
     */
    override fun onItemClick(fragment: SnippetListFragment?, snippet: OoiSnippet?) {
        if (snippet != null) {
            hostCallbacks.showFragment(OoiDetailFragment.newInstance(snippet.id, snippet.type), null)
        }
    }

    /**
     * Stores both container ids so onCreate can restore the same ids after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_CONDITIONS_FRAGMENT_CONTAINER_ID, conditionsContainerId)
        outState.putInt(STATE_PROTECTED_AREAS_FRAGMENT_CONTAINER_ID, protectedAreasContainerId)
        super.onSaveInstanceState(outState)
    }

    companion object {

        private const val STATE_CONDITIONS_FRAGMENT_CONTAINER_ID = "conditions_fragment_container_id"
        private const val STATE_PROTECTED_AREAS_FRAGMENT_CONTAINER_ID = "protected_areas_fragment_container_id"

        @JvmStatic
        fun newInstance(): ConditionsAndProtectedAreasFragment {
            val fragment = ConditionsAndProtectedAreasFragment()
            fragment.arguments = Bundle()
            fragment.arguments?.putInt("module_title_id", R.string.currentInfos)
            return fragment
        }

        @JvmStatic
        @JvmName("isApplicable")
        fun isApplicable(detailed: OoiDetailed): Boolean {
            val protectedAreaIds = OoiDetailedUtils.getProtectedAreaIds(detailed)
            val conditionCount = detailed.communityInfo?.conditionCount ?: 0

            return protectedAreaIds.isNotEmpty() || conditionCount > 0
        }
    }
}
