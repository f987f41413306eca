/*
 * Navigation counts as enabled when the resource flag is set or developer settings force it;
 * absent developer settings never force it.
 */
package com.zendelix.showcase.navigation

import android.content.Context
import com.zendelix.erzgebirge.R
import com.zendelix.showcase.OAApplication

object NavigationSupport {
    @JvmStatic
    fun isNavigationEnabled(context: Context): Boolean {
        val developerSettings = OAApplication.getDeveloperSettings(context)
        return context.resources.getBoolean(R.bool.navigation__enabled)
                || developerSettings?.isForceNavigation ?: false
    }
}
