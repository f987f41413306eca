/*
 * Presents a bottom sheet for adding images. The take-photo and choose-photo buttons, and both
 * ways of adding repository images, are forwarded to PickerListener. An embedded
 * SnippetListFragment lists the user's images repository in a four-column grid. A single item tap
 * reports that one id at once. While the list is in action mode, an add-selected button appears
 * and reports all selected ids. newInstance stores the arguments read in onCreateView.
 */
package com.zendelix.showcase.content.image

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.EmptyViewConfiguration
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BottomSheetFragment
import com.zendelix.showcase.framework.views.StandardButton
import kotlin.collections.listOf
import kotlin.jvm.JvmStatic

/**
 * Shows the user's images repository and lets the user select one or more of them,
 * take a photo or choose one.
 */
class ImagePickerSheet : BottomSheetFragment(), SnippetListFragment.ActionModeCallback,
    SnippetListFragment.ItemClickListener {

    /**
     * Each callback receives this sheet as its first argument.
     */
    interface PickerListener {

        fun onTakePhoto(sheet: ImagePickerSheet)

        fun onAddSelected(sheet: ImagePickerSheet, imageIds: List<String>)

        fun onChoosePhoto(sheet: ImagePickerSheet)
    }

    /**
     * May be null; every call through it is guarded, so the buttons and taps do nothing until it
     * is set.
     */
    @BaseFragment.FragmentDependency
    private var listener: PickerListener? = null
    private var toolbar: Toolbar? = null
    private var takePhotoButton: SelectionButton? = null
    private var choosePhotoButton: SelectionButton? = null
    private var addSelectedButton: StandardButton? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        val layout = LayoutHolder.inflate(
            R.layout.fragment_image_picker_bottom_sheet_dialog,
            inflater,
            container
        )
        toolbar = layout.findView(R.id.toolbar)
        // The toolbar is optional in the layout; when present, its back arrow dismisses the sheet.
        if (toolbar != null) {
            toolbar!!.setNavigationIcon(R.drawable.ic_arrow_back_24dp)
            toolbar!!.setNavigationContentDescription(R.string.back)
            toolbar!!.setTitle(R.string.add_photo)
            toolbar!!.setTitleTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.customer_colors__app_bar_text
                )
            )
            toolbar!!.setNavigationOnClickListener { view -> onCloseClick(view) }
        }
        val context: Context = requireContext()
        // Converts the 4 dp gap between each button's icon and title into pixels for this display.
        val buttonDrawablePadding = DisplayUtils.dpToPixelSize(context, 4f)
        takePhotoButton = layout.findView(R.id.btn_take_photo)
        takePhotoButton?.setTitleDrawable(R.drawable.ic_camera_gray_24dp, buttonDrawablePadding)
        takePhotoButton?.setOnClickListener { view -> onTakePhotoClick(view) }
        val context1 = this.context
        val packageManager = context1?.packageManager
        // The camera button is hidden only when a package manager is available and reports no
        // camera of any kind; with no context it stays visible.
        if (packageManager != null && !packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            takePhotoButton?.visibility = View.GONE
        }
        choosePhotoButton = layout.findView(R.id.btn_choose_photo)
        choosePhotoButton?.setTitleDrawable(R.drawable.ic_folder_gray_24dp, buttonDrawablePadding)
        choosePhotoButton?.setOnClickListener { view -> onChoosePhotoClick(view) }
        addSelectedButton = layout.findView(R.id.btn_add_selected)
        addSelectedButton?.setOnClickListener { view  -> onAddSelectedClick(view) }
        val list =
            childFragmentManager.findFragmentById(R.id.fragment_container_list)
        // The list is added only when none exists, so a child fragment restored after re-creation
        // is kept instead of being replaced with a new one.
        if (list == null) {
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_container_list,
                    SnippetListFragment.builder()
                        .setSpanCount(4)
                        .setEmptyViewConfiguration(
                            EmptyViewConfiguration.builder()
                                .setImageResId(R.drawable.images_empty)
                                .setTitle(getString(R.string.notice_noImages))
                                .build()
                        )
                        .setSwipeToRefresh(false)
                        .setRepositoryQuery(ImagesRepositoryQuery.builder().build())
                        .createFragment()
                )
                .commit()
        }
        val arguments = arguments
        // With no arguments, or with the key missing, the default of true keeps the own-images
        // layout visible.
        if (arguments != null && !arguments.getBoolean(ARG_OWN_IMAGES, true)) {
            val ownImagesLayout: View? = layout.findView(R.id.layout_own_images)
            ownImagesLayout?.visibility = View.GONE
        }
        return layout.view
    }

    private fun onCloseClick(view: View?) {
        dismiss()
    }

    private fun onTakePhotoClick(view: View?) {
        listener?.onTakePhoto(this)
    }

    private fun onChoosePhotoClick(view: View?) {
        listener?.onChoosePhoto(this)
    }

    /**
     * Does nothing if the list fragment is not in the container; otherwise the selected snippets
     * are reduced to their ids.
     */
    private fun onAddSelectedClick(view: View?) {
        val fragment =
            childFragmentManager.findFragmentById(R.id.fragment_container_list)
                    as? SnippetListFragment ?: return

        if (listener != null) {
            listener!!.onAddSelected(this, CollectionUtils.asIdList(fragment.selectedItems))
        }
    }

    /**
     * A plain tap skips multi-selection and adds just the tapped image.
     */
    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        if (listener != null) {
            listener!!.onAddSelected(this, listOf(snippet.id))
        }
    }

    /**
     * The add-selected button is visible exactly while the list's action mode exists.
     */
    override fun onActionModeCreated(actionMode: ActionMode?) {
        addSelectedButton?.visibility = View.VISIBLE
    }

    override fun onActionModeDestroyed(actionMode: ActionMode?) {
        addSelectedButton?.visibility = View.GONE
    }

    /**
     * Reports every action item as handled without doing anything else.
     */
    override fun onActionItemClicked(
        fragment: SnippetListFragment?,
        actionMode: ActionMode?,
        menuItem: MenuItem?
    ): Boolean {
        return true
    }

    companion object {
        /**
         * Optional argument, defaults to true. When false, the layout for the user's own images is hidden.
         */
        private const val ARG_OWN_IMAGES = "show_own_images"

        /**
         * @param showOwnImages If false, the layout for the user's own images is hidden.
         */
        @JvmStatic
        fun newInstance(showOwnImages: Boolean): ImagePickerSheet {
            val sheet = ImagePickerSheet()
            val args = Bundle()
            // Every sheet created here also sets the lock_bottom_sheet flag to true alongside the
            // own-images choice.
            args.putBoolean("lock_bottom_sheet", true)
            args.putBoolean(ARG_OWN_IMAGES, showOwnImages)
            sheet.arguments = args
            return sheet
        }
    }
}
