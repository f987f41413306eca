package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.viewmodel.ProjectPageViewModel
import com.zendelix.showcase.content.PageWidgetFragmentFactory
import com.zendelix.showcase.content.image.ImageSliderFragment
import com.zendelix.showcase.content.projectpage.ProjectPageAction
import com.zendelix.showcase.content.projectpage.ProjectPageActionListener
import com.zendelix.showcase.content.projectpage.ProjectPageSection
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.AdMobVisibility
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.ResourceUtils
import com.zendelix.showcase.framework.extensions.getChildViews
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.AdMobView
import com.zendelix.showcase.framework.views.LoadingStateView

class DiscoverPageModuleFragment : ModuleFragment(),
    ImageSliderFragment.ImageClickListener,
    ProjectPageActionListener,
    SnippetListFragment.ItemClickListener,
    SnippetGalleryFragment.SnippetGalleryListener {

    fun isDefaultEnabled(): Boolean {
        return false
    }

    private lateinit var viewModel: ProjectPageViewModel
    private lateinit var formatter: FormatterFactory
    private var discoverPage: ProjectPage? = null

    /**
     * 0 means no page has been loaded. It is also the value stored after a null page.
     */
    private var lastLoadedHashCode: Int = 0

    private var loadingStateView: LoadingStateView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var contentContainer: ViewGroup? = null
    private var adMobView: AdMobView? = null
    private var contentSections: MutableList<ProjectPageSection>? = null
    private var mainContainer: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(ProjectPageViewModel::class.java)
        formatter = FormatterFactory.FACTORY.create(requireContext())

        // Arguments are guaranteed non-null for later readers of this fragment.
        if (arguments == null) {
            arguments = Bundle()
        }

        // The hash survives recreation, so after a configuration change the restored child
        // fragments are kept instead of rebuilt when the same page is delivered again.
        lastLoadedHashCode =
            savedInstanceState?.getInt(STATE_LAST_LOADED_PROJECT_PAGE_HASH_CODE, 0) ?: 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_discover_page_module, inflater, container).apply {
            val toolbar = findView<Toolbar>(R.id.toolbar)
            bindToolbar(toolbar)

            val resourceId = ResourceUtils.getResourceId(requireContext(), "discover__header_logo", "drawable")
            // A resource id of 0 means the drawable does not exist, so the text title is kept.
            // When the logo exists, the title is cleared so only the centered logo shows.
            if (resourceId != 0) {
                toolbar.title = ""

                val imageView = ImageView(this@DiscoverPageModuleFragment.context).apply {
                    setImageResource(resourceId)
                    adjustViewBounds = true
                }

                toolbar.addView(imageView, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }

            swipeRefreshLayout = findView<SwipeRefreshLayout>(R.id.swipe_refresh_layout).also {
                // The pull distance is 180dp, converted to pixels for the current screen density.
                it?.setDistanceToTriggerSync(DisplayUtils.dpToPixelSize(requireContext(), 180f))
                it?.setOnRefreshListener {
                    refreshPage()
                }
            }

            loadingStateView = findView<LoadingStateView>(R.id.loading_state).also {
                it?.setOnReloadClickListener { onReloadClick(it) }
            }
            loadingStateView?.state = LoadingStateView.LoadingState.BUSY
            contentContainer = findView<ViewGroup>(R.id.discover_content_container)
            contentSections = mutableListOf()

            mainContainer = findView<LinearLayout>(R.id.discover_content_main_container)?.also { linearLayout ->
                val padding = LayoutBuilder.getSidePadding(requireActivity())
                linearLayout.setPadding(padding, linearLayout.paddingTop, padding, linearLayout.paddingBottom)
            }
            // Only direct children that implement ProjectPageSection are collected. They are bound
            // with page data each time a page loads.
            mainContainer?.let { container ->
                container.getChildViews()?.forEach { child ->
                    if (child is ProjectPageSection) {
                        contentSections?.add(child) ?: return@forEach
                    }
                }
            }

            adMobView = findView<AdMobView>(R.id.ad_view_top)

            // The inset flag is set on the main container after its side padding has been applied
            // above.
            markInsetsApplied(mainContainer)
        }

        return layoutHolder.view
    }

    private fun refreshPage() {
        viewModel.refresh()
    }

    private fun onReloadClick(view: View) {
        viewModel.load()
        // The busy state is set right away, since the result comes back through the page observer.
        loadingStateView?.state = LoadingStateView.LoadingState.BUSY
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The observer calls populateContent on every emission, including null. Null is treated as
        // a load error.
        viewModel.page.observe(lifecycleOwner) { page ->
            populateContent(page)
        }
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationHelper.showSnippetFragment(fragment, snippet)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_LAST_LOADED_PROJECT_PAGE_HASH_CODE, lastLoadedHashCode)

        super.onSaveInstanceState(outState)
    }

    private fun populateContent(page: ProjectPage?) {
        // Skips the update once the fragment can no longer run child transactions safely.
        if (!isFragmentSafe(this)) {
            return
        }

        val fragmentManager = childFragmentManager
        // child fragments are only rebuilt when a different page arrives
        val isSamePage = (page != null && page.hashCode() == lastLoadedHashCode)
        lastLoadedHashCode = page?.hashCode() ?: 0
        this.discoverPage = page

        var transaction = childFragmentManager.beginTransaction()

        if (!isSamePage) {
            // Every child fragment is removed when a different page arrives, so widgets from the
            // previous page never stay next to the new ones. The removal goes into the same
            // transaction as the additions, so both take effect in one commit.
            fragmentManager.fragments.reversed().forEach { fragment ->
                transaction.remove(fragment)
            }
        }

        if (page != null) {
            // The header shows at most one of three widgets: featured items take precedence, then
            // a single primary image, then a gallery of several images.
            if (!page.featured.isNullOrEmpty()) {
                val snippetGalleryFragment = SnippetGalleryFragment.builder()
                    .setBundleFactory(
                        SnippetListFragment.builder()
                            .setMode(7)
                            .setIds(CollectionUtils.asIdList(page.featured))
                            .setShowCopyrights(true)
                            .setPadding(0, 0, 0, DisplayUtils.dpToPixelSize(requireContext(), 16f))
                            .setBackgroundColor2(R.color.oa_gray_background)
                            .setOrientation(LinearLayoutManager.HORIZONTAL)
                    ).build()

                if (!isSamePage) {
                    transaction.add(
                        R.id.discover_content_header_container,
                        snippetGalleryFragment,
                        TAG_FEATURED_GALLERY
                    )
                }
            }
            else if (page.primaryImage != null && page.images?.size == 1) {
                // A page with exactly one image and a primary image gets a slider that holds only
                // the primary image, rebuilt from its id.
                val imagesFragment = ImageSliderFragment.newInstance(
                    true,
                    null, null, CollectionUtils.wrap(
                        Image.builder()
                            .id(page.primaryImage?.id)
                            .build()
                    )
                )
                if (!isSamePage) {
                    transaction.add(
                        R.id.discover_content_header_container,
                        imagesFragment,
                        TAG_PRIMARY_IMAGE
                    )
                }
            }
            else if ((page.images?.size ?: 0) > 1) {
                val snippetGalleryFragment = SnippetGalleryFragment.builder()
                    .setBundleFactory(
                        SnippetListFragment.builder()
                            .setMode(7)
                            .setImages(page.images)
                            .setShowCopyrights(true)
                            .setPadding(0, 0, 0, DisplayUtils.dpToPixelSize(requireContext(), 16f))
                            .setBackgroundColor2(R.color.oa_gray_background)
                            .setOrientation(LinearLayoutManager.HORIZONTAL)
                    ).build()

                if (!isSamePage) {
                    transaction.add(
                        R.id.discover_content_header_container,
                        snippetGalleryFragment,
                        TAG_IMAGES
                    )
                }
            }

            if (!isSamePage) {
                page.basic?.forEachIndexed { index, pageContent ->
                    val container = mainContainer
                    if (container != null) {
                        // addPageWidgets returns the transaction to keep using, so the variable is
                        // reassigned rather than reused. The tag prefix combines the page hash and
                        // the block index, for example "12345_0_" for the first basic block.
                        transaction = PageWidgetFragmentFactory.addPageWidgets(
                            requireContext(),
                            pageContent.items,
                            page.type,
                            fragmentManager,
                            transaction,
                            container,
                            "${ page.hashCode() }_${ index }_"
                        )
                    }
                }
            }

            // Loading state and section binding are deferred until the transaction has committed,
            // so sections bind only after the child fragments have been added or removed.
            transaction.runOnCommit {
                onPageLoaded(page)
            }
        } else {
            transaction.runOnCommit {
                onPageError()
            }
        }

        // The transaction is committed even when it holds no operations, because the runOnCommit
        // callback still has to run to leave the busy state.
        transaction.commit()
    }

    private fun onPageLoaded(page: ProjectPage?) {
        loadingStateView?.state = LoadingStateView.LoadingState.IDLE
        swipeRefreshLayout?.isRefreshing = false
        contentContainer?.visibility = View.VISIBLE

        // Each section gets the same page along with this fragment as its action listener. The ad
        // visibility call runs once for each section.
        contentSections?.forEach { section ->
            section.bind(oax, formatter, page)
            section.setActionListener(this)
            AdMobVisibility.applyToFragment(this@DiscoverPageModuleFragment, adMobView)
        }
    }

    private fun onPageError() {
        contentContainer?.visibility = View.GONE
        loadingStateView?.state = LoadingStateView.LoadingState.ERRONEOUS
    }

    override fun onGalleryClick(fragment: SnippetGalleryFragment) {
        NavigationHelper.showSnippetList(this, fragment)
    }

    override fun onImageClicked(fragment: ImageSliderFragment, images: List<Image>, image: Image) {
        ImageSliderFragment.openImage(this, fragment, images, image)
    }

    override fun onAction(action: ProjectPageAction) {
        // Actions are ignored until a page has been delivered.
        discoverPage?.let { action.perform(this, it, null) }
    }

    companion object {
        private const val TAG_PRIMARY_IMAGE = "primaryImage"
        private const val TAG_IMAGES = "images"
        private const val TAG_FEATURED_GALLERY = "featured"

        private const val STATE_LAST_LOADED_PROJECT_PAGE_HASH_CODE = "state_last_loaded-project_page_hash_code"
    }
}
