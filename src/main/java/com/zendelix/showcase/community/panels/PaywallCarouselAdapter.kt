/*
 * Feeds a pager with one page per knowledge panel plus a trailing comparison page. Built pages are
 * kept by position so that callers can highlight one page or set a page's bottom placeholder
 * height.
 */
package com.zendelix.showcase.community.panels

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage

class PaywallCarouselAdapter(private val context: Context) : PagerAdapter() {

    private var panels: List<KnowledgePage>? = null

    private val views = mutableMapOf<Int, PanelView>()

    // One extra page after the panels holds the comparison view
    override fun getCount(): Int {
        return (panels?.size ?: 0) + 1
    }

    override fun isViewFromObject(view: View, `object`: Any) = view == `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Before setPanels is called, no view is built and the container itself is returned as the
        // page object.
        val panels = panels ?: return container
        // With 3 panels, positions 0 to 2 are panels and position 3 is the comparison page.
        val view = if (position >= panels.size) {
            PaywallComparisonView(context, null).also {
                views[position] = it
            }
        } else {
            val panel = panels[position]
            when {
                // An external video on the first image takes precedence over a primary image; a
                // panel with neither gets no view.
                panel.images?.firstOrNull()?.videoInfo?.externalVideoUrl != null -> {
                    VideoPanelView(context, null)
                }
                panel.primaryImage.id != null -> {
                    ImagePanelView(context, null)
                }
                else -> null
            }?.also {
                it.bind(panel)
                views[position] = it
            }
        } ?: return container

        container.addView(view)

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
    }

    fun setPanels(panels: List<KnowledgePage>) {
        this.panels = panels
        notifyDataSetChanged()
    }

    fun highlightPage(pageNumber: Int) {
        for ((i, view) in views) {
            view.setVisibleState(i == pageNumber)
        }
    }

    fun setPlaceholderHeight(viewPosition: Int, height: Int) {
        // Does nothing for a position whose page has not been built yet.
        views[viewPosition]?.bottomPlaceholderHeight = height
    }
}
