/*
 * Shows a swipeable pager of an item's images on top of the inherited primary image view.
 * bindWithIcon stores the Glide requests and item type, fills the image list (reversed for
 * right-to-left), installs a fresh adapter and selects a start page from a restored position or
 * the matching image id. When a page is selected, the listener loads that image into the inherited
 * image view under a transition name and updates the author credit. The current page is kept in
 * the saved instance state and applied only on the next bindWithIcon. Taps on a page or on the
 * whole view report the image to itemClickListener.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.content.image.ImageRequests
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.animation.ImageKeys
import com.zendelix.units.PlaceholderBuilder

open class ViewPagerPrimaryImageView : PrimaryImageView {

    /**
     * Alternative constructor without [AttributeSet].
     */
    constructor(context: Context) : super(context) {
        // initView looks up the pager by id, so the pager must already be in this view's hierarchy
        // when the constructor runs.
        initView()
    }

    /**
     * Default constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    /**
     * Called with the tapped image, both from each pager page and from the whole view.
     */
    var itemClickListener: ((Image) -> Unit)? = null

    private lateinit var viewPager: ViewPager

    /**
     * Kept in display order (reversed for right-to-left), so pager positions index this list
     * directly.
     */
    private var images: List<Image>? = null
    protected var glideRequests: GlideRequests? = null
    private var ooiType: String? = null
    private var ooiSubType: String? = null

    /**
     * A position restored from saved state; bindWithIcon uses it once and then clears it.
     */
    private var savedPosition: Int? = null
    private var rightToLeft: Boolean = false

    private fun initView() {
        // Read once at construction; later changes to the resource are not picked up.
        rightToLeft = resources.getBoolean(R.bool.is_right_to_left)

        viewPager = findViewById(R.id.primary_image_slider_view_pager)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Nothing happens while images is null.
                images?.get(position)?.let { image ->
                    showAuthor(image, textAuthor)

                    // Images load only after bindWithIcon or showImage has stored requests; the
                    // transition name is set on the inherited image before loading so the key
                    // matches the one passed to showImage.
                    glideRequests?.let { requests ->
                        val imageViewTransitionName = ImageKeys.imageKey(ooiType, image.id)
                        ViewCompat.setTransitionName(this@ViewPagerPrimaryImageView.image, imageViewTransitionName)

                        showImage(
                            glideRequests = requests,
                            key = imageViewTransitionName,
                            type = ooiType, subType = ooiSubType, imageId = image.id
                        )
                    }
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(position: Int) {
            }
        })

        setOnClickListener {
            // getOrNull makes a tap on an empty or replaced list do nothing.
            val item = images?.getOrNull(viewPager.currentItem) ?: return@setOnClickListener
            itemClickListener?.invoke(item)
        }
    }

    override fun bindWithIcon(
        glideRequests: GlideRequests?,
        key: String?,
        type: String?,
        subType: String?,
        imageId: String?,
        images: List<Image>?,
        iconResId: Int
    ) {
        // These are stored before the early return, so later page selections and adapter pages can
        // still use them.
        this.glideRequests = glideRequests
        this.ooiType = type
        this.ooiSubType = subType

        if (imageId == null) {
            // Without an image id the whole view, pager included, is hidden and super is not
            // called.
            visibility = View.GONE
            return
        }

        // Refresh the ViewPager with the new images
        if (images != null) {
            // Reversing makes swipe direction follow reading direction, e.g. [a, b, c] is paged as
            // [c, b, a].
            this.images = if (rightToLeft) images.reversed() else images
            viewPager.adapter?.notifyDataSetChanged()
            viewPager.visibility = View.VISIBLE
            // A new adapter on every bind rebuilds all pages from the current list.
            viewPager.adapter = ImagePagerAdapter()

            // An image id is only used if there is no saved position
            val position = savedPosition
                ?: this.images?.indexOfFirst { it.id == imageId }
                ?: 0
            // The restored position is cleared so a later rebind falls back to the image id.
            savedPosition = null

            // indexOfFirst gives -1 when no id matches, so this check then leaves the current page
            // unchanged; the reversed list has the same indices as the original.
            if (position in images.indices) {
                viewPager.currentItem = position
            }
        }

        // super receives the list as passed in, not the reversed copy.
        super.bindWithIcon(glideRequests, key, type, subType, imageId, images, iconResId)
    }

    override fun showImage(
        glideRequests: GlideRequests,
        key: String?,
        type: String?,
        subType: String?,
        imageId: String?
    ) {
        // The requests are kept for the adapter and the page listener even when the image is
        // hidden below.
        this.glideRequests = glideRequests

        if (imageId == null) {
            visibility = View.GONE
            return
        }

        super.showImage(glideRequests, key, type, subType, imageId)
    }

    fun showAuthor(image: Image, textAuthor: TextView?) {
        val photoCredits: List<String> = collectCredits(image)

        // When showCopyright is false, textAuthor is left untouched.
        if (showCopyright) {

            val photoCreditCommaSeparated = TextUtils.join(", ", photoCredits)
            // An empty credit list, or text that could not be set, makes it INVISIBLE, so it still
            // keeps its layout space.
            if (textAuthor != null) {
                // Only visible if there are credits and the text could be set
                textAuthor.visibility = if (photoCredits.isNotEmpty() && TextViewUtils.setTextWithLinks(
                        textAuthor,
                        PlaceholderBuilder.ofResource(context, R.string.photo_credit)
                            .putValue(photoCreditCommaSeparated)
                            .text
                    )
                ) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        // If the parent returns no state, nothing is saved and the pager page is lost.
        val superState = super.onSaveInstanceState() ?: return null

        return ViewPagerSavedState(superState).also {
            // The position is in display order, matching the list that bindWithIcon rebuilds.
            it.position = viewPager.currentItem
        }
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // The cast assumes the state was produced by onSaveInstanceState above.
        val savedState = state as ViewPagerSavedState
        super.onRestoreInstanceState(savedState.superState)
        // The position is only stored here; the adapter may not exist yet, so it is applied on the
        // next bindWithIcon.
        savedPosition = savedState.position
    }

    class ViewPagerSavedState : BaseSavedState {

        var position: Int = 0

        /**
         * Constructor called from [ViewPagerPrimaryImageView.onSaveInstanceState].
         */
        constructor(superState: Parcelable) : super(superState)

        /**
         * Constructor called from [.CREATOR].
         */
        private constructor(parcel: Parcel) : super(parcel) {
            // The read comes after super has consumed its own data, mirroring the write order in
            // writeToParcel.
            this.position = parcel.readInt()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(position)
        }

        companion object SavedStateCompanion {

            @JvmField
            val CREATOR: Parcelable.Creator<ViewPagerSavedState> =
                object : Parcelable.Creator<ViewPagerSavedState> {

                    override fun createFromParcel(`in`: Parcel): ViewPagerSavedState {
                        return ViewPagerSavedState(`in`)
                    }

                    override fun newArray(size: Int): Array<ViewPagerSavedState?> {
                        return arrayOfNulls(size)
                    }
                }
        }
    }

    inner class ImagePagerAdapter : PagerAdapter() {

        /**
         * Each page inflates its own layout and loads its image with the inherited placeholder and
         * error resources and a cross-fade.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(context)
            val layout = inflater.inflate(
                R.layout.view_ooi_image_slider_page,
                container,
                false
            ) as ViewGroup
            val imageView = layout.findViewById<ImageView>(R.id.ooi_image_slider_page_image)
            images?.get(position)?.let { image ->
                val imageRequest = ImageRequests.createImageRequest (
                    context, glideRequests, ooiType, ooiSubType, image
                )

                imageRequest.placeholder(placeHolderResId)
                    .error(errorResId)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView)
                // A page tap reports that page's image directly, independent of the current item.
                imageView.setOnClickListener {
                    itemClickListener?.invoke(image)
                }
            }

            container.addView(layout)
            return layout
        }

        override fun destroyItem(container: ViewGroup, position: Int, someObject: Any) {
            // The page layout itself is the key object, matching isViewFromObject.
            container.removeView(someObject as View)
        }

        override fun getCount(): Int {
            // No pages are shown while images is null.
            return images?.size ?: 0
        }

        override fun isViewFromObject(view: View, someObject: Any): Boolean {
            return view == someObject
        }
    }

    companion object ViewPagerCompanion {

        /**
         * Returns the first image of [images] with the relation [ImageSnippet.Relation.IS_BACKGROUND] or null.
         */
        @JvmStatic

        fun findBackgroundImage(images: List<Image>?): Image? {
            // Returns null when the list is null or no image has that relation.
            return images?.firstOrNull { image -> image.hasRelation(ImageSnippet.Relation.IS_BACKGROUND) }
        }
    }
}
