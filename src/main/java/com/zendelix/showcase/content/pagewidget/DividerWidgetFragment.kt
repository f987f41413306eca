/*
 * Builds a divider page widget from a PageWidgetDividerItem, with an optional icon-font icon and
 * an optional upper-cased title. newInstance stores only the item's title and the icon's name in
 * the argument bundle. onCreateView turns the icon name into an image URL through the platform
 * data API and loads it with OAGlide. It shows the title only when one was passed.
 */
package com.zendelix.showcase.content.pagewidget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.Density
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.project.PageWidgetDividerItem
import com.zendelix.showcase.framework.BaseFragment
import java.util.Locale

/**
 * A page widget used as a visual divider, with an optional icon and title.
 */
class DividerWidgetFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        var layoutHolder =
            LayoutHolder.inflate(R.layout.fragment_divider_widget, inflater, container)

        // Without an icon argument the image view is left as inflated and no URL is requested.
        arguments?.getString(ARG_ICON_FONT_ICON)?.let {
            // The query carries the icon name, the link color resolved to an int for the current
            // theme, and the density string taken from the resources.
            val uri = OAX(requireContext()).platformData().iconFontIconUrl(
                IconFontIconQuery.builder()
                    .name(it)
                    .color(ContextCompat.getColor(requireContext(), R.color.customer_colors__link))
                    .densityString(Density.fromResources(getResources()).rawValue)
                    .build()
            )
            val imageView = layoutHolder.findView<ImageView>(R.id.divider_widget_icon)
            OAGlide.with(this).load(uri).into(imageView)
        }

        val textView: TextView = layoutHolder.findView(R.id.divider_widget_title)
        // The title is upper-cased with the device's default locale, so for example "Hiking"
        // becomes "HIKING". The view becomes visible only when a title exists.
        arguments?.getString(ARG_HEADER_TITLE)?.uppercase(Locale.getDefault())?.let {
            textView.text = it
            textView.visibility = View.VISIBLE
        }

        return layoutHolder.view
    }

    companion object DividerWidgetFactory {
        private const val ARG_HEADER_TITLE = "header_title"
        private const val ARG_ICON_FONT_ICON = "icon_font_icon"

        @JvmStatic
        fun newInstance(pageWidgetButtonItem: PageWidgetDividerItem) =
            DividerWidgetFragment().apply {
                arguments = Bundle()
                    .apply {
                        putString(ARG_HEADER_TITLE, pageWidgetButtonItem.getTitle())
                        // Only the icon's name is kept; onCreateView rebuilds the full query and
                        // URL from it each time the view is created.
                        putString(ARG_ICON_FONT_ICON, pageWidgetButtonItem.getIcon().getName())
                    }
            }
    }

}
