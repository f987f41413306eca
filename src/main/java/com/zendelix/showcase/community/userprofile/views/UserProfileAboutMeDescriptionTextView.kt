/*
 * Shows a user's about-me text and hides itself when the user or the text is null.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.userprofile.ProfileViewBinder
import com.zendelix.showcase.content.DescriptionTextView

/**
 * A description for the about me of a [User].
 */
class UserProfileAboutMeDescriptionTextView(context: Context?, attrs: AttributeSet?) :
    DescriptionTextView(context, attrs), ProfileViewBinder {

    override fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatterFactory: FormatterFactory,
        user: User?
    ) {
        val aboutMe: CharSequence? = user?.texts?.aboutMe
        // Only null hides the view; an empty about-me text still makes it visible, with nothing to
        // show.
        if (aboutMe != null) {
            visibility = VISIBLE
            text = aboutMe
        } else {
            visibility = GONE
        }
    }
}
