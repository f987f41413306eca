package com.zendelix.showcase.modules

import com.zendelix.showcase.framework.BackStackListener

internal class SearchInputListener(private val fragment: TrackRecorderModuleFragment) : BackStackListener(fragment) {
    /**
     * Any back stack change resets navigation. When the stack is empty again, the search is
     * cleared and regains focus.
     */
    override fun onTagBackStackChanged(oldTag: String?, newTag: String?, backStackEntryCount: Int, popType: Int) {
        fragment.navigationHost?.resetNavigation()
        if (backStackEntryCount == 0) {
            fragment.searchFragment?.clearSearchText()
            fragment.searchFragment?.requestSearchFocus()
        }
    }
}
