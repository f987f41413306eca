/*
 * Sets the homepage on the user's contact to the given URL, building the contact from the current
 * user's contact through orNewBuilder.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.extensions.orNewBuilder

internal class HomepageUpdater(private val url: String) :
    ((User.Builder, User) -> Unit) {
    override fun invoke(builder: User.Builder, currentData: User) {
        builder.contact(currentData.contact.orNewBuilder().homepage(url).build())
    }
}
