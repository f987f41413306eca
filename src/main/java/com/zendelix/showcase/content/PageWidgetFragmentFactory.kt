/*
 * Turns a page's list of widget items into fragments and queues them, in list order, on one
 * fragment transaction for a single container. Each item is passed to a private handler, whose
 * matching handle overload builds the fragment and its display settings, and createFragment reads
 * back whatever the handler stored. Both public addPageWidgets overloads end in one private loop.
 * That loop mixes separator fragments, the widget fragments and ad banners, and tags each widget
 * so that items already known to the fragment manager are skipped. The transaction is returned
 * without being committed, so the caller has to commit it.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import androidx.annotation.IdRes
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.project.PageWidgetButtonItem
import com.zendelix.sdk.objects.project.PageWidgetDatalistItem
import com.zendelix.sdk.objects.project.PageWidgetDividerItem
import com.zendelix.sdk.objects.project.PageWidgetGalleryItem
import com.zendelix.sdk.objects.project.PageWidgetImageItem
import com.zendelix.sdk.objects.project.PageWidgetItem
import com.zendelix.sdk.objects.project.PageWidgetItemAction
import com.zendelix.sdk.objects.project.PageWidgetMapItem
import com.zendelix.sdk.objects.project.PageWidgetTeaserItem
import com.zendelix.sdk.objects.project.PageWidgetTextItem
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.image.ImageSliderFragment
import com.zendelix.showcase.content.pagewidget.ButtonWidgetFragment
import com.zendelix.showcase.content.pagewidget.DividerWidgetFragment
import com.zendelix.showcase.content.pagewidget.PageWidgetTeaserFragment
import com.zendelix.showcase.content.pagewidget.StaticMapWidgetFragment
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.AdMobBannerFragment
import com.zendelix.showcase.framework.AdMobVisibility
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DividerConfig
import com.zendelix.showcase.framework.SnippetFragments

object PageWidgetFragmentFactory {

    /**
     * Holds the page type because the datalist handler changes its layout and menus for challenges
     * pages. One instance is made for each item, so the stored fragment never carries over from a
     * previous item.
     */
    private class PageWidgetItemHandler(private val projectPageType: ProjectPage.Type?) : PageWidgetItemAction {

        /**
         * Stays null until a handle method assigns it; the gallery handler leaves it null when the
         * appearance is null.
         */
        var fragment: BaseFragment? = null
            private set

        override fun handle(imageItem: PageWidgetImageItem) {
            fragment = ImageSliderFragment.newInstance(true,
                imageItem.title,
                imageItem.htmlText,
                CollectionUtils.wrap(imageItem.image),
                5,
                imageItem.isCollapsible)
        }

        /**
         * Text items reuse the image slider with no image list, so they render as a titled HTML
         * block.
         */
        override fun handle(textItem: PageWidgetTextItem) {
            fragment = ImageSliderFragment.newInstance(true,
                textItem.title,
                textItem.htmlText,
                null,
                textItem.isCollapsible)
        }

        /**
         * A list holding exactly one data id ignores the appearance. It shows up to 9 entries with
         * large header padding and no button; every other list size is configured by its
         * appearance below.
         */
        override fun handle(datalistItem: PageWidgetDatalistItem) {
            var maxVisibleCount = 5
            var buttonMode = false
            var centerSmallList = false
            var useLargeHeaderPadding = false
            var showCopyrights = false
            var horizontalOrientation = 0

            if (datalistItem.dataIds.size == 1) {
                maxVisibleCount = 9
                useLargeHeaderPadding = true
            } else {
                when (datalistItem.appearance) {
                    PageWidgetDatalistItem.Appearance.TILE_SLIDER,
                    PageWidgetDatalistItem.Appearance.TILE_SNIPPET -> {
                        maxVisibleCount = 3
                        buttonMode = true
                    }
                    PageWidgetDatalistItem.Appearance.SNIPPET_SLIDER_LARGE -> {
                        maxVisibleCount = 6
                        buttonMode = true
                    }
                    PageWidgetDatalistItem.Appearance.SINGLE_SLIDER,
                    PageWidgetDatalistItem.Appearance.IMAGE_SNIPPET -> {
                        maxVisibleCount = 7
                        showCopyrights = true
                    }
                    PageWidgetDatalistItem.Appearance.FLAT_SNIPPET -> {
                        maxVisibleCount = 8
                        showCopyrights = true
                    }
                    // List snippets set orientation 1 in both cases. On a challenges page the list
                    // is capped at a single entry with no button; elsewhere it shows up to 10
                    // centered entries with a button.
                    PageWidgetDatalistItem.Appearance.LIST_SNIPPET -> {
                        if (projectPageType == ProjectPage.Type.CHALLENGES_PAGE) {
                            horizontalOrientation = 1
                            maxVisibleCount = 1
                        } else {
                            horizontalOrientation = 1
                            buttonMode = true
                            centerSmallList = true
                            maxVisibleCount = 10
                        }
                    }
                    else -> {
                        maxVisibleCount = 5
                        buttonMode = true
                    }
                }
            }

            // Challenges pages get no item menu; all other pages attach the bookmark menu to list
            // items.
            fragment = SnippetGalleryFragment.builder()
                .setHeaderTitle(datalistItem.title)
                .setHeaderSubtitle(datalistItem.htmlText)
                .setShowButton(buttonMode)
                .setUseLargeHeaderPadding(useLargeHeaderPadding)
                .setBundleFactory(SnippetListFragment.newInstance()
                    .setMaxVisibleCount(maxVisibleCount)
                    .setCenterSmallList(centerSmallList)
                    .setShowCopyrights(showCopyrights)
                    .setItemsLongClickable(false)
                    .setMenuIds(*(if (projectPageType == ProjectPage.Type.CHALLENGES_PAGE) intArrayOf() else intArrayOf(R.menu.bookmark_menu)))
                    .setDataIds(CollectionUtils.asIdList(datalistItem.dataIds))
                    .setOrientation(horizontalOrientation))
                .build()
        }

        override fun handle(pageWidgetTeaserItem: PageWidgetTeaserItem) {
            fragment = PageWidgetTeaserFragment.newInstance(pageWidgetTeaserItem)
        }

        override fun handle(pageWidgetMapItem: PageWidgetMapItem) {
            fragment = StaticMapWidgetFragment.newInstance(pageWidgetMapItem)
        }

        override fun handle(pageWidgetDividerItem: PageWidgetDividerItem) {
            fragment = DividerWidgetFragment.newInstance(pageWidgetDividerItem)
        }

        override fun handle(pageWidgetButtonItem: PageWidgetButtonItem) {
            fragment = ButtonWidgetFragment.newInstance(pageWidgetButtonItem)
        }

        override fun handle(pageWidgetGalleryItem: PageWidgetGalleryItem) {
            var maxVisibleCount: Int
            var showCopyrights: Boolean

            when (pageWidgetGalleryItem.appearance) {
                PageWidgetGalleryItem.Appearance.GALLERY_TEASER_LARGE,
                PageWidgetGalleryItem.Appearance.GALLERY_SINGLE_SLIDER -> {
                    maxVisibleCount = 7
                    showCopyrights = true
                }
                PageWidgetGalleryItem.Appearance.GALLERY_SLIDER_MEDIUM -> {
                    maxVisibleCount = 6
                    showCopyrights = true
                }
                PageWidgetGalleryItem.Appearance.GALLERY_SQUARE_GRID -> {
                    maxVisibleCount = 3
                    showCopyrights = false
                }
                // Returning here leaves fragment null, so no widget fragment is added for this
                // item, although its divider and banner slot still apply.
                null -> return
            }

            fragment = SnippetGalleryFragment.builder()
                .setHeaderTitle(pageWidgetGalleryItem.title)
                .setShowButton(false)
                .setBundleFactory(SnippetListFragment.newInstance()
                    .setMaxVisibleCount(maxVisibleCount)
                    .setShowCopyrights(showCopyrights)
                    .setItemsLongClickable(false)
                    .setDataIds(CollectionUtils.asIdList(pageWidgetGalleryItem.dataIds))
                    .setSwipeToRefresh(false)
                    .setShowTitles(false)
                    .setOrientation(RecyclerView.HORIZONTAL))
                .build()
        }
    }

    /**
     * Returns null when the item's apply call leads to no handle method setting a fragment.
     */
    private fun createFragment(item: PageWidgetItem, type: ProjectPage.Type?): BaseFragment? {
        val pageWidgetItemHandler = PageWidgetItemHandler(type)
        item.apply(pageWidgetItemHandler)
        return pageWidgetItemHandler.fragment
    }

    /**
     * Variant for a plain container id. It uses no page type, always starts a new transaction, and
     * keeps banners on through the private default.
     */
    @JvmStatic
    fun addPageWidgets(context: Context,
                       items: List<PageWidgetItem>,
                       fragmentManager: FragmentManager,
                       @IdRes containerIdRes: Int,
                       idPrefix: String?): FragmentTransaction {
        return addPageWidgets(context, items, null, fragmentManager, null, containerIdRes, idPrefix)
    }

    /**
     * Uses the layout's view id as the fragment container. A non-null transaction is extended
     * instead of a new one being started.
     */
    @JvmStatic
    fun addPageWidgets(context: Context,
                       items: List<PageWidgetItem>,
                       projectPageType: ProjectPage.Type?,
                       fragmentManager: FragmentManager,
                       transaction: FragmentTransaction?,
                       linearLayout: LinearLayout,
                       fragmentTagPrefix: String,
                       addBanners: Boolean = true): FragmentTransaction {
        return addPageWidgets(context, items, projectPageType, fragmentManager, transaction, linearLayout.id, fragmentTagPrefix, addBanners)
    }

    private fun addPageWidgets(context: Context,
                               pageWidgetItems: List<PageWidgetItem>,
                               type: ProjectPage.Type? = null,
                               fragmentManager: FragmentManager,
                               transaction: FragmentTransaction?,
                               @IdRes containerIdRes: Int,
                               idPrefix: String?,
                               addBanners: Boolean = true): FragmentTransaction {
        // Reusing a given transaction lets callers batch page widgets with their own fragment
        // operations into one commit.
        var ft = transaction

        if (ft == null) {
            ft = fragmentManager.beginTransaction()
        }

        // Banner index starts at 1 and grows only when a banner is actually added, so skipped
        // items do not use up a number.
        var adCount = 1
        // For an empty list this is -1, the range is empty, and the transaction comes back
        // unchanged.
        val count = pageWidgetItems.size - 1
        for (i in 0..count) {
            val pageWidgetItem = pageWidgetItems[i]
            // With prefix "page" the tags are "page_0", "page_1" and so on; with no prefix they
            // are just "0", "1". Two calls on the same fragment manager with equal prefixes
            // therefore share tags.
            val tag = idPrefix?.let { "${it}_$i" } ?: "$i"

            // A widget whose tag is already found is skipped entirely, divider and banner
            // included, which keeps a repeated call from stacking duplicates.
            if (fragmentManager.findFragmentByTag(tag) == null) {
                val fragment = createFragment(pageWidgetItem, type)

                // no divider directly after a text widget
                if (i == 0 || pageWidgetItems[i - 1].type != PageWidgetItem.Type.TEXT) {
                    // The divider is added untagged and before the widget, so it appears above it
                    // in the container.
                    ft.add(containerIdRes, SnippetFragments.newInstance(DividerConfig.builder()
                            .setInset(64)
                            .setDrawLast(false)
                            .setMargin(16)
                            .setGravity(Gravity.NO_GRAVITY)
                            .build(context)))
                }

                if (fragment != null) {
                    ft.add(containerIdRes, fragment, tag)
                }

                // a banner after every third widget
                if (addBanners && (i + 1) % 3 == 0) {
                    // A null page type, like any non-discover type, gets the external banner.
                    val bannerType = when (type) {
                        ProjectPage.Type.DISCOVER_PAGE -> AdMobVisibility.BannerType.DISCOVER
                        else -> AdMobVisibility.BannerType.EXTERNAL
                    }
                    ft.add(containerIdRes, AdMobBannerFragment.create(bannerType, adCount++))
                }
            }
        }

        return ft
    }
}
