package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.extensions.orNewBuilder

/**
 * Updates the xing entry of the user's web profile
 * with the given value (nullable)
 */
class XingWebProfileUpdate
/**
 * @param xing the new xing value of the web profile
 */
(private val xing: String?) : (User.Builder, User) -> Unit {

    // Rebuilds the web profile from the current one, or from a new builder when none exists, so
    // only xing changes.
    override fun invoke(builder: User.Builder, currentData: User) {
        builder.webProfile(
                orNewBuilder(currentData.getWebProfile()).xing(xing).build())
    }

}
