/*
 * Shows either a map or a recently viewed snippet list in one shared container, switching between
 * them through tabs. onCreateView either reuses the child fragments already restored under their
 * tags or adds new ones hidden. It then builds two tabs whose tags match those fragment tags.
 * Selecting a tab calls showFragment, which shows the matching child and hides the other. The
 * selected tab index is saved and restored across recreation. The tab strip itself is gone from
 * layout, so the tab selected during creation decides which child is visible.
 */
package com.zendelix.showcase.modules

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.tabs.TabLayout
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.map.MyMapFragment

/**
 * Shows a map fragment and a list fragment alternatively.
 */
class AdditionalMapDataModule : ModuleFragment() {

    companion object {

        @JvmStatic
        fun newInstance() = AdditionalMapDataModule().apply {
            val arguments = Bundle()
            arguments.putInt("module_title_id", R.string.map_mapContentPanel)
            this.arguments = arguments
        }
    }

    private var mapFragment: MyMapFragment? = null

    private var snippetFragment: SnippetListFragment? = null

    private var tabLayout: TabLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_additional_map_data_module, inflater, container)
        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)
        bindToolbar(toolbar)

        // Looking the child up by tag means a child restored after recreation is reused instead of
        // a duplicate being added to the container.
        mapFragment = childFragmentManager.findFragmentByTag("my_map_fragment") as? MyMapFragment
        // If no child exists and isFragmentSafe is false, the field stays null and showFragment
        // later returns without showing anything.
        if (mapFragment == null && isFragmentSafe()) {
            mapFragment = MyMapFragment.create()
            mapFragment?.let {
                // The child is added hidden because both children share fragment_container, and
                // only showFragment makes one visible.
                childFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, it as Fragment, "my_map_fragment")
                    .hide(it)
                    .commitAllowingStateLoss()
            }
        }

        snippetFragment = childFragmentManager.findFragmentByTag("additional_content_fragment") as? SnippetListFragment
        if (snippetFragment == null && isFragmentSafe()) {
            // The list is bound to the local id of the recently viewed basket.
            snippetFragment = SnippetListFragment.builder()
                .basketId(BasketsRepository.BasketId.RECENTLY_VIEWED.getLocalId())
                .createFragment()
            snippetFragment?.let {
                childFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, it as Fragment, "additional_content_fragment")
                    .hide(it).commitAllowingStateLoss()
            }
        }

        tabLayout = layoutHolder.findView<TabLayout>(R.id.tab_layout)
        // The tag must equal the map fragment's tag string, because showFragment compares it to
        // pick the map.
        tabLayout?.newTab()?.setCustomView(createTabView())?.setTag("my_map_fragment")?.let { tabLayout?.addTab(it) }
        // Any tag other than the map tag makes showFragment show the snippet list.
        tabLayout?.newTab()?.setText("Additional Content (TODO)")?.setTag("additional_content_fragment")?.let { tabLayout?.addTab(it) }
        // The listener is registered after both tabs exist, so the first tab's automatic selection
        // on addTab does not reach it.
        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showFragment(tab.tag)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // NOOP
            }

            // This is needed on first creation: tab 0 is already selected, so select() on it only
            // dispatches a reselect, and without this call both children would stay hidden.
            override fun onTabReselected(tab: TabLayout.Tab) {
                showFragment(tab.tag)
            }
        })

        // For example, a saved value of 1 selects the snippet tab, which shows the list and hides
        // the map. No saved state gives 0, which shows the map.
        val currentTabIndex = savedInstanceState?.getInt("current_tab_index") ?: 0
        tabLayout?.getTabAt(currentTabIndex)?.select()

        tabLayout?.visibility = View.GONE

        toolbar.title = getString(R.string.basket_myMapTitle)
        toolbar.addView(ImageView(toolbar.context).apply {
            setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pro_app_bar_24dp))
        })

        markInsetsApplied(layoutHolder.findView<View>(R.id.fragment_container))

        return layoutHolder.view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // TabLayout reports -1 when no tab is selected. On restore, getTabAt(-1) is null, so no
        // tab is selected.
        val currentTabIndex = tabLayout?.selectedTabPosition ?: 0
        outState.putInt("current_tab_index", currentTabIndex)

        super.onSaveInstanceState(outState)
    }

    /**
     * This does nothing unless both children are present. It uses commit rather than
     * commitAllowingStateLoss, so it relies on the isFragmentSafe check before it.
     */
    private fun showFragment(tag: Any?) {
        if (!isFragmentSafe()) {
            return
        }

        val mapFragment = this.mapFragment ?: return
        val snippetFragment = this.snippetFragment ?: return
        if (tag == "my_map_fragment") {
            childFragmentManager.beginTransaction()
                .show(mapFragment as Fragment)
                .hide(snippetFragment as Fragment).commit()
        } else {
            childFragmentManager.beginTransaction()
                .show(snippetFragment as Fragment)
                .hide(mapFragment as Fragment).commit()
        }
    }

    /**
     * This builds the map tab's label: one centred line, truncated at the end, with the pro icon
     * on the end side. The text appearance overload depends on the API level, 23 and up or below.
     */
    private fun createTabView() = TextView(this.context).apply {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setTextAppearance(com.zendelix.skyline.R.style.TextAppearance_Design_Tab)
        } else {
            @Suppress("DEPRECATION")
            setTextAppearance(this.context, com.zendelix.skyline.R.style.TextAppearance_Design_Tab)
        }
        text = getString(R.string.basket_myMapTitle)
        gravity = Gravity.CENTER
        ellipsize = TextUtils.TruncateAt.END
        maxLines = 1
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_pro, 0)
    }
}
