/*
 * Shows a rating summary for one item (average, review count and a percentage bar per star level)
 * and embeds a child RelatedContentFragment that lists the newest reviews. newInstance packs the
 * item, rating, count, per-star details and the create-button flag into the arguments, and
 * onCreate unpacks them into fields that onCreateView then reads, so onCreate must run first. The
 * fragment implements the review list's click and items-loaded listener interfaces. Its buttons
 * open the full reviews screen or the review editor.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.RatingDetails
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.map.overlay.PagedResult
import com.zendelix.showcase.common.observeHasUser
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.related.RelatedContentFragment
import com.zendelix.showcase.content.related.RelatedContentFragment.OnItemClickListener
import com.zendelix.showcase.content.related.RelatedContentFragment.OnItemsLoadedListener
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.PercentageView
import com.zendelix.showcase.framework.views.RatingView
import com.zendelix.showcase.modules.CommentEditFragment
import com.zendelix.showcase.modules.CommentsAndTasksFragment
import com.zendelix.units.PlaceholderBuilder
import java.text.DecimalFormat
import kotlin.math.roundToInt

/**
 * Shows some ratings and a link to the complete list of reviews.
 */
class RatingsPreviewFragment : BaseFragment(), OnItemsLoadedListener, OnItemClickListener {
    /**
     * Set only in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var relatedOoi: RelatedOoi
    /**
     * Rating and count default to 0 when absent, and a value of 0 hides the whole rating block in
     * onCreateView.
     */
    private var rating: Double = 0.0
    private var ratingCount = 0
    /**
     * Per-star vote counts, each divided by ratingCount to give that star's bar percentage.
     */
    private lateinit var ratingDetails: RatingDetails

    /**
     * View references stay null until onCreateView, and stay null there if the layout lacks the
     * id, because of the nullable casts, so every use goes through ?. calls.
     */
    private var ratingText: TextView? = null

    private var ratingView: RatingView? = null

    private var ratingCountText: TextView? = null

    private var fiveStarView: PercentageView? = null

    private var fourStarView: PercentageView? = null

    private var threeStarView: PercentageView? = null

    private var twoStarView: PercentageView? = null

    private var oneStarView: PercentageView? = null

    private var showFurtherReviewsButton: Button? = null

    private var createReviewButton: Button? = null

    /**
     * Drives the create button's visibility and the list's answer buttons, and is passed on to the
     * reviews screen and the answers screen.
     */
    private var showCreateButton: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = arguments ?: throw IllegalArgumentException("Must not be started without arguments")

        // Throws if the bundle has no related item, so the fragment cannot run without one.
        relatedOoi = this.arguments?.let { BundleUtils.getRelatedOoi(it, KEY_RELATED_OOI) }
                ?: throw IllegalArgumentException("Must not be started without relatedOoi argument")
        rating = arguments.getDouble(KEY_RATING, 0.0)
        ratingCount = arguments.getInt(KEY_RATING_COUNT, 0)
        ratingDetails = BundleUtils.getRatingDetails(arguments, KEY_RATING_DETAILS)
                ?: throw IllegalArgumentException("Must not be started without ratingDetails argument")

        // newInstance always writes this key, so the fallback to true applies only to bundles
        // built elsewhere.
        showCreateButton = getArguments()?.getBoolean(KEY_SHOW_CREATE_BUTTON) ?: true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_ratings_preview, inflater, container)

        // The child review list is added only when isFragmentSafe() holds; otherwise the container
        // stays empty.
        if (isFragmentSafe()) {
            val commentsFragment =
                childFragmentManager.findFragmentByTag(COMMENTS_FRAGMENT_TAG)
            // The fragment manager restores child fragments after recreation, so the tag lookup
            // keeps a second list from being added on top of the restored one.
            if (commentsFragment == null) {
                val emptyViewConfig = EmptyViewConfiguration.builder()
                    .setTitle(requireContext().getString(R.string.comments_firstReviewText))
                    .setAdsEnabled(false)
                    .build()

                // Queries reviews of this item sorted by creation time and shows at most 2. The
                // same limit of 2 sets the threshold in onItemsLoaded for showing the
                // further-reviews button.
                val newCommentsFragment = RelatedContentFragment.builder()
                    .setQuery(
                        RelatedQuery.builder().id(relatedOoi.id)
                            .type(RelatedQuery.Type.REVIEWS)
                            .sortBy(RelatedQuery.SortBy.CREATED_AT).build()
                    )
                    .setEmptyViewConfig(emptyViewConfig)
                    .setSwipeToRefresh(false)
                    .setNestedScrollingEnabled(false)
                    .setMaxVisibleItems(2)
                    .setShowAnswerButtons(showCreateButton)
                    .build()

                // The commit is asynchronous, so the child is not yet in place when onCreateView
                // returns.
                childFragmentManager.beginTransaction()
                    .add(R.id.comments_fragment_container, newCommentsFragment, COMMENTS_FRAGMENT_TAG)
                    .commit()
            }
        }

        // A non-null cast, so a layout without rating_layout throws ClassCastException here.
        val ratingLayout = layoutHolder.findView(R.id.rating_layout) as ViewGroup
        ratingText = layoutHolder.findView(R.id.text_rating) as TextView?
        ratingView = layoutHolder.findView(R.id.rating_view) as RatingView?
        ratingCountText = layoutHolder.findView(R.id.text_rating_count) as TextView?
        fiveStarView = layoutHolder.findView(R.id.percentage_view_five_star) as PercentageView?
        fourStarView = layoutHolder.findView(R.id.percentage_view_four_star) as PercentageView?
        threeStarView = layoutHolder.findView(R.id.percentage_view_three_star) as PercentageView?
        twoStarView = layoutHolder.findView(R.id.percentage_view_two_star) as PercentageView?
        oneStarView = layoutHolder.findView(R.id.percentage_view_one_star) as PercentageView?

        if (rating <= 0 || ratingCount <= 0) {
            // Hiding the block when either value is zero or negative also keeps the percentage
            // math below from dividing by a zero count.
            ratingLayout.visibility = View.GONE
        } else {
            ratingLayout.visibility = View.VISIBLE
            // Tapping the summary opens the same full reviews screen as the further-reviews
            // button.
            ratingLayout.setOnClickListener { v -> openReviews(v) }

            // Shows at most one decimal and drops a trailing zero, e.g. 4.36 becomes "4.4" and 4.0
            // becomes "4".
            ratingText?.text = DecimalFormat("#.#").format(rating)
            ratingView?.rating = rating
            ratingCountText?.let {
                it.text = PlaceholderBuilder.of(requireContext())
                    .parenthesize(ratingCount.toString()).text
            }
            // Each bar gets its star count divided by the total, times 100, rounded. Example: 7 of
            // 12 gives 58.33, shown as 58. Each bar is rounded on its own, so the bars need not
            // add up to 100: three levels with 1 of 3 each show 33 apiece, 99 in total.
            fiveStarView?.setPercentage(
                (ratingDetails.fiveStar.toDouble() / ratingCount * 100).roundToInt()
            )
            fourStarView?.setPercentage(
                (ratingDetails.fourStar.toDouble() / ratingCount * 100).roundToInt()
            )
            threeStarView?.setPercentage(
                (ratingDetails.threeStar.toDouble() / ratingCount * 100).roundToInt()
            )
            twoStarView?.setPercentage(
                (ratingDetails.twoStar.toDouble() / ratingCount * 100).roundToInt()
            )
            oneStarView?.setPercentage(
                (ratingDetails.oneStar.toDouble() / ratingCount * 100).roundToInt()
            )
        }

        showFurtherReviewsButton =
            layoutHolder.findView(R.id.button_show_further_reviews) as Button?
        showFurtherReviewsButton?.visibility = View.GONE
        showFurtherReviewsButton?.setOnClickListener { v -> openFurtherReviews(v) }

        createReviewButton = layoutHolder.findView(R.id.button_create_review) as Button?
        if (!showCreateButton) {
            // Only hidden, not removed; the click listener below is attached either way.
            createReviewButton?.visibility = View.GONE
        }
        createReviewButton?.setOnClickListener { v -> openCreateReview(v) }

        return layoutHolder.view
    }

    /**
     * Opens the full reviews screen for this item, passing on whether creating reviews is allowed.
     */
    private fun openReviews(view: View) {
        hostCallbacks.startActivityWithElements(CommentsAndTasksFragment.create(
            CommentsAndTasksFragment.CommentsAndTasksType.REVIEWS, relatedOoi, showCreateButton),
            null)
    }

    /**
     * Same destination as openReviews, used by the further-reviews button.
     */
    private fun openFurtherReviews(view: View) {
        hostCallbacks.startActivityWithElements(CommentsAndTasksFragment.create(
            CommentsAndTasksFragment.CommentsAndTasksType.REVIEWS, relatedOoi, showCreateButton),
            null)
    }

    private fun openCreateReview(view: View) {
        // Login check
        observeHasUser {
            if (it) {
                // A null first argument to the factory is passed for a new review of this item, as
                // opposed to editing an existing one.
                hostCallbacks.startActivityWithElements(CommentEditFragment.FACTORY.create(
                        null, CommentEditFragment.ContributionType.REVIEW, relatedOoi), null)
            } else {
                NavigationHelper.showCommunityDialog(this)
            }
        }

    }

    override fun onAuthorClick(fragment: RelatedContentFragment, item: OoiDetailed, author: Author) {
        // Shared elements come from the list fragment so the author screen can animate from the
        // tapped item.
        NavigationHelper.showAuthor(this, author, item.id, fragment.getSharedElements(item))
    }

    override fun onImageClick(
        fragment: RelatedContentFragment,
        item: OoiDetailed,
        imageIndex: Int
    ) {
        NavigationHelper.showImage(this, item, imageIndex, fragment.getSharedElements(item))
    }

    override fun onItemClick(fragment: RelatedContentFragment, item: OoiDetailed) {
        // Opens the tapped review's detail view.
        NavigationHelper.showDetailedItem(this, item)
    }

    override fun onEditClick(fragment: RelatedContentFragment, item: OoiDetailed) {
        // Opens the answer form for the tapped review.
        NavigationHelper.showAnswerForm(this, item)
    }

    override fun onShowAnswersClick(fragment: RelatedContentFragment, item: OoiDetailed) {
        // Passes showCreateButton so the answers screen follows the same create permission.
        NavigationHelper.showAnswers(this, item, showCreateButton)
    }

    override fun onItemsLoaded(fragment: RelatedContentFragment, result: PagedResult<OoiDetailed>?) {
        showFurtherReviewsButton?.let {
            // A null result or pager counts as 0. Example: a totalCount of 5 exceeds the 2 shown,
            // so the button appears; a totalCount of 2 keeps it hidden.
            it.visibility = if ((result?.pager?.totalCount ?: 0) > 2) View.VISIBLE else View.GONE
        }
    }

    fun refreshComments() {
        // Skips the work when detached or after state is saved, when the child fragment manager
        // should not be touched.
        if (isDetached || isStateSaved) return

        val commentsFragment =
            childFragmentManager.findFragmentByTag(COMMENTS_FRAGMENT_TAG) as? RelatedContentFragment
        commentsFragment?.removeEmptyView()
    }

    companion object Factory {
        /**
         * One tag both adds the child in onCreateView and finds it again in onCreateView and
         * refreshComments.
         */
        private const val COMMENTS_FRAGMENT_TAG = "comments_fragment"

        /**
         * These keys are shared by newInstance and onCreate; changing one side alone breaks
         * argument loading.
         */
        private const val KEY_RELATED_OOI = "relatedOoi"
        private const val KEY_RATING = "rating"
        private const val KEY_RATING_COUNT = "rating_count"
        private const val KEY_RATING_DETAILS = "rating_details"
        private const val KEY_SHOW_CREATE_BUTTON = "show_create_button"

        @JvmStatic
        fun newInstance(
            relatedOoi: RelatedOoi,
            rating: Double,
            ratingCount: Int,
            ratingDetails: RatingDetails,
            showCreateButton: Boolean
        ): RatingsPreviewFragment {
            val bundle = Bundle().apply {
                BundleUtils.put(this, KEY_RELATED_OOI, relatedOoi)
                putDouble(KEY_RATING, rating)
                putInt(KEY_RATING_COUNT, ratingCount)
                putBoolean(KEY_SHOW_CREATE_BUTTON, showCreateButton)
                BundleUtils.put(this, KEY_RATING_DETAILS, ratingDetails)
            }
            // Setting the arguments before the fragment is attached lets the values be restored
            // when the fragment is recreated.
            return RatingsPreviewFragment().apply {
                arguments = bundle
            }
        }
    }
}
