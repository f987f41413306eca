/*
 * Shows one user's profile as a module fragment. The companion factories store the user id, title
 * and optional image and shared-element tag in the arguments. onCreate requires the id and records
 * other users' profiles as recently viewed. onCreateView finds the views and collects the
 * ProfileViewBinder sections. onActivityCreated then observes the view model's user, and showUser
 * binds every section to it and adds the latest-tours and regions galleries as child fragments.
 * The loaded user is kept so that the edit button, section actions and shared-element transitions
 * can use it later.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.community.query.content.ToursContentQuery
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.community.userprofile.ProfileAction
import com.zendelix.showcase.community.userprofile.ProfileActionListener
import com.zendelix.showcase.community.userprofile.ProfileViewBinder
import com.zendelix.showcase.community.userprofile.ActionableProfileView
import com.zendelix.showcase.community.userprofile.views.UserProfilePrimaryImageView
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.SnippetFragments
import com.zendelix.showcase.framework.DividerConfig
import com.zendelix.showcase.framework.animation.ImageKeys
import com.zendelix.showcase.framework.extensions.UserUtils
import com.zendelix.showcase.framework.extensions.getChildViews
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.viewmodel.UserProfileViewModel

class UserProfileModule : ModuleFragment(), ProfileActionListener, SnippetListFragment.ItemClickListener,
    SnippetGalleryFragment.SnippetGalleryListener, ImageKeys.SharedElementProvider {

    companion object {

        @JvmStatic
        fun newInstance(context: Context, userId: String): UserProfileModule {
            // The title is chosen from the id, so callers only need a context and an id; no image
            // is preloaded.
            return create(context, userId)
        }

        @JvmStatic
        fun newInstanceForUser(context: Context, user: User): UserProfileModule {
            // The profile image id is forwarded but no shared-element tag is, so onCreateView does
            // not preload the image for this path.
            return create(context, user.id, UserUtils.getProfileImage(user)?.id)
        }

        @JvmStatic
        fun newInstanceForAuthor(author: Author): UserProfileModule {
            return newInstanceForAuthorWithSection(author, null)
        }

        @JvmStatic
        fun newInstanceForAuthorWithSection(author: Author, sectionName: String? = null): UserProfileModule {
            // Here the author's name becomes the module title directly, so no Context is needed to
            // resolve a string resource.
            return createWithArguments(author.name, author.id, author.profileImageId, sectionName)
        }

        @JvmStatic
        fun create(
            context: Context, userId: String, imageId: String? = null, sharedElementRefTag: String? = null
        ): UserProfileModule {
            // Own and foreign profiles share one fragment, and the title is the only difference at
            // creation: the default local id gives the "my profile" string and any other id gives
            // the generic profile string.
            val moduleTitle: String = if (userId == UserProfileRepository.userProfileDefaultLocalId()) {
                context.getString(R.string.community_myProfile)
            } else {
                context.getString(R.string.profile)
            }
            return createWithArguments(moduleTitle, userId, imageId, sharedElementRefTag)
        }

        @JvmStatic
        fun createWithArguments(
            moduleTitle: String?,
            userId: String?,
            imageId: String?,
            sharedElementRefTag: String?
        ): UserProfileModule {
            val args = Bundle()
            args.putString("module_title", moduleTitle)
            args.putString("user_id", userId)
            // Optional keys are written only when present, so an absent value later reads back as
            // a null getString rather than a stored null.
            imageId?.let { args.putString("image_id", imageId) }
            sharedElementRefTag?.let { args.putString("shared_element_ref_tag", sharedElementRefTag) }
            val fragment = UserProfileModule()
            fragment.arguments = args
            return fragment
        }

    }

    /**
     * Both lateinit fields are set in onCreate, so they must not be touched before it runs.
     */
    private lateinit var viewModel: UserProfileViewModel
    private lateinit var formatter: FormatterFactory

    private var toolbar: Toolbar? = null
    private var loadingState: LoadingStateView? = null
    private var publicMessageView: TextView? = null
    private var editButton: FloatingActionButton? = null
    /**
     * Filled in onCreateView and read by showUser and getSharedElements; it stays null until the
     * view exists.
     */
    private var sections: List<ProfileViewBinder>? = null
    /**
     * Set on the first non-null emission; until then the edit button and onAction do nothing.
     */
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[UserProfileViewModel::class.java]
        formatter = FormatterFactory.FACTORY.create(requireContext())

        // The user id is a hard precondition, and creating the module without it throws
        // immediately.
        val userId = arguments?.getString("user_id")
            ?: throw RuntimeException("Cant be started without id argument")

        // Add other users' profiles to the recently viewed basket on first creation
        if (savedInstanceState == null && userId != UserProfileRepository.userProfileDefaultLocalId()) {
            RepositoryManager.instance(context).baskets
                .updateItems(
                    BasketsRepository.BasketId.RECENTLY_VIEWED.getLocalId(),
                    BasketsRepository.Utils.BasketOp.ADD,
                    userId
                )
                .async(null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_user_profile_module, inflater, container)

        toolbar = holder.findView(R.id.toolbar)
        bindToolbar(toolbar)

        loadingState = holder.findView(R.id.loading_state)

        publicMessageView = holder.findView(R.id.user_profile_public_message)

        editButton = holder.findView<FloatingActionButton>(R.id.fab_edit)?.apply {
            setOnClickListener {
                // A click before the user has loaded is ignored, because the edit screen needs the
                // full User object.
                user?.let {
                    hostCallbacks.showFragment(
                        EditUserProfileFragment.newInstance(getString(R.string.profile_edit), it),
                        null
                    )
                }
            }
        }

        // Collect child views that implement ProfileViewBinder
        val viewBinders = holder.findView<ViewGroup>(R.id.content_container)?.getChildViews()
            ?.filterIsInstance(ProfileViewBinder::class.java)
        // Only direct children of content_container that implement ProfileViewBinder become
        // sections; other views are not bound.
        sections = viewBinders

        // Load the primary image right away, tagged for the shared element transition
        val imageId = arguments?.getString("image_id")
        val sharedElementRefTag = arguments?.getString("shared_element_ref_tag")
        // Both the image id and the tag are needed, so the image is loaded early only when a
        // caller supplied a shared-element tag.
        if (imageId != null && sharedElementRefTag != null) {
            holder.findView<UserProfilePrimaryImageView>(R.id.user_primary_image)
                ?.loadImage(OAGlide.with(this), imageId, sharedElementRefTag)
        }

        return holder.view.apply {
            markInsetsApplied(this)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val userId = arguments?.getString("user_id") ?: return

        loadingState?.setState(LoadingStateView.LoadingState.BUSY)
        // The observer is scoped to the view lifecycle, and every emission rebinds the whole
        // screen, so showUser must tolerate running several times.
        viewModel.getUser(userId).observe(viewLifecycleOwner) { user ->
            if (user != null) {
                loadingState?.setState(LoadingStateView.LoadingState.IDLE)
                this.user = user
                showUser(user)
            } else {
                loadingState?.setState(LoadingStateView.LoadingState.ERRONEOUS)
                loadingState?.setMessage(context?.getString(R.string.action_try_reload))
                // The retry goes through viewModel.refresh(); any value that getUser's data then
                // emits reaches this same observer.
                loadingState?.setOnReloadClickListener { viewModel.refresh() }
            }
        }
    }

    private fun showUser(user: User) {
        val requestManager = OAGlide.with(this)

        // Comparing with the default local id separates the signed-in user's own profile, which is
        // editable and shows the public-message note, from everyone else's.
        if (user.id != UserProfileRepository.userProfileDefaultLocalId()) {
            // For example, a null first name and the last name "Berg" give " Berg", trimmed to
            // "Berg"; if both names are null the result is blank, and user.title is used instead.
            toolbar?.title = "${user.firstName ?: ""} ${user.lastName ?: ""}".trim().takeIf { it.isNotBlank() } ?: user.title
            editButton?.hide()
            publicMessageView?.setVisibility(View.GONE)
        } else {
            editButton?.show()
            publicMessageView?.setVisibility(View.VISIBLE)
        }

        // Every section receives the same request manager, formatter and user, and only sections
        // that implement ActionableProfileView route their actions back to onAction.
        sections?.forEach { section ->
            section.bind(getOax(), requestManager, formatter, user)
            if (section is ActionableProfileView) {
                section.setActionListener(this)
            }
        }

        childFragmentManager.beginTransaction().apply {
            // Add latest tours
            if (user.stats != null && user.stats!!.publishedToursCount > 0) {
                // Only the gallery carries a tag, and its presence also guards the untagged
                // dividers around it. Repeated emissions or restored child fragments therefore do
                // not stack a second set.
                if (childFragmentManager.findFragmentByTag("latest_tours") == null) {
                    val divider = DividerConfig.builder().setInset(32).build(requireContext())
                    add(
                        R.id.latest_tours_container, SnippetFragments.newInstance(divider)
                    )
                    add(
                        R.id.latest_tours_container, SnippetGalleryFragment.builder()
                            .setHeaderTitle(getString(R.string.recentlyEditedPublicProfile))
                            .setAutoHideIfEmpty(true)
                            .setShowButton(true)
                            .setBundleFactory(
                                SnippetListFragment.showAdView()
                                    .query(ToursContentQuery.builder().userId(user.id).build())
                                    .setMaxVisibleCount(5)
                                    .orientation(0)
                            )
                            .build(), "latest_tours"
                    )
                    // This divider has a different shape from the one above it: it draws its last
                    // line, has a 16 margin, no end inset and gravity 80, and it closes the block
                    // under the gallery.
                    val placeholderDivider =
                        DividerConfig.builder().setInset(32).setDrawLast(true).setMargin(16).setEndInset(0).setGravity(80)
                            .build(context)
                    add(R.id.latest_tours_container, SnippetFragments.newInstance(placeholderDivider))
                }
            }

            // Add regions
            val regions = user.regions
            // The regions block appears only for a non-empty list, and the same tag check keeps it
            // from being added twice.
            if (regions.isNotEmpty() && childFragmentManager.findFragmentByTag("favored_regions") == null) {
                // The travel-guide flag decides both whether the gallery shows its button and
                // whether the region items can be clicked.
                val isTravelGuide = resources.getBoolean(R.bool.travel_guide__enabled)
                val divider = DividerConfig.builder().setInset(32).build(context)
                add(R.id.content_container, SnippetFragments.newInstance(divider))
                add(
                    R.id.content_container, SnippetGalleryFragment.builder()
                        .setHeaderTitle(getString(R.string.regions))
                        .setShowButton(isTravelGuide)
                        .setBundleFactory(
                            SnippetListFragment.showAdView()
                                .clickable(isTravelGuide)
                                .menuIds(IntArray(0))
                                .setMaxVisibleCount(3)
                                .orientation(0)
                                .ids(CollectionUtils.asIdList(user.regions))
                        )
                        .build(), "favored_regions"
                )
            }
        }.apply {
            // The transaction is committed only when it holds operations and isFragmentSafe
            // accepts this fragment; otherwise it is dropped.
            if (!isEmpty && isFragmentSafe(this@UserProfileModule)) {
                commit()
            }
        }
    }

    override fun onAction(action: ProfileAction) {
        user?.let {
            // Each action receives this fragment, the loaded user and the current shared-element
            // views, so it can open its target with a transition.
            action.open(this, it, getSharedElements())
        }
    }

    override fun onGalleryClick(fragment: SnippetGalleryFragment) {
        NavigationHelper.showSnippetList(this, fragment)
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationHelper.showSnippetFragment(fragment, snippet)
    }

    /**
     * The extras are forwarded to every section that is a SharedElementProvider, and the pairs
     * from all of them are concatenated. The result is an empty list before the view is created or
     * when no section provides elements.
     */
    override fun getSharedElements(vararg extras: Any): List<Pair<View, String>> {
        val pairs = mutableListOf<Pair<View, String>>()
        sections?.forEach { section ->
            (section as? ImageKeys.SharedElementProvider)
                ?.getSharedElements(*extras)
                ?.let { pairs.addAll(it) }
        }
        return pairs
    }

}
