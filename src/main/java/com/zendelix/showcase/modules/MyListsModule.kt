/*
 * Shows up to two snippet lists stacked in one container, each backed by an OoiDataSource passed
 * in the fragment arguments. ListsModuleBuilder records sources, title and flags and writes them
 * to a Bundle, and onCreateView reads them back and adds the first list as a child fragment.
 * onItemsLoaded adds the optional divider and the second list only after the first list reports a
 * non-empty load. Child lists are found again by tag, so after recreation the module reuses the
 * lists the child fragment manager restored instead of adding them again. The toolbar gains a
 * create menu for pro users or when the pro upgrade is enabled.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.query.IdListOoiDataSource
import com.zendelix.showcase.content.snippet.query.OoiDataSource
import com.zendelix.showcase.content.snippet.query.RepositorySnippetSource
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.DividerConfig
import com.zendelix.showcase.framework.SnippetFragments
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.map.overlay.PagedResult
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.purchase.PurchaseSettings
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * Item clicks from either list open the snippet, and the first list's load result decides whether
 * the second list is added.
 */
class MyListsModule : ModuleFragment(),
    SnippetListFragment.ItemsLoadedListener,
    SnippetListFragment.ItemClickListener {

    /**
     * Copied from the arguments in onCreateView; after that step firstSource is non-null whenever
     * secondSource is.
     */
    private var firstSource: OoiDataSource? = null
    private var secondSource: OoiDataSource? = null
    /**
     * When true, onItemsLoaded places a divider between the two lists; it is forced off when only
     * one list remains.
     */
    private var showDivider = false
    private var autoHideIfEmpty = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_my_lists_module, inflater, container)
        val toolbar: Toolbar = layoutHolder.findView(R.id.toolbar)

        bindToolbar(toolbar)

        arguments?.let {
            // These keys must match the ones written by ListsModuleBuilder.toBundle.
            firstSource = it.getParcelable(ARG_SECOND_FIRST_SOURCE)
            secondSource = it.getParcelable(ARG_SECOND_DATA_SOURCE)
            showDivider = it.getBoolean(ARG_SHOW_DIVIDER)
            autoHideIfEmpty = it.getBoolean(ARG_AUTO_HIDE_IF_EMPTY)

            // Example: a builder with only setStarredSource(true) ends up with the starred source
            // as firstSource, no second list and no divider.
            if (secondSource != null && firstSource == null) {
                // Only the second source was set, show it as the first list
                firstSource = secondSource
                secondSource = null
                showDivider = false // No divider needed if the second list is not displayed
            }
        }

        // Observed with this fragment as owner; the create menu is inflated inside the callback
        // when the observed value is true or the upgrade setting is enabled.
        MembershipGate.observeHasProUser(this) { gate ->
            if (gate || PurchaseSettings.isProUpgradeEnabled(requireContext())) {
                toolbar.inflateMenu(R.menu.create_basket_menu)
            }
        }

        // The tag lookup keeps a first list that the child fragment manager restored after
        // recreation from being added a second time.
        if (isFragmentSafe(this) && childFragmentManager.findFragmentByTag(TAG_FIRST_FRAGMENT) == null) {
            // An id list source without ids counts as missing
            val firstSourceQuery = (firstSource as? RepositorySnippetSource)?.query
                ?: (firstSource as? IdListOoiDataSource)?.ids?.takeIf { it.isNotEmpty() }

            // Example: an IdListOoiDataSource with an empty id list gives null here, so no list is
            // added and the container stays empty.
            if (firstSourceQuery != null) {
                // Both lists are built with scrolling and the toolbar turned off; the first keeps
                // the default menu, while the second gets an empty menu list.
                val builder = SnippetListFragment.showAdView()
                    .defaultMenu()
                    .scrollable(false)
                    .showToolbar(false)
                    .autoHideIfEmpty(autoHideIfEmpty)

                // Repository sources are queried directly, id list sources by their ids; other sources are ignored.
                when (val source = firstSource) {
                    is RepositorySnippetSource -> builder.query(source.query)
                    is IdListOoiDataSource -> builder.ids(source.ids)
                }

                // onItemsLoaded later uses the same tag to tell this list's loads apart from the
                // second list's.
                childFragmentManager.beginTransaction().add(R.id.fragment_container, builder.createFragment(), TAG_FIRST_FRAGMENT).commit()

            } else {
                // Both branches mark the container's insets as applied before returning the view.
                markInsetsApplied(layoutHolder.findView<View>(R.id.fragment_container))
                return layoutHolder.getView()
            }
        }

        markInsetsApplied(layoutHolder.findView<View>(R.id.fragment_container))

        return layoutHolder.getView()
    }

    override fun onItemClick(snippetListFragment: SnippetListFragment, ooiSnippet: OoiSnippet) {
        NavigationHelper.showSnippetFragment(snippetListFragment, ooiSnippet)
    }

    override fun onItemsLoaded(snippetListFragment: SnippetListFragment, pagerData: PagedResult<OoiSnippet>) {
        // Only loads of the first list count; calls from the second list, or when isFragmentSafe
        // fails, are ignored.
        if (!isFragmentSafe(this) || TAG_FIRST_FRAGMENT != snippetListFragment.tag) {
            return
        }

        if (pagerData.allElements.isEmpty()) {
            // Return and do not show the "starred" list if the "basket" list is empty.
            // We only have two lists here, if the first one is empty it does not make sense
            // to show the second one.
            return
        }

        // If onItemsLoaded runs again for the first list, this check keeps the divider and the
        // second list from being added twice.
        if (childFragmentManager.findFragmentByTag(TAG_SECOND_FRAGMENT) != null) {
            return
        }

        val transaction = childFragmentManager.beginTransaction()
        // The divider uses inset 64, margin 16, end inset 0 and is drawn last; it goes into the
        // same transaction as the second list.
        if (showDivider) {
            // Only show the divider and enough space to the list if both lists are shown
            transaction.add(R.id.fragment_container, SnippetFragments.newDividerFragment(DividerConfig.builder().setInset(64).setDrawLast(true).setMargin(16).setEndInset(0).build(context)))
        }

        // An id list source without ids counts as missing
        val secondSourceQuery = (secondSource as? RepositorySnippetSource)?.query
            ?: (secondSource as? IdListOoiDataSource)?.ids?.takeIf { it.isNotEmpty() }

        // The transaction is committed only in this branch, so without a usable second source the
        // divider is dropped too and nothing appears below the first list.
        if (secondSourceQuery != null) {
            val builder = SnippetListFragment.showAdView()
                .menuIds(intArrayOf())
                .scrollable(false)
                .showToolbar(false)
                .autoHideIfEmpty(autoHideIfEmpty)

            // Repository sources are queried directly, id list sources by their ids; other sources are ignored.
            when (val source = secondSource) {
                is RepositorySnippetSource -> builder.query(source.query)
                is IdListOoiDataSource -> builder.ids(source.ids)
            }

            transaction.add(R.id.fragment_container, builder.createFragment(), TAG_SECOND_FRAGMENT)
            transaction.commit()
        }
    }

    companion object {

        /**
         * Tags that identify the two child lists in onCreateView and onItemsLoaded, including
         * lists restored by the child fragment manager.
         */
        private const val TAG_FIRST_FRAGMENT = "first_fragment"
        private const val TAG_SECOND_FRAGMENT = "second_fragment"

        /**
         * Argument keys shared by ListsModuleBuilder.toBundle and onCreateView.
         */
        private const val ARG_SECOND_FIRST_SOURCE = "ARG_SECOND_FIRST_SOURCE"
        private const val ARG_SECOND_DATA_SOURCE = "ARG_SECOND_DATA_SOURCE"
        private const val ARG_SHOW_DIVIDER = "ARG_SHOW_DIVIDER"

        private const val ARG_AUTO_HIDE_IF_EMPTY = "auto_hide_if_empty"

        /**
         * Title keys are written by toBundle but not read in this class.
         */
        private const val ARG_MODULE_TITLE_ID = "module_title_id"
        private const val ARG_MODULE_TITLE = "module_title"

        @JvmStatic
        fun newBuilder(): ListsModuleBuilder {
            return ListsModuleBuilder()
        }

    }

    /**
     * Collects the module configuration; toBundle turns it into arguments and build attaches them
     * to a new MyListsModule.
     */
    class ListsModuleBuilder internal constructor() {

        private var firstSource: OoiDataSource? = null
        private var secondSource: OoiDataSource? = null
        private var title: String? = null
        private var showDivider = false
        private var autoHideIfEmpty = false
        /**
         * -1 means no title resource; toBundle replaces it with R.string.lists when no title text
         * is set either.
         */
        private var titleId = -1

        fun setTitle(title: String?): ListsModuleBuilder {
            this.title = title
            return this
        }

        fun setTitleId(titleId: Int): ListsModuleBuilder {
            this.titleId = titleId
            return this
        }

        fun setFirstSource(dataSource: OoiDataSource): ListsModuleBuilder {
            firstSource = dataSource
            return this
        }

        fun setSecondSource(dataSource: OoiDataSource): ListsModuleBuilder {
            secondSource = dataSource
            return this
        }

        fun setShowDivider(showDivider: Boolean): ListsModuleBuilder {
            this.showDivider = showDivider
            return this
        }

        fun setAutoHideIfEmpty(autoHideIfEmpty: Boolean): ListsModuleBuilder {
            this.autoHideIfEmpty = autoHideIfEmpty
            return this
        }

        /**
         * true sets the first source to a repository query over baskets that leaves out the
         * recently viewed basket, taken back out of a SnippetListFragment built from that source;
         * false clears it.
         */
        fun setBasketSource(show: Boolean): ListsModuleBuilder {
            firstSource = when {
                show -> SnippetListFragment.newInstance(SnippetListFragment.showAdView()
                    .dataSource(RepositorySnippetSource(BasketsRepositoryQuery.builder().excludeIds(BasketsRepository.BasketId.RECENTLY_VIEWED.getLocalId()).build()))
                    .createFragment()
                    .arguments)
                    .getDataSource()
                else -> null
            }

            return this
        }

        /**
         * Same as setBasketSource, but for the second source, with a query over starred baskets.
         */
        fun setStarredSource(show: Boolean): ListsModuleBuilder {
            secondSource = when {
                show -> SnippetListFragment.newInstance(SnippetListFragment.showAdView()
                    .dataSource(RepositorySnippetSource(StarredBasketsRepositoryQuery.builder().build()))
                    .createFragment()
                    .arguments)
                    .getDataSource()
                else -> null
            }

            return this
        }

        fun toBundle(): Bundle {
            val bundle = Bundle()

            // Example: with neither setTitle nor setTitleId, titleId becomes R.string.lists and
            // the title stays null; setTitle("Trips") alone keeps titleId at -1, so only the text
            // is stored. This assignment changes the builder itself, so later toBundle calls see
            // the default as already set.
            if (title == null && titleId == -1) {
                titleId = R.string.lists
            }

            bundle.apply {
                if (titleId != -1) {
                    putInt(ARG_MODULE_TITLE_ID, titleId)
                }

                // Stored even when null; null sources are stored as null too, and onCreateView
                // then treats them as missing.
                putString(ARG_MODULE_TITLE, title)
                putBoolean(ARG_SHOW_DIVIDER, showDivider)
                putParcelable(ARG_SECOND_FIRST_SOURCE, firstSource)
                putParcelable(ARG_SECOND_DATA_SOURCE, secondSource)
                putBoolean(ARG_AUTO_HIDE_IF_EMPTY, autoHideIfEmpty)
            }

            return bundle
        }

        fun build(): MyListsModule {
            val module = MyListsModule()
            module.arguments = toBundle()
            return module
        }

    }
}
