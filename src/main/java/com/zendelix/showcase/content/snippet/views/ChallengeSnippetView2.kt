/*
 * Binds a challenge snippet. applySnippet runs for any snippet type and gives non-challenge
 * snippets the category title as description. For challenges, handle delegates to bindChallenge,
 * which loads a circular badge logo, chooses a templated or plain title, adds a sponsored label
 * when needed and sets the teaser text. onSnippetReady stores the click listener in a field.
 */
package com.zendelix.showcase.content.snippet.views

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Priority
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.content.challenge.ChallengeFormatter
import com.zendelix.showcase.content.snippet.OnSnippetClickListener
import com.zendelix.showcase.framework.TextViewUtils
import android.widget.ImageView
import android.widget.TextView

class ChallengeSnippetView2(contentView: ConstraintLayout) : BaseSnippetView(contentView) {

    private var listener: OnSnippetClickListener? = null

    private val logoView: ImageView = contentView.findViewById(R.id.logo_image)
    private val descriptionView: TextView = contentView.findViewById(R.id.description)

    override fun applySnippet(ooiSnippet: OoiSnippet) {
        super.applySnippet(ooiSnippet)
        // Challenge snippets skip this because bindChallenge writes the teaser into the
        // description. Other types show the category title, or an empty string when there is no
        // category.
        if (ooiSnippet.type != OoiType.CHALLENGE) {
            descriptionView.text = ooiSnippet.category?.title ?: ""
        }
    }

    override fun handle(challengeSnippet: ChallengeSnippet) {
        bindChallenge(challengeSnippet)
    }

    private fun bindChallenge(snippet: ChallengeSnippet) {
        val formatter = ChallengeFormatter(context)

        // Takes the first image of the first profile badge. A null or empty list at any step
        // yields null and falls through to the fallback branch.
        val imageId = snippet.profileBadges?.firstOrNull()?.images?.firstOrNull()?.id
        if (imageId != null) {
            val image = OAImage.builder(imageId).build()
            // The placeholder and the error image are both the default badge, so a failed load
            // looks the same as a challenge without a badge.
            OAGlide.with(context)
                .load(image)
                .placeholder(R.drawable.ic_badge_default)
                .error(R.drawable.ic_badge_default)
                .circleCrop()
                .priority(Priority.LOW)
                .into(logoView)
        } else {
            // The fallback is set as background, not as the image source. Any earlier load is
            // cancelled and its image cleared so the background shows.
            OAGlide.with(context).clear(logoView)
            logoView.setImageDrawable(null)
            logoView.setBackgroundResource(R.drawable.ic_badge_default)
        }

        // A template title is formatted together with the goal by ChallengeFormatter; without a
        // template the plain title is used.
        if (snippet.templateTitle != null) {
            titleView.text = formatter.formatTitle(snippet.templateTitle, snippet.goal)
        } else {
            titleView.text = snippet.title
        }

        // Only a non-null, non-empty sponsoredBy adds the sponsored label to the title, drawn with
        // the two colours passed to TextViewUtils.
        if (snippet.sponsoredBy != null && !snippet.sponsoredBy.isEmpty()) {
            TextViewUtils.setLabelWithPadding(
                context,
                titleView,
                context.getString(R.string.sponsored),
                ContextCompat.getColor(context, R.color.oa_premium_gold),
                ContextCompat.getColor(context, R.color.oa_gray_27)
            )
        }

        // A missing teaser sets an empty string, so text from an earlier bind is not left behind.
        descriptionView.text = snippet.teaserText ?: ""
    }

    override fun onSnippetReady(listener: OnSnippetClickListener?) {
        this.listener = listener
    }

}
