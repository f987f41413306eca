/*
 * Embeds a preview list of comments for the `RelatedOoi` passed in the arguments. It shows at most
 * two items, plus buttons to see all of them or to add a new post. `onCreateView` adds one
 * `RelatedContentFragment` child under a fixed tag, and the rest of the code finds that child
 * again by the same tag. The child's load callback decides whether "show further posts" appears,
 * and its click callbacks are forwarded to `NavigationHelper`. Creating a post first checks for a
 * logged-in user.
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
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.map.overlay.PagedResult
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.related.RelatedContentFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.modules.CommentEditFragment
import com.zendelix.showcase.modules.CommentsAndTasksFragment

/**
 * Container [BaseFragment] to show the posts related to a [RelatedOoi]
 */
class RelatedPostsFragment : BaseFragment(),
    RelatedContentFragment.OnItemsLoadedListener,
    RelatedContentFragment.OnItemClickListener {

    /**
     * Both values are required by `onCreate`: without the related item that method throws, and the
     * button flag is read from the same bundle.
     */
    companion object Factory {
        @JvmStatic
        fun newInstance(
            relatedOoi: RelatedOoi,
            showCreateButton: Boolean
        ): RelatedPostsFragment {
            val bundle = Bundle()
            BundleUtils.put(bundle, "relatedOoi", relatedOoi)
            bundle.putBoolean("show_create_button", showCreateButton)
            return RelatedPostsFragment().apply {
                arguments = bundle
            }
        }
    }


    private lateinit var relatedOoi: RelatedOoi

    private var showFurtherPostsButton: Button? = null
    private var createPostButton: Button? = null

    private var showCreateButton = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fails fast if there are no arguments or the item cannot be read from them, since every
        // later step uses `relatedOoi`.
        relatedOoi = arguments?.let {
            BundleUtils.getRelatedOoi(it, "relatedOoi")
        } ?: throw IllegalArgumentException("Must not be started without relatedOoi argument")

        // A present bundle without the key gives false, as `Bundle.getBoolean` does. Only missing
        // arguments fall back to true.
        showCreateButton = arguments?.getBoolean("show_create_button") ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = LayoutHolder.inflate(R.layout.fragments_post, inflater, container)

        // The tag lookup prevents adding a second list when the view is recreated and the child
        // manager has already restored the first one.
        if (isFragmentSafe() && childFragmentManager.findFragmentByTag("posts_fragment") == null) {
            val emptyViewConfiguration = EmptyViewConfiguration.builder()
                .message(requireContext().getString(R.string.socialgroups_first_post_text))
                .showButton(false)
                .build()

            val query = RelatedQuery.builder()
                .id(relatedOoi.id)
                .type(RelatedQuery.Type.COMMENTS)
                .sortBy(RelatedQuery.SortBy.CREATED_AT)
                .build()

            val fragment = RelatedContentFragment.builder()
                .setQuery(query)
                .setEmptyViewConfig(emptyViewConfiguration)
                .setSwipeToRefresh(false)
                .setNestedScrollingEnabled(false)
                .setMaxVisibleItems(2)
                .build()

            // `commitAllowingStateLoss` lets the add go through even after state was saved. In
            // that case the child may not be restored later.
            childFragmentManager.beginTransaction()
                .add(R.id.comments_fragment_container, fragment, "posts_fragment")
                .commitAllowingStateLoss()
        }

        showFurtherPostsButton = root.findView(R.id.button_show_further_posts)
        // Starts hidden and is only shown by `onItemsLoaded` once the total count is known.
        showFurtherPostsButton?.visibility = View.GONE
        showFurtherPostsButton?.setOnClickListener { onShowFurtherPostsClicked(it) }

        createPostButton = root.findView(R.id.button_create_post)
        if (!showCreateButton) {
            createPostButton?.visibility = View.GONE
        }
        createPostButton?.setOnClickListener { onCreatePostClicked(it) }


        return root.view
    }

    /**
     * Opens the full comment list for the same item and carries the create-button flag over to it.
     */
    private fun onShowFurtherPostsClicked(v: View?) {
        hostCallbacks.let { host ->
            host.startActivityWithElements(
                CommentsAndTasksFragment.create(
                    CommentsAndTasksFragment.CommentsAndTasksType.COMMENTS,
                    relatedOoi,
                    showCreateButton
                ),
                null
            )
        }
    }

    /**
     * With a user it opens the post editor for this item. Without one it shows the community
     * dialog, and nothing is created.
     */
    private fun onCreatePostClicked(v: View?) {
        MembershipGate.observeHasUser(this) { hasUser ->
            if (hasUser) {
                hostCallbacks.let { host ->
                    host.startActivityWithElements(
                        CommentEditFragment.FACTORY.createDefault(
                            null,
                            CommentEditFragment.ContributionType.POST,
                            relatedOoi
                        ),
                        null
                    )
                }
            } else {
                NavigationHelper.showCommunityDialog(this)
            }
        }
    }

    override fun onAuthorClick(commentsFragment: RelatedContentFragment, item: OoiDetailed, author: Author) {
        NavigationHelper.showAuthor(this, author, item.id, commentsFragment.getSharedElements(item))
    }

    override fun onImageClick(commentsFragment: RelatedContentFragment, item: OoiDetailed, position: Int) {
        NavigationHelper.showImage(this, item, position, commentsFragment.getSharedElements(item))
    }

    override fun onItemClick(fragment: RelatedContentFragment, item: OoiDetailed) {
        NavigationHelper.showDetailedItem(this, item)
    }

    override fun onEditClick(fragment: RelatedContentFragment, item: OoiDetailed) {
        NavigationHelper.showAnswerForm(this, item)
    }

    /**
     * Passes `showCreateButton` on, so the answers screen keeps the same create setting as this
     * one.
     */
    override fun onShowAnswersClick(fragment: RelatedContentFragment, item: OoiDetailed) {
        NavigationHelper.showAnswers(this, item, showCreateButton)
    }

    /**
     * A null result or pager counts as 0. For example, a total of 3 shows the button, while 2 or
     * fewer hide it, since up to two posts fit in the preview.
     */
    override fun onItemsLoaded(fragment: RelatedContentFragment, result: PagedResult<OoiDetailed>?) {
        showFurtherPostsButton?.let {
            it.visibility = if ((result?.pager?.totalCount ?: 0) > 2) View.VISIBLE else View.GONE
        }
    }

    /**
     * Does nothing when the fragment is not safe to use or the tagged child is missing or of
     * another type. Otherwise it removes the child's empty view.
     */
    fun refreshPosts() {
        if (!isFragmentSafe()) {
            return
        }

        (childFragmentManager.findFragmentByTag("posts_fragment") as? RelatedContentFragment)
            ?.removeEmptyView()
    }
}
