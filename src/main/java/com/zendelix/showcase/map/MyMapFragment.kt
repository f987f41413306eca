/*
 * Shows the My Map entries in a child snippet list, with a switch that turns My Map content on or
 * off and a count of entries. The switch starts from the shared MapContentLiveData flag. When the
 * switch is toggled, MembershipGate decides the outcome: either the flag is written, or, if access
 * is denied and pro upgrades are enabled, a knowledge page is shown and the switch is reset. As
 * the list's listener, onItemsLoaded fills in the count once a result with elements arrives, and
 * onItemClick opens the tapped snippet.
 */
package com.zendelix.showcase.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.livedata.MapContentLiveData
import com.zendelix.showcase.map.overlay.PagedResult
import com.zendelix.showcase.framework.DebugLog
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.purchase.PurchaseSettings
import com.zendelix.units.PlaceholderBuilder

class MyMapFragment : ModuleFragment(), CompoundButton.OnCheckedChangeListener,
    SnippetListFragment.ItemsLoadedListener, SnippetListFragment.ItemClickListener {

    private var activeSwitch: Switch? = null

    private var countView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_my_map, inflater, container)
        // An existing child, such as one restored with saved state, is reused instead of adding a
        // second list.
        var childFragment = childFragmentManager.findFragmentById(R.id.fragment_container)
        activeSwitch = layoutHolder.findView(R.id.switch_active)
        // Without an attached activity the switch starts unchecked.
        activeSwitch?.isChecked = activity?.application?.let {
            MapContentLiveData.getInstance(it).isMyMapEnabled
        } ?: false
        // The listener is attached after the initial isChecked, so setting the starting state does
        // not call onCheckedChanged.
        activeSwitch?.setOnCheckedChangeListener(this)
        countView = layoutHolder.findView(R.id.text_count)

        if (childFragment == null && isFragmentSafe()) {
            childFragment = SnippetListFragment.newBuilder()
                .setQuery(MyMapRepositoryQuery.builder().build())
                .setEmptyView(
                    EmptyViewConfiguration.builder()
                        .setTitle(getString(R.string.empty_list))
                        .build()
                )
                .setMenuResIds(intArrayOf(R.menu.delete_menu))
                .createFragment()

            childFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, childFragment)
                .commit()
        }

        markInsetsApplied(layoutHolder.findView(R.id.fragment_container))

        return layoutHolder.view
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // The gate's answer decides between storing the new switch state and rejecting the toggle.
        MembershipGate.observeMyMapOrPro(this@MyMapFragment) { isAllowed ->
            if (isAllowed) {
                activity?.application?.let {
                    MapContentLiveData.getInstance(it).setMyMapEnabled(isChecked)
                }
            } else {
                if (PurchaseSettings.helper.isProUpgradeEnabled(requireContext())) {
                    NavigationHelper.showKnowledgePage(
                        this@MyMapFragment,
                        KnowledgePageFragment.Config(NavigationHelper.HelpPage.MY_MAP)
                    )

                    // Revert 'checked' state
                    activeSwitch?.setOnCheckedChangeListener(null)
                    // The listener is detached around the reset so that setting isChecked to false
                    // does not re-enter onCheckedChanged and run the gate again.
                    activeSwitch?.isChecked = false
                    activeSwitch?.setOnCheckedChangeListener(this@MyMapFragment)
                } else {
                    // In this branch the switch stays as the user left it, and only an error is
                    // logged.
                    DebugLog.logError(javaClass.name, "Users should not have the UI option to download items, please check this!")
                }
            }
        }
    }

    override fun onItemClick(snippetListFragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationHelper.showSnippetFragment(snippetListFragment, snippet)
    }

    override fun onItemsLoaded(snippetListFragment: SnippetListFragment, pagedResult: PagedResult<OoiSnippet>?) {
        // A null result, or one whose allElements is null, hides the count.
        if (pagedResult?.allElements != null) {
            // Only set the text once
            if (countView?.text.isNullOrBlank()) {
                // The number shown is the repository's myMap count, not the size of pagedResult.
                countView?.text = PlaceholderBuilder.ofQuantity(
                    requireContext(),
                    R.plurals.entry_quantity,
                    RepositoryManager.instance(requireContext()).myMap.count
                ).text
            }
            // Visibility is updated on every load, even when the existing text is kept.
            countView?.visibility = View.VISIBLE
        } else {
            countView?.visibility = View.GONE
        }
    }

    companion object {

        @JvmStatic
        fun create(): MyMapFragment {
            return MyMapFragment()
        }

    }

}
