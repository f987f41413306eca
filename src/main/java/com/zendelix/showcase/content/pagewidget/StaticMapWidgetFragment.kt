/*
 * Builds a map page widget from a PageWidgetMapItem: a static map image for the item's id, an
 * optional title, a text, and a tap action. Tapping opens a module with map and list tabs for the
 * item's data ids. newInstance writes the title, text, id and id list into the arguments, and
 * onCreateView reads them back with the same keys. The title read during view creation is captured
 * by the click listener and becomes the title of the opened module.
 */
package com.zendelix.showcase.content.pagewidget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.staticmap.StaticMapImage
import com.zendelix.sdk.objects.project.PageWidgetMapItem
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.modules.MapListModuleFragment

/**
 * A page widget with a static map that opens a map and list of its OOIs when clicked.
 */
class StaticMapWidgetFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder =
            LayoutHolder.inflate(R.layout.fragment_static_map_widget, inflater, container)

        // The image view is looked up before both argument blocks because the map load and the
        // click listener both use it.
        val imageView: ImageView = layoutHolder.findView(R.id.static_map_fragment_image)
        // The StaticMapImage built from the item id is handed to OAGlide directly as the load
        // model; without an id the image view stays empty.
        arguments?.getString(ARG_OOI_ID)?.let {
            val staticMapImage = StaticMapImage.builder(it).build()
            OAGlide.with(this).load(staticMapImage).into(imageView)
        }

        // Stays null when no title argument exists, and then the opened module receives a null
        // title.
        var headerTitle: String? = null
        arguments?.getString(ARG_HEADER_TITLE)?.let {
            val textView = layoutHolder.findView<TextView>(R.id.static_map_fragment_title)
            textView.visibility = View.VISIBLE
            TextViewUtils.setTextOrHide(textView, it)
            headerTitle = it
        }

        // Without an id list no click listener is attached, so tapping the image does nothing. The
        // listener reads headerTitle only when clicked, after the block above has set it.
        arguments?.getStringArray(ARG_OOI_ID_LIST)?.let { dataIds ->
            imageView.setOnClickListener {
                // The module gets both MAP and LIST navigation items and a snippet list builder
                // holding the ids in their stored order, with the bookmark menu attached.
                hostCallbacks.showModule(
                    MapListModuleFragment.newInstance(
                        headerTitle,
                        false,
                        arrayOf(MapListModuleFragment.NavigationItem.MAP, MapListModuleFragment.NavigationItem.LIST),
                        SnippetListFragment.builder()
                            .menuIds(intArrayOf(R.menu.bookmark_menu))
                            .ids(dataIds.toList())
                    ),
                    null
                )
            }
        }

        val textView = layoutHolder.findView<TextView>(R.id.static_map_fragment_text)
        TextViewUtils.setTextOrHide(textView, arguments?.getString(ARG_TEXT))

        return layoutHolder.view
    }

    companion object StaticMapWidgetFactory {
        private const val ARG_HEADER_TITLE = "header_title"
        private const val ARG_TEXT = "text"
        private const val ARG_OOI_ID = "ooi_id"
        private const val ARG_OOI_ID_LIST = "ooi_id_list"

        @JvmStatic
        fun newInstance(pageWidgetButtonItem: PageWidgetMapItem) =
            StaticMapWidgetFragment().apply {
                arguments =
                    Bundle().apply {
                        putString(ARG_HEADER_TITLE, pageWidgetButtonItem.getTitle())
                        putString(ARG_TEXT, pageWidgetButtonItem.getHtmlText())
                        putString(ARG_OOI_ID, pageWidgetButtonItem.getId())
                        // The data ids are reduced to id strings by CollectionUtils.asIdList and
                        // stored as a String array, which onCreateView reads back with
                        // getStringArray.
                        val ooiIdList =
                            CollectionUtils.asIdList(pageWidgetButtonItem.getDataIds()).toTypedArray()
                        putStringArray(ARG_OOI_ID_LIST, ooiIdList)
                    }
            }
    }

}
