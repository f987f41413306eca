package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.extensions.orNewBuilder

/**
 * Updates the linkedIn entry of the user's web profile
 * with the given value (nullable)
 */
class LinkedInWebProfileUpdate
/**
 * @param linkedIn the new linkedIn value of the web profile
 */
(private val linkedIn: String?) : (User.Builder, User) -> Unit {

    // Keeps the other web profile entries and sets only linkedIn; when the user has no web
    // profile, a fresh builder is used.
    override fun invoke(builder: User.Builder, currentData: User) {
        builder.webProfile(
                orNewBuilder(currentData.getWebProfile()).linkedIn(linkedIn).build())
    }

}
