/*
 * Hosts two SnippetListFragment children, top and bottom, under one header. The header's title,
 * subtitle, header button, see-all button, padding and background are read from argument keys. The
 * top list is built from this fragment's own arguments, and the bottom list from a nested bundle
 * that Builder.toBundle stores under ARG_SECOND_SNIPPET_BUILDER. onItemsLoaded tells the lists
 * apart by their fragment tag. When auto-hide is on, it hides a list that comes back empty, and
 * hides the header once both lists are empty. Both buttons report to ButtonListener, while item
 * clicks open the snippet through NavigationHelper.
 */
package com.zendelix.showcase.content.snippet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.map.overlay.PagedResult
import kotlin.jvm.JvmStatic

/**
 * Wraps two snippet lists below a common header.
 */
class SnippetHeaderFragment : BaseFragment(),
    SnippetListFragment.ItemsLoadedListener, SnippetListFragment.ItemClickListener {

    /**
     * Set in onCreateView, either by finding the child already in the child fragment manager or by
     * creating it; updateVisibility reads it as the other list's state.
     */
    private var topFragment: SnippetListFragment? = null
    private var bottomFragment: SnippetListFragment? = null

    /**
     * Read from "auto_hide_if_empty"; while false, updateVisibility returns at once and list
     * results never change visibility.
     */
    private var autoHideIfEmpty: Boolean = false
    private var headerLayout: ViewGroup? = null

    /**
     * The header button and the large see-all button both call this same listener with no way to
     * tell them apart; when it is null, clicks do nothing.
     */
    @BaseFragment.HostScope
    private var listener: ButtonListener? = null

    /**
     * -1 means no see-all button; it is kept as a field because updateVisibility decides the
     * button container's visibility from it again.
     */
    private var largeButtonTextResId: Int = -1
    private var seeAllButtonContainer: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_user_baskets_gallery_snippets, inflater, container)

        headerLayout = layoutHolder.findView(R.id.header_layout)
        seeAllButtonContainer = layoutHolder.findView(R.id.large_see_all_button_container)

        val headerTextTitle: TextView = layoutHolder.findView(R.id.header_text_title)
        val headerTextSubtitle: TextView = layoutHolder.findView(R.id.header_text_subtitle)
        val headerButton: View = layoutHolder.findView(R.id.header_button)
        val largeButton: StandardButton = layoutHolder.findView(R.id.large_see_all_button)

        // Stays null when the fragment has no arguments, and is then passed as is to the bottom
        // list's builder.
        var secondSnippetBundle: Bundle? = null

        // Default when no arguments are given
        var headerText: String? = null
        var subtitleText: String? = null
        var showHeaderButton: Boolean = true

        // With no arguments the large padding is on, but when arguments exist and lack the key it
        // defaults to off.
        var addLargeHeaderPadding: Boolean = true
        var backgroundColorResId: Int = -1

        val arguments = arguments
        if (arguments != null) {
            headerText = arguments.getString("header_title")
            subtitleText = arguments.getString("header_subtitle")
            showHeaderButton = arguments.getBoolean("header_show_button", true)

            autoHideIfEmpty = arguments.getBoolean("auto_hide_if_empty", false)
            addLargeHeaderPadding = arguments.getBoolean("use_large_header_padding", false)
            backgroundColorResId = arguments.getInt("background_color_res_id", -1)

            largeButtonTextResId = arguments.getInt("large_button_text_res_id", -1)

            secondSnippetBundle = arguments.getBundle(ARG_SECOND_SNIPPET_BUILDER)
        }

        // The visibility these calls leave on the two text views is what the header-button layout
        // rule and the header-hiding check below rely on.
        TextViewUtils.setTextOrHide(headerTextTitle, headerText)
        TextViewUtils.setTextOrHide(headerTextSubtitle, subtitleText)

        if (addLargeHeaderPadding) {
            // 16 dp goes above the title and below the subtitle, and the views' other padding is
            // kept.
            val topPadding = DisplayUtils.dpToPixelSize(requireContext(), 16f)
            headerTextTitle.setPadding(
                headerTextTitle.paddingLeft,
                topPadding,
                headerTextTitle.paddingRight,
                headerTextTitle.paddingBottom
            )
            headerTextSubtitle.setPadding(
                headerTextSubtitle.paddingLeft,
                headerTextSubtitle.paddingTop,
                headerTextSubtitle.paddingRight,
                topPadding
            )
        }

        if (!showHeaderButton) {
            headerButton.visibility = View.GONE
        } else {
            headerButton.setOnClickListener { onHeaderButtonClicked(this, it) }
            // With no title, the subtitle is placed below the header button; the cast assumes the
            // subtitle's parent is a RelativeLayout and throws otherwise.
            if (headerTextTitle.visibility == View.GONE) {
                val layoutParams = headerTextSubtitle.layoutParams as RelativeLayout.LayoutParams
                layoutParams.addRule(RelativeLayout.BELOW, R.id.header_button)
                headerTextSubtitle.layoutParams = layoutParams
            }
        }

        if (largeButtonTextResId != -1) {
            seeAllButtonContainer?.visibility = View.VISIBLE
            largeButton.setOnClickListener { onSeeAllButtonClicked(this, it) }
            largeButton.setText(largeButtonTextResId)
        } else {
            seeAllButtonContainer?.visibility = View.GONE
        }

        // The header row is hidden only when all three of its views are gone; the see-all
        // container was already set on its own above.
        if (headerTextTitle.visibility == View.GONE
            && headerTextSubtitle.visibility == View.GONE
            && headerButton.visibility == View.GONE
        ) {
            headerLayout?.visibility = View.GONE
        }

        if (backgroundColorResId != -1) {
            layoutHolder.view.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    backgroundColorResId
                )
            )
        }

        // After recreation the child manager holds the restored child, so it is looked up first to
        // avoid adding a second list; the tag committed with it is what onItemsLoaded matches.
        topFragment = childFragmentManager.findFragmentById(R.id.fragment_container_top) as SnippetListFragment?
        if (topFragment == null && isFragmentSafe(this)) {
            // The top list receives this fragment's entire arguments bundle, header keys included.
            topFragment = SnippetListFragment.newInstance(arguments).createFragment()
            if (topFragment != null) {
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_top, topFragment!!, FRAGMENT_TOP)
                    .commit()
            }
        }

        bottomFragment = childFragmentManager.findFragmentById(R.id.fragment_container_bottom) as SnippetListFragment?
        if (bottomFragment == null && isFragmentSafe(this)) {
            bottomFragment = SnippetListFragment.newInstance(secondSnippetBundle).createFragment()
            if (bottomFragment != null) {
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_bottom, bottomFragment!!, FRAGMENT_BOTTOM)
                    .commit()
            }
        }

        return layoutHolder.view
    }

    private fun onHeaderButtonClicked(fragment: SnippetHeaderFragment, view: View) {
        fragment.listener?.onClick(fragment)
    }

    private fun onSeeAllButtonClicked(fragment: SnippetHeaderFragment, view: View) {
        fragment.listener?.onClick(fragment)
    }

    /**
     * A fragment with any tag other than the two constants is ignored.
     */
    override fun onItemsLoaded(fragment: SnippetListFragment, pagerData: PagedResult<OoiSnippet>) {
        when (fragment.tag) {
            FRAGMENT_TOP -> updateVisibility(fragment, pagerData, bottomFragment)
            FRAGMENT_BOTTOM -> updateVisibility(fragment, pagerData, topFragment)
        }
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationHelper.showSnippetFragment(fragment, snippet)
    }

    private fun updateVisibility(
        fragment: SnippetListFragment,
        pagerData: PagedResult<OoiSnippet>?,
        otherFragment: SnippetListFragment?
    ) {
        if (!autoHideIfEmpty) return

        // Null results and an empty element list both count as empty.
        if (pagerData?.allElements.isNullOrEmpty()) {
            fragment.view?.visibility = View.GONE
            // The header and see-all button go only once the other list is also gone; for example,
            // an empty top list next to a visible bottom list keeps the header shown.
            if (otherFragment?.view?.visibility == View.GONE) {
                headerLayout?.visibility = View.GONE
                seeAllButtonContainer?.visibility = View.GONE
            }
        } else {
            // Any non-empty result shows the header again, even after both lists were hidden, and
            // restores the see-all container only if a button text was given.
            fragment.view?.visibility = View.VISIBLE
            headerLayout?.visibility = View.VISIBLE
            seeAllButtonContainer?.visibility =
                if (largeButtonTextResId == -1) View.GONE else View.VISIBLE
        }
    }

    class Builder : SnippetGalleryFragment.SnippetGalleryBuilderBase<Builder, SnippetHeaderFragment>() {

        /**
         * Starts as a fresh builder, so the bottom list gets a bundle even when setSnippetBuilder
         * is never called.
         */
        private var snippetBuilder: SnippetListFragment.SnippetListBuilder = SnippetListFragment.newBuilder()

        override fun self(): Builder = this

        /**
         * The base class's bundle is built first, and the second list's bundle is then nested into
         * it under its own key.
         */
        override fun toBundle(): Bundle = super.toBundle().apply {
            putBundle(ARG_SECOND_SNIPPET_BUILDER, snippetBuilder.build())
        }

        fun setSnippetBuilder(snippetBuilder: SnippetListFragment.SnippetListBuilder): Builder {
            this.snippetBuilder = snippetBuilder
            return self()
        }

        /**
         * The arguments are fixed at creation time, so builder changes made after create do not
         * reach the fragment.
         */
        fun create(): SnippetHeaderFragment = SnippetHeaderFragment().apply {
            arguments = toBundle()
        }

    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()

        /**
         * The same tags are used when committing the children and when routing onItemsLoaded.
         */
        private const val FRAGMENT_TOP = "fragment_top"
        private const val FRAGMENT_BOTTOM = "fragment_bottom"
        private const val ARG_SECOND_SNIPPET_BUILDER = "ARG_SECOND_SNIPPET_BUILDER"

        interface ButtonListener {
            fun onClick(fragment: SnippetHeaderFragment)
        }
    }
}
