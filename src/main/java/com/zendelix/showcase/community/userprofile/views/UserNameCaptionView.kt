/*
 * Shows a user's display name with a membership badge, both on the profile screen and as a my-page
 * card. The card overload passes its arguments to the profile bind and drops the sync status, so
 * both paths render the same way. The view starts hidden after inflation and is shown once bind
 * receives a non-null user.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageCard
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.community.userprofile.ProfileViewBinder
import com.zendelix.showcase.framework.extensions.UserUtils

/**
 * A view that shows the [com.zendelix.showcase.framework.extensions.UserUtils.getDisplayName] of a
 * [User] object.
 */
class UserNameCaptionView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs),
    ProfileViewBinder, MyPageCard {

    private lateinit var textName: TextView
    private lateinit var layoutFollow: ViewGroup
    private lateinit var textFollowers: TextView
    private lateinit var textFollowing: TextView

    init {
        initViews(context, attrs)
    }

    private fun initViews(context: Context, attrs: AttributeSet?) {
        inflate(context, R.layout.user_profile_user_name_caption_view, this)
        textName = findViewById(R.id.text_name)
        layoutFollow = findViewById(R.id.layout_follow)
        textFollowers = findViewById(R.id.text_followers)
        textFollowing = findViewById(R.id.text_following)
        if (!isInEditMode) {
            visibility = GONE
        }
    }

    override fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatterFactory: FormatterFactory,
        user: User?
    ) {
        if (user == null) {
            visibility = GONE
            return
        }
        visibility = VISIBLE
        textName.visibility = VISIBLE
        // A null display name becomes an empty string, so a name from an earlier bind is replaced.
        textName.text = UserUtils.getDisplayName(user) ?: ""
        val membership = user.membership
        // The elevated level is checked first, so a member who passes both checks gets ic_proplus,
        // not ic_pro; the badge goes in the end slot of the text.
        if (membership != null && UserUtils.hasElevatedLevel(membership)) {
            textName.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_proplus,
                0
            )
        } else if (user.membership?.isProUser == true) {
            textName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_pro, 0)
        } else {
            // Clearing all four drawables stops a reused view from keeping an earlier user's
            // badge.
            textName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        }
        // This bind always hides the follower row.
        layoutFollow.visibility = GONE
    }

    override fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatterFactory: FormatterFactory,
        user: User?,
        syncStatus: SyncStatus
    ) {
        bind(oax, glideRequests, formatterFactory, user)
    }

    /**
     * The view has no tappable parts, so the listener is dropped.
     */
    override fun setListener(listener: MyPageListener?) {
        // No actions handled by listener
    }
}
