/*
 * Shows a preview of the questions about one related item. It embeds a child
 * RelatedContentFragment that lists at most one question, and adds buttons to open the full
 * question list or to write a new question. newInstance packs the item and a create-button flag
 * into the arguments. onCreate reads them back before onCreateView builds the views. The class
 * implements RelatedContentFragment's listener interfaces: onItemsLoaded shows or hides the
 * show-more button, and the click callbacks are passed to NavigationHelper.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.related.RelatedContentFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.map.overlay.PagedResult
import com.zendelix.showcase.modules.CommentEditFragment
import com.zendelix.showcase.modules.CommentsAndTasksFragment

class QuestionsAndAnswersPreviewFragment :
	BaseFragment(),
	RelatedContentFragment.OnItemsLoadedListener,
	RelatedContentFragment.OnItemClickListener {

	private lateinit var relatedOoi: RelatedOoi
	private var showMoreButton: Button? = null
	private var createButton: Button? = null
	/**
	 * Only used if the fragment has no arguments bundle at all; onCreate overwrites it.
	 */
	private var showCreateButton: Boolean = true

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Throws when there are no arguments or no relatedOoi in them, so every later use of
		// relatedOoi can assume it is set.
		relatedOoi = arguments?.let { BundleUtils.getRelatedOoi(it, "relatedOoi") }
			?: throw IllegalArgumentException("Must not be started without relatedOoi argument")
		// Bundle.getBoolean returns false for a missing key, so the true default applies only when
		// arguments itself is null.
		showCreateButton = arguments?.getBoolean("show_create_button") ?: true
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val layoutHolder = LayoutHolder.inflate(R.layout.fragment_questions_and_answers_preview, inflater, container)

		// The tag lookup stops a second child from being added when the view is rebuilt while the
		// fragment manager still holds or restores the earlier child.
		if (isFragmentSafe(this) && childFragmentManager.findFragmentByTag("comments_fragment") == null) {

			val emptyViewConfig = EmptyViewConfiguration.builder()
				.setTitle(requireContext().getString(R.string.contribution_firstQuestion_text))
				.setShowButton(false)
				.build()
			// Requests the questions linked to relatedOoi, sorted by creation time.
			val query = RelatedQuery.builder()
				.id(relatedOoi.id)
				.type(RelatedQuery.Type.QUESTIONS)
				.sortBy(RelatedQuery.SortBy.CREATED_AT)
				.build()

			// Limits the list to one visible item; the show-more button leads to the rest.
			val fragment = RelatedContentFragment
				.builder()
				.setQuery(query)
				.setEmptyViewConfig(emptyViewConfig)
				.setSwipeToRefresh(false)
				.setNestedScrollingEnabled(false)
				.setMaxVisibleItems(1)
				.build()

			childFragmentManager.beginTransaction()
				.add(R.id.comments_fragment_container, fragment, "comments_fragment").commit()

		}

		// Starts hidden until onItemsLoaded reports more questions than the single visible one.
		showMoreButton = layoutHolder.findView(R.id.button_show_further_questions) as Button?
		showMoreButton?.visibility = View.GONE
		showMoreButton?.setOnClickListener { showAllQuestions(it) }

		createButton = layoutHolder.findView(R.id.button_create_question) as Button?
		if (!showCreateButton) {
			createButton?.visibility = View.GONE
		}

		createButton?.setOnClickListener { createQuestion(it) }

		return layoutHolder.view
	}

	private fun showAllQuestions(@Suppress("unused_parameter") view: View) {
		hostCallbacks.startActivityWithElements(
			CommentsAndTasksFragment.create(
				CommentsAndTasksFragment.CommentsAndTasksType.QUESTIONS,
				relatedOoi,
				showCreateButton
			), null
		)
	}

	private fun createQuestion(@Suppress("unused_parameter") view: View) {
		// The editor opens only for a signed-in user; otherwise the community dialog is shown.
		MembershipGate.observeHasUser(this) { hasUser ->
			if (hasUser) {
				hostCallbacks.startActivityWithElements(
					CommentEditFragment.FACTORY
						.create(null, CommentEditFragment.ContributionType.QUESTION, relatedOoi), null
				)
			} else {
				NavigationHelper.showCommunityDialog(this)
			}
		}
	}

	override fun onAuthorClick(commentsFragment: RelatedContentFragment, item: OoiDetailed, author: Author) {
		NavigationHelper.showAuthor(this, author, item.id, commentsFragment.getSharedElements(item))
	}

	override fun onImageClick(commentsFragment: RelatedContentFragment, item: OoiDetailed, index: Int) {
		NavigationHelper.showImage(this, item, index, commentsFragment.getSharedElements(item))
	}

	override fun onItemClick(fragment: RelatedContentFragment, item: OoiDetailed) {
		NavigationHelper.showDetailedItem(this, item)
	}

	override fun onEditClick(fragment: RelatedContentFragment, item: OoiDetailed) {
		NavigationHelper.showAnswerForm(this, item)
	}

	override fun onShowAnswersClick(fragment: RelatedContentFragment, item: OoiDetailed) {
		// Passes the create-button flag on to the answers screen.
		NavigationHelper.showAnswers(this, item, showCreateButton)
	}

	override fun onItemsLoaded(fragment: RelatedContentFragment, result: PagedResult<OoiDetailed>?) {
		// Show the button if there is more than one element (which we will show)
		val totalCount = result?.pager?.totalCount ?: 0
		// A total of 1 keeps the button hidden because that question is already visible; a total
		// of 3 shows it; a null result counts as 0 and hides it.
		showMoreButton?.visibility = if (totalCount > 1) View.VISIBLE else View.GONE
	}

	fun refreshComments() {
		// Returns early once the fragment is detached or its state is saved, so the child fragment
		// manager is not touched then.
		if (isDetached || isStateSaved) {
			return
		}

		(childFragmentManager.findFragmentByTag("comments_fragment") as? RelatedContentFragment)?.removeEmptyView()
	}

	companion object {
		@JvmStatic
		fun newInstance(relatedOoi: RelatedOoi, showCreateButton: Boolean): QuestionsAndAnswersPreviewFragment {
			// These keys must match the ones onCreate reads back.
			val args = Bundle()
			BundleUtils.put(args, "relatedOoi", relatedOoi)
			args.putBoolean("show_create_button", showCreateButton)

			return QuestionsAndAnswersPreviewFragment().apply {
				arguments = args
			}
		}
	}
}
