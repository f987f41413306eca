/*
 * Binds a social group snippet: its title, its accepted member count and a join button. The
 * button's label and action depend on the current user's relation to the group. handle delegates
 * to bindGroup, which walks an ordered chain of checks. The first match decides visibility, text
 * and the SnippetAction passed to the listener stored by onSnippetReady. The click handler reads
 * that field at tap time, so a listener supplied after binding is still used.
 */
package com.zendelix.showcase.content.snippet.views

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.GroupState
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet
import com.zendelix.showcase.content.snippet.OnSnippetClickListener
import com.zendelix.showcase.content.snippet.SnippetListFragment.SnippetAction
import com.zendelix.showcase.framework.extensions.SocialGroupParticipantUtils
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.units.PlaceholderBuilder

class SocialGroupSnippetView(contentView: ConstraintLayout) : BaseSnippetView(contentView) {

    private var listener: OnSnippetClickListener? = null

    /**
     * Looked up under snippet_title and set directly by bindGroup.
     */
    private val titleView2: TextView = contentView.findViewById(R.id.snippet_title)
    private val joinButton: StandardButton = contentView.findViewById(R.id.join_button)
    private val membersView: TextView = contentView.findViewById(R.id.text_members)

    override fun handle(socialGroupSnippet: SocialGroupSnippet) {
        bindGroup(socialGroupSnippet)
    }

    private fun bindGroup(snippet: SocialGroupSnippet) {
        titleView2.text = snippet.title

        // Only accepted participants are counted. For example, 5 participants of whom 2 are not
        // accepted gives 3, rendered through the member plural string.
        val count = snippet.participants.filter { it.isAccepted }.size
        membersView.text = PlaceholderBuilder.ofQuantity(context, R.plurals.member_quantity, count).text

        joinButton.isEnabled = true
        // Both stay null when a branch only hides the button. The checks after the chain then
        // leave the button text and click listener as they were.
        var buttonClick: SnippetAction? = null
        var buttonTitle: String? = null
        // The order of checks decides the result. A disabled feature flag hides the button for
        // everyone. Invitations and pending requests are tested before membership. Admins are
        // caught before the group-state cases, so an admin of a public group never gets a join
        // button.
        if (!context.resources.getBoolean(R.bool.social_groups__enabled)) {
            joinButton.visibility = View.GONE
        } else if (SocialGroupParticipantUtils.isCurrentUserInvited(
                snippet,
                context
            ) && !SocialGroupParticipantUtils.isCurrentUserAccepted(
                snippet,
                context
            )
        ) {
            joinButton.visibility = View.VISIBLE
            buttonTitle = context.getString(R.string.socialGroup_accept)
            buttonClick = SnippetAction.SOCIAL_GROUP_ACCEPT
        } else if (SocialGroupParticipantUtils.isCurrentUserRequestor(
                snippet,
                context
            ) && !SocialGroupParticipantUtils.isCurrentUserAccepted(
                snippet,
                context
            )
        ) {
            joinButton.visibility = View.VISIBLE
            buttonTitle = context.getString(R.string.socialGroup_participationState_pendingRequest_short)
            // A pending request shows a disabled button with no click action. isEnabled is reset
            // to true before the branches, so only this branch disables it.
            joinButton.isEnabled = false
        } else if (SocialGroupParticipantUtils.isCurrentUserMember(snippet, context)
            && !SocialGroupParticipantUtils.isCurrentUserAdmin(snippet, context)
        ) {
            // A member who does not lead the group can leave it here; an admin (who cannot leave)
            // falls to the next branch, which hides the button.
            joinButton.visibility = View.VISIBLE
            buttonTitle = context.getString(R.string.socialGroup_quit)
            buttonClick = SnippetAction.SOCIAL_GROUP_LEAVE
        } else if (SocialGroupParticipantUtils.isCurrentUserAdmin(snippet, context)) {
            joinButton.visibility = View.GONE
        } else if (snippet.groupState === GroupState.PUBLIC) {
            joinButton.visibility = View.VISIBLE
            buttonTitle = context.getString(R.string.socialGroup_join)
            buttonClick = SnippetAction.SOCIAL_GROUP_JOIN
        } else if (snippet.groupState === GroupState.PRIVATE) {
            joinButton.visibility = View.VISIBLE
            buttonTitle = context.getString(R.string.request)
            buttonClick = SnippetAction.SOCIAL_GROUP_REQUEST
        } else if (snippet.groupState === GroupState.HIDDEN) {
            joinButton.visibility = View.GONE
        } else {
            joinButton.visibility = View.GONE
        }
        if (buttonTitle != null) {
            joinButton.text = buttonTitle
        }
        if (buttonClick != null) {
            // The lambda captures snippet and buttonClick but reads listener only when tapped. A
            // null listener makes the tap do nothing.
            joinButton.setOnClickListener {
                listener?.onSnippetClick(
                    snippet,
                    buttonClick
                )
            }
        }
    }

    override fun onSnippetReady(listener: OnSnippetClickListener?) {
        this.listener = listener
    }

}
