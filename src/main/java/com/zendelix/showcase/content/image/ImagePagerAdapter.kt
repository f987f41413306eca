/*
 * Shows a list of Image objects as zoomable pages in a ViewPager and loads each one
 * asynchronously. instantiateItem inflates a page, wraps it in a PageHolder that starts the load,
 * and stores the holder in the holders array under its position. destroyItem cancels that page's
 * request and drops the holder. Because getItemPosition returns POSITION_NONE, any
 * notifyDataSetChanged (from setImages or a reload tap) rebuilds every page. setSelectedPosition
 * gives a transition name only to the selected page's photo view, and only once that view has a
 * drawable.
 */
package com.zendelix.showcase.content.image

import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.animation.ImageKeys
import com.zendelix.showcase.framework.views.LoadingStateView

class ImagePagerAdapter(fragment: BaseFragment) : PagerAdapter() {

    /**
     * Receives taps on a page's photo; the holders here only ever pass false for outside.
     */
    interface OnTapListener {
        fun onTap(image: Image?, outside: Boolean)
    }

    /**
     * Request manager bound to the fragment, shared by every PageHolder both to start loads and to
     * clear them.
     */
    private val requests = OAGlide.with(fragment)
    private val images = mutableListOf<Image>()
    var tapListener: OnTapListener? = null

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list do
     * not reach the pages until setImages is called again.
     */
    fun setImages(newImages: List<Image>) {
        images.clear()
        images.addAll(newImages)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return images.size
    }

    /**
     * The page key is the root view itself, which is what instantiateItem returns.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getItemPosition(`object`: Any): Int {
        // Every page is recreated on notifyDataSetChanged()
        return POSITION_NONE
    }

    /**
     * Clearing the holder cancels any running load for that photo view before the holder is
     * forgotten; a position with no holder is skipped by the null-safe call.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val view = `object` as View
        container.removeView(view)
        holders[position]?.clear()
        holders.remove(position)
    }

    /**
     * Index 0 puts the new page first in the container, and match-parent sizing makes it fill the
     * pager.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layoutHolder: LayoutHolder = LayoutHolder.inflate(
            R.layout.pager_item_image,
            LayoutInflater.from(container.context),
            container
        )
        container.addView(
            layoutHolder.view,
            0,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        val image = images[position]
        val holder = PageHolder(this, image, layoutHolder)
        // The listener is copied at creation, so a later change to tapListener only reaches pages
        // built afterwards.
        holder.tapListener = tapListener
        holder.loadImage()
        holders.put(position, holder)
        return layoutHolder.view
    }

    /**
     * For example, with holders at positions 2, 3 and 4 and position 3 selected, pages 2 and 4
     * lose their names and page 3 gets one only if its image has already loaded.
     */
    fun setSelectedPosition(position: Int) {
        val size = holders.size()
        if (size == 0) return
        for (i in 0 until size) {
            val holder = holders.valueAt(i)
            if (holders.keyAt(i) == position) {
                holder.updateTransitionName(true)
            } else {
                holder.updateTransitionName(false)
            }
        }
    }

    /**
     * Returns null for any index outside 0 until size, for example -1 or images.size.
     */
    fun getImageAt(position: Int): Image? {
        return if (position < 0 || position >= images.size) null else images[position]
    }

    /**
     * Holds only the pages that currently exist, keyed by adapter position.
     */
    private val holders = SparseArray<PageHolder>()

    private class PageHolder(
        private val adapter: ImagePagerAdapter,
        private val image: Image,
        layout: LayoutHolder
    ) {
        private val loadingView: LoadingStateView = layout.findView(R.id.loading_state)
        private val photoView: PhotoView = layout.findView(R.id.image)
        private val videoIcon: ImageView = layout.findView(R.id.video_icon)
        var tapListener: OnTapListener? = null
        // True while the image still has to be (re)loaded
        private var pendingLoad = true

        // The minimum size matches the display, so the page fills the screen before any image
        // arrives; the spinner stays busy until a listener callback changes it.
        init {
            photoView.adjustViewBounds = true
            photoView.setZoomable(true)
            photoView.minimumWidth = photoView.resources.displayMetrics.widthPixels
            photoView.minimumHeight = photoView.resources.displayMetrics.heightPixels
            photoView.setOnPhotoTapListener { view: ImageView, x: Float, y: Float ->
                onPhotoTap(
                    view,
                    x,
                    y
                )
            }
            loadingView.state = LoadingStateView.LoadingState.BUSY
            val videoInfo = image.videoInfo
            // The video icon is shown only when the image has video info with a YouTube id.
            videoIcon.visibility = if (videoInfo?.youtubeId != null) View.VISIBLE else View.GONE
        }

        private fun onPhotoTap(view: ImageView, x: Float, y: Float) {
            tapListener?.onTap(image, false)
        }

        // An unselected page always loses its transition name; a selected page with no drawable
        // keeps whatever name it had.
        fun updateTransitionName(selected: Boolean) {
            if (!selected) {
                ViewCompat.setTransitionName(photoView, null)
            } else if (photoView.drawable != null) {
                ViewCompat.setTransitionName(
                    photoView, ImageKeys.imageKey(
                        null,
                        image.id
                    )
                )
            }
        }

        // The flag allows only one request per holder until a failure sets it back to true.
        fun loadImage() {
            if (!pendingLoad) return
            pendingLoad = false
            val imageRequestBuilder = ImageRequests.createImageRequestForObject(
                photoView.context,
                adapter.requests,
                null,
                null,
                image as IdObject
            )
            imageRequestBuilder.listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    // The error state offers a reload button; returning false still lets Glide run
                    // its own failure handling on the target.
                    loadingView.state = LoadingStateView.LoadingState.ERRONEOUS
                    pendingLoad = true
                    loadingView.setOnReloadClickListener { view ->
                        onReloadClick(
                            view
                        )
                    }
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning true below tells Glide not to set the drawable itself, because it
                    // is set here between reading and restoring the zoom matrix.
                    loadingView.state = LoadingStateView.LoadingState.IDLE
                    // Carry the current matrix over to the new drawable
                    val matrix = Matrix()
                    photoView.getDisplayMatrix(matrix)
                    photoView.setImageDrawable(resource)
                    photoView.setDisplayMatrix(matrix)
                    return true
                }
            }).into(photoView)
        }

        // Rebuilds all pages rather than just this one, and each new holder starts again with
        // pendingLoad true.
        private fun onReloadClick(view: View) {
            adapter.notifyDataSetChanged()
        }

        // Called from destroyItem to cancel or release the request tied to this photo view.
        fun clear() {
            adapter.requests.clear(photoView)
        }
    }
}
