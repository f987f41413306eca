package com.zendelix.showcase.modules

import com.zendelix.showcase.framework.BackStackListener

internal class SearchInputListener(private val fragment: TrackRecorderModuleFragment) : BackStackListener(fragment) {
    /**
     * Any back stack change re-applies navigation. When the stack is empty again, the search is
     * cleared and regains focus.
     */
    override fun onTagBackStackChanged(oldTag: String?, newTag: String?, backStackEntryCount: Int, popType: Int) {
        fragment.navigationHost?.updateNavigation()
        if (backStackEntryCount == 0) {
            fragment.searchFragment?.clearSearchText()
            fragment.searchFragment?.requestSearchFocus()
        }
    }
}
