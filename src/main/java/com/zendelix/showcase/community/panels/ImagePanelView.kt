/*
 * Shows one knowledge page as a static panel with a thumbnail, title and short text. The
 * constructor inflates the carousel panel layout, hides the video parts and moves the scroll area
 * below the toolbar. bind then loads the page's primary image and sets the texts.
 */
package com.zendelix.showcase.community.panels

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.core.widget.NestedScrollView
import com.bumptech.glide.Priority
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage

class ImagePanelView(context: Context, attributeSet: AttributeSet?) : PanelView(context, attributeSet) {

    private lateinit var videoView: VideoView
    private lateinit var clickOverlay: View
    private lateinit var titleView: TextView
    private lateinit var descriptionView: TextView
    private lateinit var thumbnailView: ImageView

    private lateinit var scrollView: NestedScrollView

    init {


        val rootView = LinearLayout.inflate(context, R.layout.list_item_paywall_carousel_panel, this)
        // This layout also holds a video and a click overlay, but this panel plays nothing. The
        // video is therefore kept INVISIBLE and the overlay GONE.
        videoView = findViewById<VideoView>(R.id.video).also { it.visibility = INVISIBLE }
        clickOverlay = findViewById<View>(R.id.clickOverlay).also { it.visibility = GONE }
        titleView = findViewById(R.id.title)
        descriptionView = findViewById(R.id.description)
        thumbnailView = findViewById(R.id.thumbnail)
        scrollView = findViewById(R.id.scrollView)
        scrollView.apply {
            // The cast expects the scroll view's parent to be a FrameLayout. A top margin of the
            // action bar height starts the content below the toolbar.
            val params = layoutParams as FrameLayout.LayoutParams
            params.topMargin = toolBarPlaceholderHeight
            layoutParams = params
        }

        rootView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

    }

    override fun bind(panel: KnowledgePage) {
        // With no primary image id, the thumbnail is left as it is. Otherwise the same drawable
        // serves as both loading placeholder and error image.
        panel.primaryImage?.id?.let {
            OAGlide.with(context).load(OAImage.builder(it).build()).priority(Priority.NORMAL).placeholder(R.drawable.images_empty).error(
                R.drawable.images_empty,
            ).into(thumbnailView)
        }
        titleView.text = panel.title
        descriptionView.text = panel.texts.short

    }
}
