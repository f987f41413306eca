/*
 * Shows the related contributions of one object (reviews, questions, tasks, comments or posts) in
 * an embedded RelatedContentFragment, with an add button and, for reviews, a star rating row. The
 * companion's factories pack the type, the related object and a create-button flag into the
 * arguments. onCreate reads them back and throws if the object or the type is missing.
 * onCreateView builds the layout and the child list, and onActivityCreated observes the user and,
 * for reviews, the assessment, to reveal the button and the stars. Task menu choices come back
 * through a local broadcast receiver that is registered only between onStart and onStop.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.StringRes
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.viewmodel.AssessmentViewModel
import com.zendelix.showcase.viewmodel.UserProfileViewModel as UserViewModel
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.related.RelatedContentFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.SpeedDialFragment
import com.zendelix.showcase.framework.SpeedDialFragment.ItemSelectedReceiver
import com.zendelix.showcase.framework.animation.ImageKeys.SharedElementProvider
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.extensions.toRelatedOoi
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.RatingView
import com.zendelix.showcase.modules.CommentEditFragment.ContributionType

class CommentsAndTasksFragment : ModuleFragment(),
    RelatedContentFragment.OnItemClickListener, SharedElementProvider {
    /**
     * Both view models come from ViewModelProvider(this), so they are scoped to this fragment and
     * survive configuration changes with it.
     */
    private lateinit var userViewModel: UserViewModel
    private lateinit var assessmentViewModel: AssessmentViewModel

    /**
     * Each value picks a query type in buildQuery, a title in getTitleResId and an empty state in
     * createEmptyState; COMMENTS and POSTS share the same query type.
     */
    enum class CommentsAndTasksType {
        REVIEWS, QUESTIONS, TASKS, COMMENTS, POSTS
    }

    /**
     * Stays null until the user observer fires; the fab and rating handlers show the community
     * dialog instead of an editor while it is null.
     */
    private var user: User? = null
    /**
     * Filled only for REVIEWS by the assessment observer; a non-null id hides the fab, and the
     * rating handler ignores taps while this is null.
     */
    private var assessment: AssessmentViewModel.Assessment? = null
    private var fab: View? = null
    private var ratingView: RatingView? = null
    private var receiver: ItemSelectedReceiver? = null
    private lateinit var relatedOoi: RelatedOoi
    private lateinit var type: CommentsAndTasksType
    /**
     * Overwritten in onCreate by Bundle.getBoolean, which gives false when the key is absent, so a
     * bundle without "show_create_button" hides all create controls.
     */
    private var showCreateButton = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here but only receives while registered in onStart; the two menu ids open the
        // same task editor and differ only in the boolean passed to it (false for a task, true for
        // an inspection).
        receiver = object : ItemSelectedReceiver() {
            override fun onItemSelected(menuItemId: Int) {

                when (menuItemId) {
                    R.id.new_task -> fragmentController().openFragment(TaskEditorFragment.newInstance(null, false, relatedOoi), null)
                    R.id.new_inspection -> fragmentController().openFragment(TaskEditorFragment.newInstance(null, true, relatedOoi), null)
                    else -> {
                    }
                }

            }
        }
        userViewModel = ViewModelProvider(this)[UserViewModel::class.java]
        assessmentViewModel = ViewModelProvider(this)[AssessmentViewModel::class.java]

        // A missing bundle or a missing relatedOoi throws here, and require throws
        // IllegalArgumentException as well for an invalid one, so later code can use relatedOoi
        // without checks.
        relatedOoi = arguments?.let { BundleUtils.getRelatedOoi(it, "relatedOoi") }
            ?: throw IllegalArgumentException("Must not be started without relatedOoi argument")
        require(relatedOoi.isValid) { "Must not be started with invalid relatedOoi argument" }

        // The safe cast also turns a value of the wrong type into the same exception as a missing
        // one.
        val type = arguments?.getSerializable("type") as? CommentsAndTasksType
            ?: throw IllegalArgumentException("Must not be started without type argument")

        this.type = type
        arguments?.let { showCreateButton = it.getBoolean("show_create_button") }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_ooi_comments_and_tasks_module, inflater, container)

        bindToolbar(holder.findView(R.id.toolbar))

        fab = holder.findView(R.id.fab_add)
        // Initially hide the fab until the user resolved has returned
        fab?.visibility = View.GONE
        // With no user yet, every type shows the community dialog; with a user, COMMENTS and POSTS
        // do nothing, and TASKS opens a speed dial whose selection comes back through the
        // receiver.
        fab?.setOnClickListener { v ->
            user?.let { user ->
                when (type) {
                    CommentsAndTasksType.REVIEWS -> {
                        fragmentController().startActivityWithElements(CommentEditFragment.create(null, ContributionType.REVIEW, relatedOoi), getSharedElements())
                    }
                    CommentsAndTasksType.QUESTIONS -> {
                        fragmentController().startActivityWithElements(CommentEditFragment.create(null, ContributionType.QUESTION, relatedOoi), getSharedElements())
                    }
                    CommentsAndTasksType.TASKS -> {
                        fragmentController().startActionMode(SpeedDialFragment.newInstance(true, R.menu.new_task_menu, null,
                            R.drawable.ic_clear_24dp, null, null, null))
                    }
                    else -> {
                    }
                }
            } ?: NavigationHelper.showCommunityDialog(this@CommentsAndTasksFragment)
        }

        // The rating row appears only for REVIEWS with the create flag; INVISIBLE rather than GONE
        // keeps its space until the assessment arrives.
        val ratingLayout = holder.findView<View>(R.id.rating_layout)
        if (type == CommentsAndTasksType.REVIEWS && showCreateButton) {
            ratingLayout?.visibility = View.VISIBLE
            ratingView = holder.findView(R.id.rating_view)
            // Hide initially
            ratingView?.setVisibility(View.INVISIBLE)
            // Taps before the assessment has loaded are dropped; otherwise the editor opens with
            // the existing assessment id and the chosen rating, e.g. a tap on 4 stars passes 4.0.
            // The stars are reset to 0 in both branches.
            ratingView?.setOnRatingChangedListener { rating ->
                val assessment = this@CommentsAndTasksFragment.assessment ?: return@setOnRatingChangedListener

                user?.let { user ->
                    val fragment = CommentEditFragment.create(assessment.id, ContributionType.REVIEW, relatedOoi, rating)
                    fragmentController().startActivityWithElements(fragment, getSharedElements())
                } ?: NavigationHelper.showCommunityDialog(this@CommentsAndTasksFragment)

                // Reset to initial state
                ratingView?.updateStars(0.0, false)
            }
        } else {
            ratingLayout?.visibility = View.GONE
        }

        // After recreation the child fragment manager restores the list itself, so a child is
        // added only when the container is empty, which avoids a second copy.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null && isFragmentSafe()) {
            val context = requireContext()
            val emptyViewConfiguration = createEmptyState(context, type)

            val query = buildQuery(type)
            val fragment = RelatedContentFragment.builder()
                .setQuery(query)
                .setEmptyViewConfig(emptyViewConfiguration)
                .setShowAnswerButtons(showCreateButton)
                .build()

            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit()
        }

        markInsetsApplied(holder.findView(R.id.fragment_container))

        return holder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without the create flag, no observers are attached, so the fab stays GONE and the rating
        // row stays hidden.
        if (!showCreateButton) {
            return
        }

        userViewModel.user.observe(lifecycleOwner) { user ->
            this.user = user
            // Example: REVIEWS with an assessment whose id is set gives GONE, since the user has
            // already reviewed; QUESTIONS, or REVIEWS with no assessment yet, gives VISIBLE.
            fab?.visibility = if (type == CommentsAndTasksType.REVIEWS && assessment?.id != null) View.GONE else View.VISIBLE
        }

        if (type == CommentsAndTasksType.REVIEWS) {
            val relatedId = relatedOoi.id
            // A null holder shows 0.0 stars. This observer only ever hides the fab; showing it
            // again is left to the user observer above.
            assessmentViewModel.observeAssessment(relatedId)
                .observe(lifecycleOwner) { assessmentHolder ->
                    this.assessment = assessmentHolder
                    // Update rating widget
                    val rating = assessmentHolder?.assessment ?: 0.0
                    ratingView?.updateStars(rating, false)
                    ratingView?.visibility = View.VISIBLE
                    // Update edit or add review button
                    if (this@CommentsAndTasksFragment.assessment?.id != null) {
                        fab?.visibility = View.GONE
                    }
                }
        }
    }

    /**
     * Returns the rating view's parent under its transition name, or an empty list when there is
     * no rating view (any type but REVIEWS with the flag); extras are ignored.
     */
    override fun getSharedElements(vararg extras: Any): List<Pair<View, String>> {
        val sharedElements = ArrayList<Pair<View, String?>>()

        // Rating
        val ratingView = ratingView?.parent as? View
        ratingView?.let {
            sharedElements.add(Pair.create(it, ViewCompat.getTransitionName(it)))
        }

        @Suppress("UNCHECKED_CAST")
        return sharedElements as List<Pair<View, String>>
    }

    /**
     * The when covers every enum value, so adding a type forces a mapping here; results are sorted
     * by creation time.
     */
    private fun buildQuery(type: CommentsAndTasksType): RelatedQuery {
        val relatedType = when (type) {
            CommentsAndTasksType.REVIEWS -> RelatedQuery.Type.REVIEWS
            CommentsAndTasksType.QUESTIONS -> RelatedQuery.Type.QUESTIONS
            CommentsAndTasksType.TASKS -> RelatedQuery.Type.TASKS
            CommentsAndTasksType.COMMENTS, CommentsAndTasksType.POSTS -> RelatedQuery.Type.COMMENTS
        }

        return RelatedQuery.builder()
            .id(relatedOoi.id)
            .type(relatedType)
            .sortBy(RelatedQuery.SortBy.CREATED_AT)
            .build()
    }

    /**
     * Registering here and unregistering in onStop keeps speed dial selections from opening
     * editors while the fragment is stopped.
     */
    override fun onStart() {
        super.onStart()
        receiver?.also { LocalBroadcastManager.getInstance(requireContext()).registerReceiver(it, ItemSelectedReceiver.createFilter()) }
    }

    override fun onStop() {
        receiver?.also { LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it) }
        super.onStop()
    }

    /**
     * The child fragment supplies the shared elements for the ooi that was clicked, so the author
     * screen can animate from them.
     */
    override fun onAuthorClick(relatedFragment: RelatedContentFragment, ooi: OoiDetailed, author: Author) {
        NavigationHelper.showAuthor(this, author, ooi.id, relatedFragment.getSharedElements(ooi))
    }

    override fun onImageClick(relatedFragment: RelatedContentFragment, ooi: OoiDetailed, index: Int) {
        NavigationHelper.showImage(this, ooi, index, relatedFragment.getSharedElements(ooi))
    }

    override fun onItemClick(relatedFragment: RelatedContentFragment, item: OoiDetailed) {
        NavigationHelper.handleOoiDetailedClick(this, item)
    }

    override fun onEditClick(relatedFragment: RelatedContentFragment, item: OoiDetailed) {
        NavigationHelper.showAnswerForm(this, item)
    }

    override fun onShowAnswersClick(relatedFragment: RelatedContentFragment, item: OoiDetailed) {
        // The create flag is passed on so the answers screen follows the same rule for showing
        // create controls.
        NavigationHelper.showAnswers(this, item, showCreateButton)
    }

    companion object {
        @JvmStatic
        fun create(type: CommentsAndTasksType, relatedOoi: RelatedOoi, showAds: Boolean): CommentsAndTasksFragment {
            val arguments = Bundle()

            arguments.putSerializable("type", type)
            arguments.putInt("module_title_id", getTitleResId(type))
            BundleUtils.put(arguments, "relatedOoi", relatedOoi)
            arguments.putBoolean("show_create_button", showAds)

            val fragment = CommentsAndTasksFragment()
            fragment.arguments = arguments

            return fragment
        }

        @JvmStatic
        fun createFromSnippet(type: CommentsAndTasksType, ooiSnippet: OoiSnippet): CommentsAndTasksFragment {
            // A snippet with no premium info counts as accessible, so it gets create controls.
            val userAccess = ooiSnippet.meta.premium?.isUserAccess ?: true
            return create(type, ooiSnippet.toRelatedOoi(), userAccess)
        }

        @StringRes
        private fun getTitleResId(type: CommentsAndTasksType): Int {
            return when (type) {
                CommentsAndTasksType.REVIEWS -> R.string.contribution_reviews
                CommentsAndTasksType.QUESTIONS -> R.string.contribution_questions
                CommentsAndTasksType.TASKS -> R.string.tasks_and_inspections
                CommentsAndTasksType.COMMENTS -> R.string.comments
                CommentsAndTasksType.POSTS -> R.string.groups_posts_title
            }
        }

        /**
         * Unlike getTitleResId this is public; TASKS and COMMENTS set only an image and a title,
         * with no hint text.
         */
        fun createEmptyState(context: Context, type: CommentsAndTasksType): EmptyViewConfiguration {
            return when (type) {
                CommentsAndTasksType.REVIEWS -> EmptyViewConfiguration.builder()
                    .imageResId(R.drawable.comments_empty)
                    .title(context.getString(R.string.comments_firstReviewTitle))
                    .hint(context.getString(R.string.comments_firstReviewText))
                    .build()
                CommentsAndTasksType.QUESTIONS -> EmptyViewConfiguration.builder()
                    .imageResId(R.drawable.comments_empty)
                    .title(context.getString(R.string.contribution_firstQuestion_title))
                    .hint(context.getString(R.string.contribution_firstQuestion_text))
                    .build()
                CommentsAndTasksType.TASKS -> EmptyViewConfiguration.builder()
                    .imageResId(R.drawable.tasks_empty)
                    .title(context.getString(R.string.task_no_content))
                    .build()
                CommentsAndTasksType.COMMENTS -> EmptyViewConfiguration.builder()
                    .imageResId(R.drawable.comments_empty)
                    .title(context.getString(R.string.comment_create))
                    .build()
                CommentsAndTasksType.POSTS -> EmptyViewConfiguration.builder()
                    .imageResId(R.drawable.ic_comment_200)
                    .title(context.getString(R.string.socialgroups_first_post_title))
                    .hint(context.getString(R.string.socialgroups_first_post_text))
                    .build()
            }
        }
    }
}
