/*
 * Previews a related object's images in a primary pager, with a loading state and an optional
 * button for adding images. newInstance stores the RelatedOoi and the button flag; onCreate reads
 * them and gets the view model, and onCreateView binds the views. onActivityCreated shows BUSY and
 * observes the images for relatedOoi.id, so every emission runs through onImagesLoaded: null means
 * an error, an empty list hides the pager, and anything else binds the images and a click handler.
 * Reload and refresh ask the view model to load again, and the result arrives through the same
 * observer.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.viewmodel.RelatedImagesViewModel
import com.zendelix.showcase.content.ViewPagerPrimaryImageView
import com.zendelix.showcase.content.image.ImageFullscreenFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.modules.CommentEditFragment
import com.zendelix.showcase.modules.OoiListModuleFragment

/**
 * A preview for a community object's images.
 */
class ImagesPreviewFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance(
            relatedOoi: RelatedOoi,
            showCreateButton: Boolean,
        ): ImagesPreviewFragment {
            val args = Bundle().apply {
                BundleUtils.put(this, "relatedOoi", relatedOoi)
                this.putBoolean("show_create_button", showCreateButton)
            }

            return ImagesPreviewFragment().apply {
                arguments = args
            }
        }
    }

    private lateinit var viewModel: RelatedImagesViewModel
    private lateinit var relatedOoi: RelatedOoi
    private var showCreateButton: Boolean = true

    private var loadingStateView: LoadingStateView? = null
    private var primaryImageView: ViewPagerPrimaryImageView? = null
    private var createImageButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws IllegalArgumentException with this message when there are no arguments or they
        // lack a relatedOoi.
        relatedOoi = requireNotNull(arguments?.let { BundleUtils.getRelatedOoi(it, "relatedOoi") }) {
            "Must not be started without relatedOoi argument"
        }
        // The true fallback applies only when arguments is null; a bundle without the key yields
        // false from getBoolean.
        showCreateButton = arguments?.getBoolean("show_create_button") ?: true

        // Scoped to this fragment, so the view model and its loaded images outlive view
        // recreation.
        viewModel = ViewModelProvider(this).get(RelatedImagesViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_community_images_preview, inflater, container)
        loadingStateView = layoutHolder.findView<LoadingStateView?>(R.id.loading_state)?.apply {
            setOnReloadClickListener { onReloadClick(it) }
        }
        primaryImageView = layoutHolder.findView(R.id.view_pager_primary_image_view)
        // A hidden button still gets its click listener; only its visibility depends on the flag.
        createImageButton = layoutHolder.findView<Button?>(R.id.button_create_image)?.apply {
            if (!showCreateButton) {
                visibility = View.GONE
            }
        }?.apply {
            setOnClickListener { onCreateButtonClick(it) }
        }

        return layoutHolder.view
    }

    private fun onReloadClick(view: View) {
        viewModel.reload()
    }

    private fun onCreateButtonClick(view: View) {
        // A logged-in user opens the comment editor for an IMAGES contribution on this object;
        // anyone else gets the community dialog instead.
        MembershipGate.observeHasUser(this) { isLoggedIn ->
            if (isLoggedIn) {
                hostCallbacks.startActivityWithElements(
                    CommentEditFragment.FACTORY.create(null, CommentEditFragment.ContributionType.IMAGES, relatedOoi),
                    null
                )
            } else {
                NavigationHelper.showCommunityDialog(this@ImagesPreviewFragment)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // BUSY is shown before observing; the first emission replaces it with ERRONEOUS or IDLE.
        loadingStateView?.setState(LoadingStateView.LoadingState.BUSY)

        viewModel.getImages(relatedOoi.id).observe(lifecycleOwner) { images ->
            onImagesLoaded(images)
        }
    }

    private fun onImagesLoaded(images: List<Image>?) {
        // A null list is the failure signal, so the error state is shown and nothing is bound.
        images ?: run {
            loadingStateView?.setState(LoadingStateView.LoadingState.ERRONEOUS)
            return
        }

        loadingStateView?.setState(LoadingStateView.LoadingState.IDLE)

        if (images.isEmpty()) {
            primaryImageView?.visibility = View.GONE
            return
        }

        primaryImageView?.visibility = View.VISIBLE
        // The first image's id is passed as the one to show initially.
        primaryImageView?.bind(OAGlide.with(this), null, null, null, images.firstOrNull()?.id, images)
        // The branch depends only on the list size. With three images, a click on any of them
        // opens the gallery list (view type 4, not selectable, no action menus) holding all three;
        // with one image, indexOf gives 0.
        primaryImageView?.itemClickListener = { image ->
            val startModule = if (images.size > 1) {
                OoiListModuleFragment.newInstance(
                    R.string.gallery,
                    SnippetListFragment.builder()
                        .viewType(4)
                        .items(images)
                        .selectable(false)
                        .setActionMenus(*IntArray(0))
                )
            } else {
                // A single image opens directly in fullscreen
                ImageFullscreenFragment.newInstance(images, images.indexOf(image))
            }

            hostCallbacks.startActivityWithElements(startModule, primaryImageView?.getSharedElements())
        }
    }

    fun refresh() {
        // The refresh is skipped once the fragment is detached or its state is saved.
        if (!isDetached && !isStateSaved) {
            viewModel.forceRefresh()
        }
    }

}
