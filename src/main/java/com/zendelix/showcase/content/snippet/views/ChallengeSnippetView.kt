/*
 * Fills a challenge card from a ChallengeSnippet: the title (with a sponsor label when a sponsor
 * is set), one or two teaser lines built from participant count and time left, and one of three
 * buttons chosen from the viewer's progress. All binding is done by bindChallenge, reached through
 * handle. The signup button reports clicks to the listener stored by onSnippetReady, so a click
 * before that call, or after a null listener is passed, reports nothing.
 */
package com.zendelix.showcase.content.snippet.views

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.showcase.content.challenge.ChallengeFormatter
import com.zendelix.showcase.content.snippet.OnSnippetClickListener
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.views.ProgressIndicatorButton
import com.zendelix.showcase.framework.views.StandardButton

class ChallengeSnippetView(contentView: ConstraintLayout) : BaseSnippetView(contentView) {

    private var titleText: TextView = contentView.findViewById(R.id.snippet_title)

    private var teaserFirstText: TextView = contentView.findViewById(R.id.text_teaser_first)
    /**
     * Nullable because the layout may lack a second teaser line; its presence decides whether the
     * participant and time texts are merged into one line or split over two.
     */
    private var teaserSecondText: TextView? = contentView.findViewById(R.id.text_teaser_second)

    private var progressButton: ProgressIndicatorButton = contentView.findViewById(R.id.progress_indicator_button)
    /**
     * Nullable like the second teaser; every use goes through a safe call, so layouts without
     * signup simply skip it.
     */
    private var signupButton: StandardButton? = contentView.findViewById(R.id.signup_button)
    private var completedButton: StandardButton = contentView.findViewById(R.id.completed_button)

    private var actionListener: OnSnippetClickListener? = null

    override fun handle(challengeSnippet: ChallengeSnippet) {
        bindChallenge(challengeSnippet)
    }

    private fun bindChallenge(snippet: ChallengeSnippet) {
        val formatter = ChallengeFormatter(context)

        if (snippet.templateTitle != null) {
            titleText.text = formatter.formatTitle(snippet.templateTitle, snippet.goal)
        } else {
            titleText.text = snippet.title
        }

        // Runs after the title text is set, so the label is applied to the title that was just
        // chosen.
        if (snippet.sponsoredBy != null && !snippet.sponsoredBy!!.isEmpty()) {
            var label = context.getString(R.string.sponsored)
            TextViewUtils.setLabelWithPadding(context, titleText, label, ContextCompat.getColor(context, R.color.oa_premium_gold), ContextCompat.getColor(context, R.color.oa_gray_27))
        }

        var participants: String? = null
        if (snippet.participantsCount > 0) {
            // Swaps the placeholder for the count, so 12 participants fills the resource text with
            // "12"; a count of 0 leaves participants null.
            participants = context.getString(R.string.challenges_participants).replace("{participantsCount}", snippet.participantsCount.toString())
        }
        val duration: String? = formatter.describeTimeLeft(snippet)
        // With one teaser line, both parts are merged into a single template; if only the time is
        // known it is used alone, and it may itself be null, which leaves the line empty.
        if (teaserSecondText == null) {
            if (participants != null && duration != null) {
                teaserFirstText.text = context.getString(R.string.challenges_participantsanddurationleft).replace("{participants}", participants).replace("{durationLeft}", duration)
            } else if (participants != null) {
                teaserFirstText.text = participants
            } else {
                teaserFirstText.text = duration
            }
        } else {
            // With two lines, each part gets its own view, and either may be null.
            teaserFirstText.text = participants
            teaserSecondText?.text = duration
        }

        // A non-null percentage means the progress button or the completed button is shown: 100 or
        // more shows completed, while 40 shows the progress button at 40 with grey colours if the
        // challenge is finished and active colours if not. With no percentage, signup appears only
        // for a non-participant in an unfinished challenge; otherwise all three buttons are
        // hidden.
        val percentage = formatter.calculatePercentage(snippet.challengeParticipant)
        if (percentage != null) {
            if (percentage >= 100) {
                completedButton.visibility = View.VISIBLE
                progressButton.visibility = View.GONE
            } else {
                progressButton.setPercentage(percentage)
                progressButton.visibility = View.VISIBLE
                if (snippet.isFinished) {
                    progressButton.setColors(R.color.progress_button_disabled_color_one, R.color.progress_button_disabled_color_two)
                } else {
                    progressButton.setColors(R.color.progress_button_color_one, R.color.progress_button_color_two)
                }
                completedButton.visibility = View.GONE
            }
            signupButton?.visibility = View.GONE
        } else if (snippet.challengeParticipant == null && !snippet.isFinished) {
            signupButton?.visibility = View.VISIBLE
            progressButton.visibility = View.GONE
            completedButton.visibility = View.GONE
        } else {
            signupButton?.visibility = View.GONE
            progressButton.visibility = View.GONE
            completedButton.visibility = View.GONE
        }
        // Attached on every bind, replacing the previous handler, so a click always reports the
        // snippet from the latest bind.
        signupButton?.setOnClickListener { v -> onSignupClicked(this, snippet, v) }
    }

    private fun onSignupClicked(snippetView: ChallengeSnippetView, challengeSnippet: ChallengeSnippet, v: View) {
        snippetView.actionListener?.onSnippetClick(challengeSnippet, SnippetListFragment.SnippetAction.CHALLENGE_SIGNUP)
    }

    /**
     * Stored here and read only when signup is clicked.
     */
    override fun onSnippetReady(snippetClickListener: OnSnippetClickListener?) {
        actionListener = snippetClickListener
    }

}
