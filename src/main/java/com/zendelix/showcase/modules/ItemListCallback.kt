package com.zendelix.showcase.modules

import com.zendelix.showcase.modules.AppBarNavigationFragment.NavigationItem
import com.zendelix.showcase.modules.AppBarNavigationFragment.NavigationSelector

// NavigationSelector is an inner class, so it is created with the fragment as its receiver
internal fun AppBarNavigationFragment.createItemListCallback(items: ArrayList<NavigationItem>): NavigationSelector =
    object : NavigationSelector(items) {
        // Every callback is empty, so this selector holds the items but never shows, hides,
        // enables or resets anything.
        override fun showItem(item: NavigationItem) {
        }

        override fun hideView() {
        }

        override fun setControlsEnabled(enabled: Boolean) {
        }

        override fun resetView() {
        }
    }
