/*
 * Binds challenge leaderboard participants into a RecyclerView through the SelectionAdapter base,
 * with one ChallengeParticipantView per row. On each bind, the participant's leaderboard position
 * is compared with the position of the participant bound just before it. When positions were
 * skipped, the row shows its actions and receives the stored DetailedCallback. Author clicks go to
 * the registered ItemClickListener.
 */
package com.zendelix.showcase.content.challenge

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.SelectionAdapter
import com.zendelix.showcase.content.challenges2.ChallengeParticipantView
import com.zendelix.showcase.content.verbose.DetailedCallback
import com.zendelix.showcase.content.verbose.views.ActionHandlerAware

class ChallengeParticipantAdapter(private val fragment: ChallengeLeaderboardFragment) :
    SelectionAdapter<ChallengeParticipant>(fragment, null) {

    private var clickListener: ItemClickListener? = null

    /**
     * Leaderboard position of the last participant bound; -1 means nothing has been bound yet, so
     * the first bind never counts as a gap.
     */
    private var previousPosition = -1
    private var styleConfig: DetailedCallback? = null

    /**
     * Only holders created by createItemViewHolder are handled; any other holder type is left
     * untouched.
     */
    override fun bindItemViewHolder(item: ChallengeParticipant, holder: RecyclerView.ViewHolder) {
        if (holder is ChallengeParticipantAdapter.ViewHolder) {
            val isBeyondPrevious = isBeyondPrevious(item)
            holder.setHighlighted(isBeyondPrevious)

            if (isBeyondPrevious) {
                holder.setActionHandler(styleConfig)
            }

            // This is updated after the gap check, so the next bind compares against this
            // participant; it follows bind order, not list order. For example, binding 3 then 6 is
            // a gap because 6 > 3 + 1, while 3 then 4 is not.
            previousPosition = item.leaderboardPosition

            holder.bind(oax!!, OAGlide.with(fragment), helper!!, item)
            // A row without an author gets its listener cleared, so a recycled view does not keep
            // the previous participant's click; clickListener is read only when the click happens.
            if (item.meta?.author != null) {
                holder.setOnClickListener(View.OnClickListener { clickListener?.onAuthorClicked(item, item.meta.author) })
            } else {
                holder.setOnClickListener(null)
            }
        }
    }

    // True when the leaderboard skips positions after the previously bound participant
    private fun isBeyondPrevious(participant: ChallengeParticipant): Boolean =
        previousPosition > -1 && participant.leaderboardPosition > previousPosition + 1

    /**
     * Every row uses the same view type.
     */
    override fun getViewType(item: ChallengeParticipant): Int {
        return 0
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ChallengeParticipantAdapter.ViewHolder(ChallengeParticipantView(parent.context, null))
    }

    fun setItemClickListener(itemClickListener: ItemClickListener) {
        clickListener = itemClickListener
    }

    /**
     * The callback is handed only to rows that follow a skipped position.
     */
    fun setStyleConfig(callback: DetailedCallback?) {
        styleConfig = callback
    }

    interface ItemClickListener {

        fun onAuthorClicked(participant: ChallengeParticipant, author: Author)
    }

    /* viewholder */

    class ViewHolder(itemView: ChallengeParticipantView) :
        RecyclerView.ViewHolder(itemView),
        ActionHandlerAware {

        fun bind(
            oa: OAX,
            glideRequests: GlideRequests,
            formatter: FormatterFactory,
            detailed: ChallengeParticipant
        ) {
            (itemView as ChallengeParticipantView).bind(oa, glideRequests, formatter, detailed)
        }

        /**
         * Each method casts itemView, which the constructor guarantees is a
         * ChallengeParticipantView.
         */
        fun setOnClickListener(listener: View.OnClickListener?) {
            (itemView as ChallengeParticipantView).setClickListener(listener)
        }

        fun setHighlighted(visible: Boolean) {
            (itemView as ChallengeParticipantView).setShowActions(visible)
        }

        override fun setActionHandler(callback: DetailedCallback?) {
            (itemView as ChallengeParticipantView).setListener(callback)
        }

        // Only participants are bound by this holder
        override fun load(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        }
    }
}
