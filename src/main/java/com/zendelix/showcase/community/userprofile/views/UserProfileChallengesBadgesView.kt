/*
 * Renders a wrapping, centered row of round badge images for the user's most recently achieved
 * challenges, or hides itself when the challenges flag is off or the user has none. Both bind
 * overloads, one from the profile screen and one from the my-page card, lead into loadBadges.
 * loadBadges sorts achievements by achievedAt, keeps the newest five and loads each one's first
 * image through Glide into a new 36dp ImageView. A click reports OPEN_COMPLETED_CHALLENGES to each
 * listener that is set at click time, so listeners may be attached before or after binding.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.bumptech.glide.Priority
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.Achievement
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageCard
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.community.userprofile.ActionableProfileView
import com.zendelix.showcase.community.userprofile.ProfileAction
import com.zendelix.showcase.community.userprofile.ProfileActionListener
import com.zendelix.showcase.community.userprofile.ProfileViewBinder

/**
 * Shows the badges of the user's five most recently achieved challenges as round images.
 */
class UserProfileChallengesBadgesView(context: Context, attrs: AttributeSet) : FlexboxLayout(context, attrs), MyPageCard, ActionableProfileView, ProfileViewBinder {

    /**
     * Set through the MyPageCard setter and read only inside the click handler, so it may be null
     * or replaced at any time.
     */
    private var listener: MyPageListener? = null

    /**
     * Set through the ActionableProfileView setter and notified after listener on each click.
     */
    private var userProfileListener: ProfileActionListener? = null

    private class AchievedAtComparator : Comparator<Achievement> {
        override fun compare(achievement1: Achievement, achievement2: Achievement): Int {
            // Sorts oldest first; compareValues treats a null as smaller than any value, so an
            // entry without a date sorts as the oldest.
            return compareValues(achievement1.achievedAt, achievement2.achievedAt)
        }
    }

    init {
        // Badges that do not fit the width wrap into further rows, and each row is centered
        // horizontally.
        flexWrap = FlexWrap.WRAP
        flexDirection = FlexDirection.ROW
        justifyContent = JustifyContent.CENTER
        alignItems = AlignItems.BASELINE
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?) {
        // oa and formatter are not needed, because the badges depend only on the user's
        // achievements.
        loadBadges(glideRequests, user)
    }

    override fun setActionListener(listener: ProfileActionListener?) {
        userProfileListener = listener
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?, status: SyncStatus) {
        // The sync status is ignored, so this overload renders exactly like the profile overload.
        loadBadges(glideRequests, user)
    }

    override fun setListener(listener: MyPageListener?) {
        this.listener = listener
    }

    private fun loadBadges(glideRequests: GlideRequests, user: User?) {
        // The resource flag is read on every bind, so with the flag off the view is hidden even
        // for users who have achievements.
        val enabled = resources.getBoolean(R.bool.challenges__enabled)

        val achievements = user?.achievements
        if (!achievements.isNullOrEmpty() && enabled) {
            // Clears badges from an earlier bind, because both bind overloads can run
            // on the same view.
            removeAllViews()
            visibility = VISIBLE
            // With seven achievements, the ascending sort followed by the reversal puts the newest
            // first, and take(5) drops the two oldest; with fewer than five, all of them are
            // shown.
            achievements
                    .sortedWith(AchievedAtComparator())
                    .reversed()
                    .take(5)
                    .forEach { achievement ->
                        val image = achievement.achievement.images?.firstOrNull()
                        val imageId = image?.id

                        // An achievement without an image or image id is skipped, so fewer than
                        // five badges can appear, even none, while the view stays VISIBLE.
                        if (image != null && imageId != null) {
                            val imageView = ImageView(context)
                            val size = DisplayUtils.dpToPixelSize(imageView.context, 36f)
                            imageView.layoutParams = LayoutParams(size, size).apply {
                                // The 12dp right margin also applies to the last badge in each
                                // row, which shifts the centered row slightly to the left.
                                rightMargin = DisplayUtils.dpToPixelSize(imageView.context, 12f)
                            }
                            addView(imageView)

                            // The default badge is used both while loading and on failure, and
                            // circleCrop makes every badge round.
                            glideRequests.load(OAImage.builder(imageId).build())
                                    .priority(Priority.LOW)
                                    .placeholder(R.drawable.ic_badge_default)
                                    .error(R.drawable.ic_badge_default)
                                    .circleCrop()
                                    .into(imageView)
                        }
                    }
        } else {
            // A null user, an empty list or a disabled flag all end here.
            visibility = GONE
        }

        // This is reattached on every bind, even when the view is hidden, and the previous click
        // listener is replaced.
        setOnClickListener { onBadgesClicked(this) }
    }

    private companion object {

        /**
         * The view is passed in explicitly because the companion has no instance; the my-page
         * listener fires before the profile listener.
         */
        private fun onBadgesClicked(view: UserProfileChallengesBadgesView) {
            view.listener?.onAction(MyPageAction.OPEN_COMPLETED_CHALLENGES)
            view.userProfileListener?.onAction(ProfileAction.OPEN_COMPLETED_CHALLENGES)
        }
    }
}
