package com.zendelix.showcase.community.userprofile

import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * A view that is displaying values of [User] objects.
 *
 * @param oax                   An [OAX] object
 * @param glideRequests         A [GlideRequests] for image loading
 * @param formatterFactory      A [FormatterFactory] to generate formatting for the content
 * @param user                  A [User] object
 */
interface ProfileViewBinder {
    /**
     * A null user means there is nothing to show; the views shown here respond by hiding
     * themselves.
     */
    fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatterFactory: FormatterFactory,
        user: User?
    )
}
