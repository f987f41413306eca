/*
 * Sets the Facebook entry of the user's web profile to the given URL, starting from the current
 * user's web profile through orNewBuilder.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.extensions.orNewBuilder

internal class FacebookProfileUpdater(private val url: String) :
    ((User.Builder, User) -> Unit) {
    override fun invoke(builder: User.Builder, currentData: User) {
        builder.webProfile(currentData.webProfile.orNewBuilder().facebook(url).build())
    }
}
