/*
 * Shows a module where the user picks UserSnippets from a flat, optionally searchable tree list,
 * and reports each selection change to a listener. Options flow from TreePickerArgsBuilder into
 * the argument bundle, are read back in onCreate, and shape the layout and the child
 * TreePickerFragment in onCreateView. onActivityCreated starts observing the view model's
 * snippets. Each result either fills the tree, with preselected ids marked, or switches the
 * loading view to an error state with a reload action. Search input filters the tree, and selected
 * tree item ids are mapped back to the loaded snippets.
 */
package com.zendelix.showcase.content.treepicker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.showcase.viewmodel.ResponsiblesViewModel as ResponsiblesPickerViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TreePickerFragment
import com.zendelix.showcase.framework.TreePickerFragment.OnChildSelectionListener
import com.zendelix.showcase.framework.TreePickerFragment.TreeItem
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.SearchToolbar

/**
 * Module that lets the user pick [UserSnippet]s from a searchable tree list.
 */
class ResponsiblesPickerModuleFragment : ModuleFragment(), OnChildSelectionListener,
    SearchToolbar.SearchListener {

    /**
     * Receives the loaded snippets whose ids are selected in the picker, after every selection
     * change.
     */
    interface SelectionListener {
        fun onSnippetsSelected(snippets: List<UserSnippet>)
    }

    private lateinit var viewModel: ResponsiblesPickerViewModel
    /**
     * Ids to mark as selected when tree items are built; empty when the argument was not given.
     */
    private lateinit var preselectedItems: Set<String>
    private var searchToolbar: SearchToolbar? = null
    private var loadingStateView: LoadingStateView? = null
    private var treePicker: TreePickerFragment? = null
    /**
     * The last list delivered by the view model. It is null before loading and after a failed
     * load, and in that case selection changes report an empty list.
     */
    private var snippets: List<UserSnippet>? = null
    private var singleSelect = false
    private var autoCloseOnSingleSelect = false
    private var showAssumeButton = false
    private var hideSingleSelectionRadioButton = false
    /**
     * While this is null, selection changes are computed but reported to no one.
     */
    @BaseFragment.HostScope private var listener: SelectionListener? = null
    private var searchEnabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ResponsiblesPickerViewModel::class.java)
        // These fallbacks match the builder's defaults: search is on and every other flag is off
        // when the arguments or a key are missing.
        searchEnabled = arguments?.getBoolean(ARG_SEARCH_ENABLED, true) ?: true
        singleSelect = arguments?.getBoolean(ARG_SINGLE_SELECT, false) ?: false
        autoCloseOnSingleSelect = arguments?.getBoolean(ARG_AUTO_CLOSE_ON_SINGLE_SELECT, false) ?: false
        showAssumeButton = arguments?.getBoolean(ARG_SHOW_ASSUME_BUTTON, false) ?: false
        hideSingleSelectionRadioButton = arguments?.getBoolean(ARG_HIDE_SINGLE_SELECTION_RADIO_BUTTON, false) ?: false
        preselectedItems =
            arguments?.getStringArray(ARG_PRESELECTED_ITEMS)?.toSet() ?: emptySet()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // With search enabled, the search layout is inflated and its toolbar is wired to this
        // fragment as listener. Otherwise the plain module layout is used and searchToolbar stays
        // null.
        val layoutHolder = if (searchEnabled) {
            LayoutHolder.inflate(
                R.layout.fragment_container_search_module,
                inflater,
                container
            ).also {
                searchToolbar = it.findView(R.id.search_view)
                searchToolbar?.setListener(this)
                searchToolbar?.setArrowOnly(true)
                searchToolbar?.setHint(resources.getString(R.string.search))
            }
        } else {
            LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)
        }

        val rootView = layoutHolder.findView<CoordinatorLayout>(R.id.container_module)
        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)
        bindToolbar(toolbar)

        loadingStateView = layoutHolder.findView(R.id.loading_state)
        val fm = childFragmentManager
        // A picker that the child fragment manager restored after recreation is found by tag and
        // reused, so a second one is not added. A new one is created only when none exists and
        // isFragmentSafe allows the transaction.
        treePicker = fm.findFragmentByTag(TREE_PICKER_FRAGMENT_TAG) as TreePickerFragment?
        if (treePicker == null && isFragmentSafe(this)) {
            // The first three flags come from the arguments; the last two are always passed as
            // false and true.
            treePicker = TreePickerFragment.newInstance(
                singleSelect,
                showAssumeButton,
                hideSingleSelectionRadioButton,
                false,
                true
            )
            fm.beginTransaction().replace(
                R.id.fragment_container,
                treePicker!!,
                TREE_PICKER_FRAGMENT_TAG
            ).commit()
        }
        // The assume button is inflated into the coordinator root and only closes the module.
        // Selections were already reported on each change, so closing loses nothing.
        if (showAssumeButton) {
            inflater.inflate(R.layout.view_standard_action_button, rootView)
            rootView.findViewById<View>(R.id.standard_action_button)
                .setOnClickListener(::onAssumeButtonClicked)
        }
        return layoutHolder.view.also(::markInsetsApplied)
    }

    private fun onAssumeButtonClicked(ignored: View) {
        close()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // BUSY is set before observing, so the first delivered result replaces it with IDLE or
        // ERRONEOUS.
        loadingStateView?.state = LoadingStateView.LoadingState.BUSY
        viewModel.getSnippets().observe(lifecycleOwner, ::onSnippetsLoaded)
    }

    /**
     * A null list counts as a load failure: the tree is left unchanged, and the loading view shows
     * an error message with a reload action.
     */
    private fun onSnippetsLoaded(responsibles: List<UserSnippet>?) {
        this.snippets = responsibles
        if (responsibles != null) {
            loadingStateView?.state =
                LoadingStateView.LoadingState.IDLE
            treePicker?.setItems(toTreeItems(responsibles, preselectedItems))
        } else {
            loadingStateView?.state =
                LoadingStateView.LoadingState.ERRONEOUS
            loadingStateView?.setMessage(requireContext().getString(R.string.action_try_reload))
            loadingStateView?.setOnReloadClickListener(::onReloadClicked)
        }
    }

    /**
     * The old items are cleared before BUSY is shown. The new result then arrives through the
     * observer registered in onActivityCreated, not through this method.
     */
    private fun onReloadClicked(view: View) {
        treePicker?.clearItems()
        loadingStateView?.state = LoadingStateView.LoadingState.BUSY
        viewModel.refresh()
    }

    override fun onSearchOpened() {
    }

    override fun onCollapsedChanged(collapsed: Boolean) {
    }

    /**
     * Live query changes and submitted queries go to the same filter, so submitting just applies
     * the final query again.
     */
    override fun onQueryChanged(query: String?) {
        treePicker?.filter(query)
    }

    override fun onMenuItemSelected(item: MenuItem?): Boolean {
        return false
    }

    override fun onSearchClosed() {
    }

    override fun onQuerySubmitted(buddy: String?) {
        treePicker?.filter(buddy)
    }

    override fun onVoiceInput() {
    }

    override fun onNavigationRequested() {
        close()
    }

    override fun onChildSelectionChanged(
        item: TreeItem,
        selected: Boolean,
        allSelectedItems: List<TreeItem>
    ) {
        // With single select and auto close both set, close() runs before the listener is
        // notified, and the listener is still called afterwards.
        if (singleSelect && autoCloseOnSingleSelect) {
            close()
        }
        // The ids come from the picker's current selection, not from allSelectedItems. For
        // example, with snippets a, b, c loaded and a and c selected, the listener gets [a, c] in
        // snippet order.
        val ids = treePicker?.selectedItems?.mapNotNull(TreeItem::getId)?.toSet() ?: emptySet()
        listener?.onSnippetsSelected(snippets?.filter { ids.contains(it.id) } ?: emptyList())
    }

    /**
     * Collects the options into the bundle keys that onCreate reads; build() attaches the bundle
     * to a new fragment.
     */
    class TreePickerArgsBuilder {
        private var title = ""
        private var searchEnabled = true
        private var preselectedItems: Set<String>? = null
        private var singleSelect = false
        private var autoCloseOnSingleSelect = false
        private var showAssumeButton = false
        private var hideSingleSelectionRadioButton = false

        fun setTitle(title: String): TreePickerArgsBuilder {
            this.title = title
            return this
        }

        fun setPreselectedItems(ids: Set<String>?): TreePickerArgsBuilder {
            this.preselectedItems = ids
            return this
        }

        /**
         * Turns single select on or off and resets auto close and radio-button hiding to false,
         * overriding any earlier setSelectionFlags call.
         */
        fun setSingleSelect(singleSelect: Boolean): TreePickerArgsBuilder {
            setSelectionFlags(
                singleSelect,
                false,
                false
            )
            return this
        }

        fun setSelectionFlags(
            singleSelect: Boolean,
            autoCloseOnSingleSelect: Boolean,
            hideSingleSelectionRadioButton: Boolean
        ): TreePickerArgsBuilder {
            this.singleSelect = singleSelect
            this.autoCloseOnSingleSelect = autoCloseOnSingleSelect
            this.hideSingleSelectionRadioButton = hideSingleSelectionRadioButton
            return this
        }

        fun setShowAssumeButton(showAssumeButton: Boolean): TreePickerArgsBuilder {
            this.showAssumeButton = showAssumeButton
            return this
        }

        fun toBundle(): Bundle = Bundle().apply {
            putString(ARG_MODULE_TITLE, title)
            putBoolean(ARG_SEARCH_ENABLED, searchEnabled)
            // Without preselected ids the key is left out, and onCreate falls back to an empty
            // set.
            preselectedItems?.let { putStringArray(ARG_PRESELECTED_ITEMS, it.toTypedArray()) }
            putBoolean(ARG_SINGLE_SELECT, singleSelect)
            putBoolean(ARG_AUTO_CLOSE_ON_SINGLE_SELECT, autoCloseOnSingleSelect)
            putBoolean(ARG_SHOW_ASSUME_BUTTON, showAssumeButton)
            putBoolean(ARG_HIDE_SINGLE_SELECTION_RADIO_BUTTON, hideSingleSelectionRadioButton)
        }

        fun build(): ResponsiblesPickerModuleFragment =
            ResponsiblesPickerModuleFragment().also { it.arguments = toBundle() }
    }

    companion object TreePickerFactory {
        const val ARG_MODULE_TITLE = "module_title"
        const val ARG_SEARCH_ENABLED = "search_enabled"
        const val ARG_PRESELECTED_ITEMS = "preselected_items"
        const val ARG_SINGLE_SELECT = "single_select"
        const val ARG_AUTO_CLOSE_ON_SINGLE_SELECT = "auto_close_on_single_select"
        const val ARG_SHOW_ASSUME_BUTTON = "show_assume_button"
        const val ARG_HIDE_SINGLE_SELECTION_RADIO_BUTTON = "hide_single_selection_radio_button"

        const val TREE_PICKER_FRAGMENT_TAG = "tree_picker_fragment"

        fun newBuilder() = TreePickerArgsBuilder()

        /**
         * Each snippet becomes one childless item built from its title and id, with null and -1 as
         * the other arguments. An item is selected when its id is in preselectedItems; for
         * example, preselected {b} marks only the snippet with id b.
         */
        private fun toTreeItems(
            responsibles: List<UserSnippet>,
            preselectedItems: Set<String>
        ): List<TreeItem> {
            val ret = ArrayList<TreeItem>(responsibles.size)
            responsibles.forEach {
                ret.add(
                    TreeItem(it.title, it.id, null, -1, emptyList())
                        .apply {
                            isSelected = preselectedItems.contains(it.id)
                        }
                )
            }
            return ret
        }
    }

}
