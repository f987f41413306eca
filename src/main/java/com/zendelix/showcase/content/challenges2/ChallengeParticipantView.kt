/*
 * A list row for one challenge participant that shows the leaderboard position, the author's
 * avatar and name, and the formatted progress. bind first resets the avatar and name, so a row
 * bound again for a participant without an author keeps neither the previous image nor the
 * previous name. setShowActions and the two listener setters hold state that bind and the click
 * handlers read later. The avatar's transition name is set in bind and read back by
 * getSharedElements for shared element transitions.
 */
package com.zendelix.showcase.content.challenges2

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.showcase.content.challenge.ChallengeFormatter
import com.zendelix.showcase.content.verbose.DetailedCallback
import com.zendelix.showcase.content.verbose.OoiAction
import com.zendelix.showcase.framework.animation.ImageKeys

class ChallengeParticipantView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ImageKeys.SharedElementProvider {

    private val positionView: TextView
    private val profileImage: ImageView
    private val nameView: TextView
    private val progressView: TextView
    private val spacer: Space
    private val threeDotsDivider: LinearLayout

    /**
     * Receives OPEN_CHALLENGES_LEADERBOARD when the divider is tapped. It is read at click time,
     * so it can be set before or after bind.
     */
    private var listener: DetailedCallback? = null
    /**
     * Read only inside bind, so a change takes effect on the next bind call.
     */
    private var showActions = false
    /**
     * Looked up on every click through the wrapper installed in bind. A null value makes row
     * clicks do nothing.
     */
    private var clickListener: View.OnClickListener? = null

    init {
        inflate(context, R.layout.list_item_challenges_participant, this)

        positionView = findViewById(R.id.participant_position)
        profileImage = findViewById(R.id.participant_profile_image)
        nameView = findViewById(R.id.participant_name)
        progressView = findViewById(R.id.participant_progress)
        threeDotsDivider = findViewById(R.id.three_dots_divider)
        spacer = findViewById(R.id.spacer)

        // The row is clickable even before bind installs its click wrapper.
        isClickable = true
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: ChallengeParticipant) {
        // When actions are hidden, the divider keeps any click listener from an earlier bind, but
        // it is GONE and so cannot be tapped.
        if (showActions) {
            threeDotsDivider.visibility = View.VISIBLE
            spacer.visibility = View.VISIBLE
            threeDotsDivider.setOnClickListener {
                listener?.handleResult(OoiAction.OPEN_CHALLENGES_LEADERBOARD)
            }
        } else {
            threeDotsDivider.visibility = View.GONE
            spacer.visibility = View.GONE
        }

        positionView.text = detailed.getLeaderboardPosition().toString()

        // Reset to defaults first; the author block below only fills these in when meta and author
        // are both non-null.
        nameView.text = ""
        glideRequests.clear(profileImage)
        profileImage.setImageResource(R.drawable.user_profile_image_default)
        // A null transition name makes getSharedElements return an empty list for rows without an
        // author.
        ViewCompat.setTransitionName(profileImage, null)

        detailed.meta?.author?.let { author ->
            val imageSize = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)
            // The key is built from the profile image id, or "user_default" when that id is null,
            // together with the participant id.
            ViewCompat.setTransitionName(profileImage, ImageKeys.imageKey(detailed.meta?.author?.profileImageId ?: "user_default", detailed.id))
            glideRequests.load(OAImage.builder(author.profileImageId).maintainAspectWidth(imageSize).build())
                    .priority(Priority.LOW)
                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .placeholder(R.drawable.user_profile_image_default)
                    .error(R.drawable.user_profile_image_default)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .circleCrop()
                    .into(profileImage)

            nameView.text = author.name
        }

        val challengeFormatter = ChallengeFormatter(context)
        progressView.text = challengeFormatter.describeProgress(detailed.progress)

        // The wrapper reads clickListener when the click happens, so replacing it later needs no
        // rebind.
        setOnClickListener {
            clickListener?.onClick(it)
        }
    }

    fun setShowActions(showActions: Boolean) {
        this.showActions = showActions
    }

    fun setClickListener(clickListener: OnClickListener?) {
        this.clickListener = clickListener
    }

    fun setListener(listener: DetailedCallback?) {
        this.listener = listener
    }

    /**
     * The returned list holds at most one pair, the profile image, and only when a transition name
     * is set on it.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val list = ArrayList<Pair<View, String>>()

        val profileImageTransitionName = ViewCompat.getTransitionName(profileImage)
        if (profileImageTransitionName != null) {
            list.add(Pair(profileImage, profileImageTransitionName))
        }

        return list
    }
}
