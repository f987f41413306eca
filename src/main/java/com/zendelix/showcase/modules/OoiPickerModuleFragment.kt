/*
 * Shows a category picker as a child fragment and opens search results for the first type the user
 * selects. onCreateView adds a CategoryPickerFragment under a fixed tag unless one with that tag
 * already exists. Selections come back through onSelectionChanged, which maps the first OoiType to
 * a SearchType and asks NavigationHelper to show the results. When onAttached is called, this
 * module closes itself.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.showcase.content.category.CategoryPickerFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.navigation.NavigationHelper

/**
 * Lets the user pick an OOI type and opens the search results for it.
 */
class OoiPickerModuleFragment : ModuleFragment(), CategoryPickerFragment.OnSelectionChangedListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val holder = LayoutHolder.inflate(
            R.layout.fragment_container_module_without_toolbar,
            inflater,
            container
        )

        val fragmentTag = "ooi_picker_module_fragment"
        // The tag lookup keeps a picker that is already attached from being added twice. commitNow
        // runs the transaction synchronously, so the picker is in place before the view is
        // returned.
        if (childFragmentManager.findFragmentByTag(fragmentTag) == null && isFragmentSafe()) {
            val categoryPickerFragment = CategoryPickerFragment.newInstance(
                emptySet(), false, true, emptySet()
            )
            childFragmentManager.beginTransaction()
                .add(
                    R.id.fragment_container,
                    categoryPickerFragment,
                    fragmentTag
                ).commitNow()
        }

        return holder.view.also(::markInsetsApplied)
    }

    override fun onSelectionChanged(picker: CategoryPickerFragment?, types: List<OoiType>?) {
        // Only the first type counts. A null or empty list, or a type that SearchType.from maps to
        // null, leads to no navigation.
        types?.firstOrNull()?.also { type ->
            SearchType.from(type)?.also { searchType ->
                NavigationHelper.showSearchResults(this, searchType)
            }
        }
    }

    override fun onAttached(fragment: BaseFragment) {
        // The module closes on every attach call, whichever fragment is passed in.
        close()
    }

    companion object {

        @JvmStatic
        @JvmOverloads
        fun newInstance(moduleTitle: String? = null): OoiPickerModuleFragment {
            return OoiPickerModuleFragment().apply {
                arguments = Bundle().apply {
                    // Without a title the bundle stays empty, rather than holding a null
                    // module_title entry.
                    moduleTitle?.also { putString("module_title", moduleTitle) }
                }
            }
        }
    }
}
