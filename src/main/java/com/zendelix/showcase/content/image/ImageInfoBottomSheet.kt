/*
 * Shows information on one image in a bottom sheet: a static map for the image, a horizontal
 * gallery of related content, and a button that opens the image's full detail screen. The image
 * arrives through the arguments set in newInstance and is read in onCreate. onCreateView then uses
 * it for the map, the related-content query and the detail button. The class implements the
 * snippet list's item-click interface and forwards clicked snippets to NavigationHelper.
 */
package com.zendelix.showcase.content.image

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.views.StaticMapView
import com.zendelix.showcase.framework.dialog.BottomSheetFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.OoiDetailFragment

internal class ImageInfoBottomSheet : BottomSheetFragment(), SnippetListFragment.ItemClickListener {

    private var mapView: StaticMapView? = null
    private var detailsButton: StandardButton? = null

    /**
     * Assigned in onCreate, which runs before onCreateView, so the view code can rely on it.
     * Reading it earlier throws.
     */
    private lateinit var image: Image

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing bundle or image fails fast with IllegalArgumentException instead of showing an
        // empty sheet.
        image = arguments?.let {
            BundleUtils.getImage(it, ARGUMENT_IMAGE)
        } ?: throw IllegalArgumentException("Must not be started without image argument")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        LayoutHolder.inflate(R.layout.fragment_image_info_bottom_sheet_dialog, inflater, container).let { holder ->
            val topBar = holder.findView<Toolbar?>(R.id.toolbar)
            // The toolbar's back arrow closes the sheet rather than navigating anywhere.
            topBar?.apply {
                setNavigationIcon(R.drawable.ic_arrow_back_24dp)
                setNavigationContentDescription(R.string.back)
                setTitle(R.string.info)
                setTitleTextColor(ContextCompat.getColor(requireContext(), R.color.customer_colors__app_bar_text))
                setNavigationOnClickListener {
                    dismiss()
                }
            }

            mapView = holder.findView(R.id.static_map_view)
            // The map loads only if the layout contains its view. OAX, the Glide requests and the
            // formatter factory are created anew on each view creation.
            mapView?.let {
                val oax = OAX(requireContext())
                val glideRequests = OAGlide.with(this)
                val formatterFactory = FormatterFactory.FACTORY.create(requireContext())

                it.load(oax, glideRequests, formatterFactory, image)
            }

            // After recreation, the fragment manager restores the child list itself. This check
            // stops a second copy from being added on top.
            if (childFragmentManager.findFragmentById(R.id.fragment_container_list) == null) {
                childFragmentManager.beginTransaction().apply {
                    val galleryBuilder = SnippetGalleryFragment
                        .builder()
                        .setHeaderTitle(getString(R.string.relatedContent))
                        .setBackgroundColorResId(R.color.oa_gray_e7)
                        .setUseLargeHeaderPadding(true)

                    // The list uses the same gray background as the gallery header and shows a
                    // "nothing found" title when the query returns no items.
                    val bundleFactory = SnippetListFragment
                        .builder()
                        .setMode(5)
                        .setOrientation(LinearLayoutManager.HORIZONTAL)
                        .setEmptyView(
                            EmptyViewConfiguration.builder()
                                .title(getString(R.string.nothing_found_title))
                                .build()
                        )
                        .setBackgroundColor2(R.color.oa_gray_e7)

                    // The query is keyed by the image's id with ALL_CONTENTS, so the gallery may
                    // show related content of any type.
                    replace(
                        R.id.fragment_container_list,
                        galleryBuilder
                            .setBundleFactory(
                                bundleFactory.setQuery(
                                    RelatedQuery
                                        .builder()
                                        .id(image.id)
                                        .type(RelatedQuery.Type.ALL_CONTENTS)
                                        .build()
                                )
                            )
                            .build()
                    )
                }.commit()
            }

            detailsButton = holder.findView(R.id.btn_details)
            // The sheet is dismissed before the detail screen opens. If getMainActivity returns
            // null, the sheet still closes but nothing new is shown.
            detailsButton?.setOnClickListener {
                dismiss()
                getMainActivity()?.startActivityWithElements(
                    OoiDetailFragment.newInstance(image), null
                )
            }

            return holder.view
        }
    }

    /**
     * The tapped snippet is passed to NavigationHelper together with the list fragment it came
     * from.
     */
    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationHelper.showSnippetFragment(fragment, snippet)
    }

    companion object {
        private const val ARGUMENT_IMAGE = "image"

        @JvmStatic
        fun newInstance(image: Image): ImageInfoBottomSheet {
            // Stores the image under the same key that onCreate reads with BundleUtils.getImage.
            return Bundle().apply {
                BundleUtils.put(this, ARGUMENT_IMAGE, image)
            }.let {
                ImageInfoBottomSheet().apply {
                    arguments = it
                }
            }
        }
    }
}
