/*
 * Edits an object's images as a horizontal strip whose first tile is always an add-image button.
 * Tapping that tile opens a MediaPickerFragment, whose picks are forwarded to the Listener.
 * Tapping an image opens an AlertDialogFragment menu tagged with that image's id; onButtonClick
 * turns the chosen index into an ImageAction for the Listener. The adapter's list and imageUri are
 * saved to and restored from the instance-state Bundle. setImages works only after onCreate,
 * because that is where the adapter is created.
 */
package com.zendelix.showcase.content.details

import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.image.ImageRequests
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.animation.ImageKeys
import com.zendelix.showcase.framework.dialog.AlertDialogFragment

class EditImagesFragment : BaseFragment(), MediaPickerFragment.MediaPickerListener, ImageKeys.SharedElementProvider,
    AlertDialogFragment.OnButtonClickListener {

    // <editor-fold desc="Data">

    enum class ImageAction {
        /**
         * The constant order matches both the menu items built in openImageMenu and the indexes 0
         * to 3 handled in onButtonClick; all three have to stay aligned.
         */
        VIEW, SET_PRIMARY, EDIT, REMOVE,
    }

    /**
     * This is created in onCreate, so calling setImages earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: ImagesAdapter

    private var recyclerView: RecyclerView? = null
    private var emptyHint: TextView? = null
    private var imageUri: Uri? = null

    // </editor-fold>

    // <editor-fold desc="UI">

    @BaseFragment.FragmentDependency
    private var listener: Listener? = null

    // </editor-fold>

    // <editor-fold desc="Lifecycle">

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments are required even though the header title inside them may be null.
        if (arguments == null) {
            throw IllegalArgumentException(
                "Can not be started without images parameter")
        }
        adapter = ImagesAdapter()
        if (savedInstanceState != null) {
            // Restored images go through the adapter's setImages, which rebuilds the list behind
            // the add tile.
            setImages(BundleUtils.getImages(savedInstanceState, KEY_IMAGES))

            val uriStr = savedInstanceState.getString(KEY_IMAGE_URI)
            imageUri = if (uriStr == null) null else Uri.parse(uriStr)
        }
    }

    fun setImages(images: List<Image>) {
        adapter.setImages(images)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_images, inflater, container)

        val title: TextView = holder.findView(R.id.text_title)
        TextViewUtils.setTextOrHide(title, arguments?.getString(HEADER_TITLE))

        recyclerView = holder.findView(com.zendelix.skyline.R.id.recycler_view)
        recyclerView?.let {
            it.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            it.adapter = adapter
        }
        // Forces a full rebind after attaching, so a recreated view shows whatever the adapter
        // already held.
        adapter.notifyDataSetChanged()

        emptyHint = holder.findView(R.id.text_empty_hint)
        val seeAllButton: Button? = holder.findView(R.id.button_see_all)
        seeAllButton?.setOnClickListener {
            listener?.onSeeAllClicked(this)
        }
        updateEmptyHint()
        return holder.getView()
    }

    private fun updateEmptyHint() {
        emptyHint?.let {
            // itemCount includes the add tile, so a count of 1 means no images and shows the hint,
            // while 2 or more hides it.
            it.visibility = if (adapter.itemCount > 1) View.GONE else View.VISIBLE
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // getImages drops the null add tile, so only real images are stored; setImages puts the
        // tile back on restore.
        BundleUtils.put(outState, KEY_IMAGES, adapter.getImages())
        val tmpImageUri = imageUri
        if (tmpImageUri != null) {
            outState.putString(KEY_IMAGE_URI, tmpImageUri.toString())
        }
    }

    // </editor-fold>

    // region Dialogs

    override fun onButtonClick(dialog: AlertDialogFragment, which: Int) {
        // The dialog is dismissed first, whatever button or item was chosen.
        dialog.dismiss()

        // image actions
        if (UPDATE_IMAGE_DIALOG == dialog.tag) {
            // The first tag is the image id set in openImageMenu; without it the click is ignored.
            val id = dialog.tags?.getOrNull(0) ?: return

            // The item index selects the action, and any other value of which does nothing.
            when (which) {
                0 -> {
                    listener?.onImageAction(this, id, ImageAction.VIEW)
                }

                1 -> {
                    listener?.onImageAction(this, id, ImageAction.SET_PRIMARY)
                }

                2 -> {
                    listener?.onImageAction(this, id, ImageAction.EDIT)
                }

                3 -> {
                    listener?.onImageAction(this, id, ImageAction.REMOVE)
                }
            }
        }
    }

    // endregion

    // <editor-fold desc="ImageKeys.SharedElementProvider">

    override fun getSharedElements(vararg extras: Any): List<Pair<View, String>> {
        val sharedElements = mutableListOf<Pair<View, String>>()

        // find views and transition names of visible items in the RecyclerView
        val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager
            ?: return emptyList()
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
        for (i in firstVisibleItemPosition..lastVisibleItemPosition) {
            val view = layoutManager.findViewByPosition(i) ?: continue
            // The add tile has its transition name cleared in bindHolder, so it is skipped here,
            // and only image tiles become shared elements.
            val transitionName = ViewCompat.getTransitionName(view) ?: continue
            sharedElements.add(Pair.create(view, transitionName))
        }

        return sharedElements
    }

    // </editor-fold>

    // <editor-fold desc="MediaPickerListener">

    override fun onUriChosen(fragment: MediaPickerFragment, uri: Uri, location: Location?): Boolean {
        listener?.onLocationPicked(this, uri, location)
        return true
    }

    override fun onImagesChosen(fragment: MediaPickerFragment, images: List<Image?>?) {
        // A null list and null entries are both reduced to a plain non-null list.
        listener?.onImagesPicked(this, images.orEmpty().filterNotNull())
    }

    // </editor-fold>

    // <editor-fold desc="Implementation">

    private inner class ImagesAdapter : RecyclerView.Adapter<ImageViewHolder>() {

        /**
         * The list always keeps null at index 0 as the add tile, which is why a fresh adapter
         * already reports one item.
         */
        private val images = mutableListOf<Image?>(null)
        /**
         * Holds the theme's selectableItemBackground resource id, resolved on the first image bind
         * and then reused.
         */
        private var selectableBackground: Int? = null
        private val glide: GlideRequests = OAGlide.with(this@EditImagesFragment)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            return createHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            return bindHolder(holder, position)
        }

        override fun getItemCount(): Int {
            return images.size
        }

        fun getImages(): List<Image> {
            return images.filterNotNull()
        }

        fun setImages(images: List<Image>) {
            // A snapshot of the old list is taken before clearing, because the diff callback
            // compares it against the live list.
            val oldImages = this.images.toList()
            this.images.apply {
                clear()
                add(null)
                addAll(images)
            }
            // When only the add tile remains, the whole list is refreshed. Otherwise a diff is
            // dispatched: for example, going from [null, A, B] to [null, B] produces a single
            // removal of A.
            if (this.images.size == 1) {
                notifyDataSetChanged()
            } else {
                val diffUtil = ImagesDiffCallback(oldImages)
                val diffResult = DiffUtil.calculateDiff(diffUtil)
                diffResult.dispatchUpdatesTo(this)
            }
            updateEmptyHint()
        }

        private fun createHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            // Every tile is a 75dp square with an 8dp start margin, whichever viewType is passed.
            val viewSize = DisplayUtils.dpToPixelSize(parent.context, 75f)
            val margin = DisplayUtils.dpToPixelSize(parent.context, 8f)

            return ImageViewHolder(ImageView(parent.context)).apply {
                imageView.layoutParams = RecyclerView.LayoutParams(viewSize, viewSize).apply {
                    marginStart = margin
                }
            }
        }

        private fun bindHolder(holder: ImageViewHolder, position: Int) {
            val image = images[position]

            if (image == null) {
                // A recycled holder may have shown an image, so its pending Glide load, transition
                // name and foreground are cleared before it is turned back into the add tile.
                glide.clear(holder.imageView)
                ViewCompat.setTransitionName(holder.imageView, null)
                holder.imageView.apply {
                    foreground = null
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    setBackgroundResource(R.drawable.background_selectable_item_gray_border)
                    setImageResource(R.drawable.ic_camera)
                    setOnClickListener(this@ImagesAdapter::openAddImageDialog)
                }
            } else {
                if (selectableBackground == null) {
                    val outValue = TypedValue()
                    holder.imageView.context.theme.resolveAttribute(
                        android.R.attr.selectableItemBackground, outValue, true)
                    selectableBackground = outValue.resourceId
                }

                holder.imageView.foreground = ContextCompat.getDrawable(holder.imageView.context, selectableBackground ?: 0)
                holder.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                // This name is what getSharedElements collects for transitions, keyed by the image
                // id.
                ViewCompat.setTransitionName(holder.imageView, ImageKeys.imageKey(null as String?, image.id))
                val imageRequest = ImageRequests.createImageRequest(context, glide, null, null, image)
                imageRequest
                    .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                    .into(holder.imageView)
                holder.imageView.setOnClickListener {
                    openImageMenu(image, it)
                }
            }
        }

        private fun openAddImageDialog(view: View) {
            val mediaPickerFragment = MediaPickerFragment.newInstance()
            showDialog(mediaPickerFragment, ADD_IMAGE_DIALOG)
        }

        private fun openImageMenu(image: Image, view: View) {
            val items = ArrayList<String>()
            items.add(getString(R.string.view))
            items.add(getString(R.string.titleImage))
            items.add(getString(R.string.edit_image))
            items.add(getString(R.string.image_remove))
            val builder = AlertDialogFragment.builder()
                .setTitle(getString(R.string.image))
                .setNegativeButton(getString(R.string.cancel))
                .setItems(items)

            // The image id travels as the dialog's tag, so onButtonClick can tell which image the
            // chosen action applies to.
            val tagIds = CollectionUtils.wrap(image.id)
            val dialog = builder.setTags(tagIds)
                .setCancelableOnTouchOutside(true)
                .setCancelable(true)
                .create()
            showDialog(dialog, UPDATE_IMAGE_DIALOG)

        }

        /**
         * Both checks compare with Image.equals, so areContentsTheSame is never false when
         * areItemsTheSame is true. As a result, the diff reports only inserts, removals and moves,
         * never in-place changes.
         */
        private inner class ImagesDiffCallback(private val oldList: List<Image?>) : DiffUtil.Callback() {

            override fun getOldListSize(): Int {
                return oldList.size
            }

            override fun getNewListSize(): Int {
                // The new list is the adapter's live list, which setImages has already replaced by
                // the time the diff runs.
                return images.size
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldList[oldItemPosition] == images[newItemPosition]
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return areItemsTheSame(oldItemPosition, newItemPosition)
            }

        }

    }

    private class ImageViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    // </editor-fold>

    // <editor-fold desc="Interface">

    interface Listener {
        fun onSeeAllClicked(fragment: EditImagesFragment)
        fun onLocationPicked(fragment: EditImagesFragment, uri: Uri, location: Location?)
        fun onImageAction(fragment: EditImagesFragment, id: String, action: ImageAction)
        fun onImagesPicked(fragment: EditImagesFragment, images: List<Image>)
    }

    // </editor-fold>

    companion object Factory {

        /**
         * These are the keys used for the arguments and the saved instance state.
         */
        private const val HEADER_TITLE = "header_title"
        private const val KEY_IMAGES = "images"
        private const val KEY_IMAGE_URI = "image_uri"

        /**
         * These are the fragment tags passed to showDialog; onButtonClick checks the update tag to
         * recognise the image menu.
         */
        private const val ADD_IMAGE_DIALOG = "add_image_dialog"
        private const val UPDATE_IMAGE_DIALOG = "update_image_dialog"

        @JvmStatic
        fun create(headerTitle: String?): EditImagesFragment {
            val args = Bundle()
            args.putString(HEADER_TITLE, headerTitle)
            val fragment = EditImagesFragment()
            fragment.arguments = args
            return fragment
        }

    }

}
