/*
 * Shows a root comment above its answers, using two child RelatedContentFragments inside one
 * scroll container, plus a button to answer. onCreate requires the ooi_id argument, and
 * onCreateView adds both children once, told apart by tag. The children report back through
 * onItemsLoaded. The parent comment's result sets up the answer button, and growth in the answer
 * count scrolls to the bottom. Item, author and image clicks are passed to NavigationHelper, with
 * shared elements for transitions. Answering checks membership before the form opens.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.widget.NestedScrollView
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.related.RelatedContentFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.map.overlay.PagedResult

/**
 * Detail module for comment answers (Antworten / Kommentare)
 */
class CommentAnswersFragment : ModuleFragment(), RelatedContentFragment.OnItemsLoadedListener, RelatedContentFragment.OnItemClickListener {

    /**
     * The id of the root comment.
     */
    private lateinit var ooiId: String

    /**
     * Used for scrolling down after adding a new answer.
     */
    private var scrollContainer: NestedScrollView? = null

    /**
     * Hidden until the parent comment has loaded.
     */
    private var answerButton: Button? = null

    /**
     * Null until the answers first load, so the first load never scrolls.
     */
    private var previousCommentCount: Int? = null

    /**
     * Controls this screen's answer button and is passed on when the answers of an answer are
     * opened.
     */
    private var showCreateButton: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without ooi_id this throws, so the fragment must be created through newInstance. The
        // true default applies only when there are no arguments; a bundle lacking the key gives
        // false.
        ooiId = arguments?.getString("ooi_id") ?: throw IllegalArgumentException("Must not be started without ooiId argument")
        showCreateButton = arguments?.getBoolean("show_create_button") ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_comment_answers_module, inflater, container)
        bindToolbar(holder.findView(R.id.toolbar))

        if (isFragmentSafe(this)) {
            // Restored children are kept by the child fragment manager, so the tag check stops a
            // second pair being added when the view is recreated.
            if (childFragmentManager.findFragmentByTag(FRAGMENT_PARENT_COMMENT) == null) {
                // The parent fragment loads only the root id and shows no answer buttons.
                val commentFragment = RelatedContentFragment.builder()
                    .setIdList(listOf(ooiId))
                    .setSwipeToRefresh(false)
                    .setNestedScrollingEnabled(false)
                    .setShowAnswerButtons(false)
                    .build()

                val emptyConfig = EmptyViewConfiguration.builder()
                    .setImageResId(R.drawable.comments_empty)
                    .setTitle(requireContext().getString(R.string.notice_no_comments))
                    .build()
                // Answers are loaded for the root id with a limit of 2500, and new local items are
                // placed at the bottom, matching the scroll-down after a new answer.
                val commentsFragment = RelatedContentFragment.builder()
                    .setOoiIdWithLimit(ooiId, 2500)
                    .setEmptyViewConfig(emptyConfig)
                    .setSwipeToRefresh(false)
                    .setInsertLocalItemsAtTop(false)
                    .setNestedScrollingEnabled(false)
                    .setShowAnswerButtons(false)
                    .build()

                // These tags are what onItemsLoaded compares to tell the two children apart.
                childFragmentManager
                    .beginTransaction()
                    .add(R.id.comment_fragment_container, commentFragment, FRAGMENT_PARENT_COMMENT)
                    .add(R.id.comments_fragment_container, commentsFragment, FRAGMENT_COMMENTS)
                    .commit()
            }
        }

        scrollContainer = holder.findView(R.id.scroll_container)

        // Starts GONE; onItemsLoaded shows it only when showCreateButton is true.
        answerButton = holder.findView<Button>(R.id.button_create_answer)
            ?.apply {
                visibility = View.GONE
            }

        markInsetsApplied(holder.view)

        return holder.view
    }

    //region RelatedContentFragment.OnItemClickListener

    override fun onAuthorClick(commentsFragment: RelatedContentFragment, item: OoiDetailed, author: Author) {
        NavigationHelper.showAuthor(this, author, item.id, commentsFragment.getSharedElements(item))
    }

    override fun onImageClick(commentsFragment: RelatedContentFragment, item: OoiDetailed, startIndex: Int) {
        NavigationHelper.showImage(this, item, startIndex, commentsFragment.getSharedElements(item))
    }

    override fun onItemClick(fragment: RelatedContentFragment, item: OoiDetailed) {
        NavigationHelper.showDetailedItem(this, item)
    }

    override fun onEditClick(fragment: RelatedContentFragment, item: OoiDetailed) {
        NavigationHelper.showAnswerForm(this, item)
    }

    override fun onShowAnswersClick(fragment: RelatedContentFragment, item: OoiDetailed) {
        NavigationHelper.showAnswers(this, item, showCreateButton)
    }

    //endregion

    //region RelatedContentFragment.OnItemsLoadedListener

    override fun onItemsLoaded(fragment: RelatedContentFragment, result: PagedResult<OoiDetailed>?) {
        if (fragment.tag == FRAGMENT_PARENT_COMMENT) {
            // If the first element is missing or not a Comment, the button stays hidden and
            // without a click handler.
            val baseComment = result?.allElements?.firstOrNull() as? Comment ?: return

            // A root comment labelled QUESTION gets the answerOn text; any other gets commentOn.
            answerButton?.text = getString(if (baseComment.hasLabel(Label.QUESTION)) R.string.answerOn else R.string.commentOn)
            answerButton?.visibility = if (showCreateButton) View.VISIBLE else View.GONE

            answerButton?.setOnClickListener { onAnswerClick(baseComment, it) }
        } else if (fragment.tag == FRAGMENT_COMMENTS) {
            // A null result returns before the stored count changes.
            val currentCommentCount = result?.allElements?.size ?: return
            val previousCount = previousCommentCount
            previousCommentCount = currentCommentCount
            // The first load only records the count.
            previousCount ?: return

            // For example, 3 then 4 answers scrolls to the bottom, while 4 then 4, or 4 then 3,
            // does not.
            if (previousCount < currentCommentCount) {
                scrollContainer?.fullScroll(View.FOCUS_DOWN)
            }
        }
    }

    //endregion

    private fun onAnswerClick(comment: Comment, view: View) {
        // Signed-in users get the answer form for the root comment; others get the community
        // dialog.
        MembershipGate.observeHasUser(this) { hasUser: Boolean ->
            if (hasUser) {
                NavigationHelper.showAnswerForm(this, comment)
            } else {
                NavigationHelper.showCommunityDialog(this)
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(title: String?, ooiId: String, showCreateButton: Boolean): CommentAnswersFragment {
            val fragment = CommentAnswersFragment()
            val b = Bundle()
            // Without a title, the details string resource id is stored in its place.
            if (title != null) {
                b.putString("module_title", title)
            } else {
                b.putInt("module_title_id", R.string.details)
            }
            b.putBoolean("show_create_button", showCreateButton)
            b.putString("ooi_id", ooiId)
            fragment.arguments = b
            return fragment
        }

        /**
         * Tags for the root comment child and the answers child.
         */
        private const val FRAGMENT_PARENT_COMMENT = "comment_fragment"
        private const val FRAGMENT_COMMENTS = "comments_fragment"
    }
}
