package com.zendelix.showcase.modules

import com.zendelix.showcase.framework.BackStackListener

internal class SearchResultListener(private val fragment: TourPlannerFragment) : BackStackListener(fragment) {
    /**
     * Any back stack change re-applies navigation. Once the stack is empty, the search field is
     * emptied and focused again.
     */
    override fun onTagBackStackChanged(oldTag: String?, newTag: String?, backStackEntryCount: Int, popType: Int) {
        fragment.navigationHost?.updateNavigation()
        if (backStackEntryCount == 0) {
            fragment.searchFragment?.clearSearchText()
            fragment.searchFragment?.requestSearchFocus()
        }
    }
}
