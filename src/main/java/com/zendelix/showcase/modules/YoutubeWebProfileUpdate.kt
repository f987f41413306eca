package com.zendelix.showcase.modules

import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.extensions.orNewBuilder

/**
 * Updates the youtube entry of the user's web profile
 * with the given value (nullable)
 */
class YoutubeWebProfileUpdate
/**
 * @param youtube the new youtube value of the web profile
 */
(private val youtube: String?) : (User.Builder, User) -> Unit {

    // Writes a web profile that keeps every existing entry and replaces only youtube; a null value
    // is passed on to the builder as is.
    override fun invoke(builder: User.Builder, currentData: User) {
        builder.webProfile(
                orNewBuilder(currentData.getWebProfile()).youtube(youtube).build())
    }

}
