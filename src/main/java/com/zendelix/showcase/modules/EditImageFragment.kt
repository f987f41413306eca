/*
 * Edits an image's publish state, license, author, source and point, and saves or deletes it
 * through a view model of this fragment. Each editor callback changes the image's meta or point
 * through viewModel.update. bindDetailed then draws the current data. The arguments bundle written
 * by newInstance is the state read later by the standalone check, the delete rule and the save and
 * delete callbacks. In standalone mode saving and deleting use the base behaviour. Otherwise the
 * result goes to the host's ImageSaveListener and the fragment closes.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.License
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.viewmodel.ImageEditViewModel as EditImageViewModel
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.content.verbose.views.OoiPrimaryImageView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.extensions.OoiBuilderUtils
import com.zendelix.showcase.framework.navigation.NavigationHelper

/**
 * Allows to edit general image properties: publish, delete.
 */
class EditImageFragment : OoiEditModule<Image, Image.Builder>(), GeometryPickerModule.PickerListener,
    ImageLicenseFragment.LicenseSelectionListener {

    companion object {

        /**
         * Creates and returns a new [EditImageFragment] instance with the given arguments.
         *
         * @param standaloneMode If true, a save means change this image, if false that the
         * given image was updated.
         * @param hideDelete If true, the delete button will be hidden, so an on delete event
         * cannot be received.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(
            image: Image,
            standaloneMode: Boolean = true,
            hideDelete: Boolean = false,
        ): EditImageFragment {
            // Each key set here is read back later: "standalone_mode" by isStandaloneMode,
            // "hide_delete_button" by deleteEnabled, and "ooi_id" as the id passed to the
            // listener.
            val args = Bundle()
            args.putInt("module_title_id", R.string.edit_image)
            args.putString("ooi_id", image.id)
            args.putBoolean("standalone_mode", standaloneMode)
            BundleUtils.put(args, "image", image)
            args.putBoolean("hide_delete_button", hideDelete)

            val imageDetailsFragment = EditImageFragment()
            imageDetailsFragment.arguments = args
            return imageDetailsFragment
        }
    }

    /** Image view */
    private var imageView: OoiPrimaryImageView? = null
    /**
     * Shows whether the image is published; disabled without PUBLISH permission and hidden when
     * the community feature is off.
     */
    private var publishSwitch: Switch? = null

    /**
     * Only used in embedded mode, where save and delete results go to the host instead of the base
     * handling.
     */
    @BaseFragment.HostScope
    private var listener: ImageSaveListener? = null

    /**
     * Missing arguments or a missing key both give true, matching the newInstance default.
     */
    private val isStandaloneMode: Boolean
        get() {
            return arguments?.getBoolean("standalone_mode", true) ?: true
        }

    override val contentLayoutRes: Int
        get() = R.layout.layout_edit_image

    /**
     * The != true check keeps delete enabled when arguments are null or the key is absent; only an
     * explicit true hides it.
     */
    override val deleteEnabled: Boolean get() {
        return super.deleteEnabled
                && arguments?.getBoolean("hide_delete_button") != true
    }

    /**
     * Scoped to this fragment by ViewModelProvider(this), so the same instance survives
     * configuration changes.
     */
    override fun createViewModel(): EditOoiViewModel<Image, Image.Builder> {
        return ViewModelProvider(this).get(EditImageViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        val h = LayoutHolder(view)

        // If the container is absent, the image view is still kept and loaded by bindDetailed,
        // just never shown.
        val contentContainer = h.findView<ViewGroup>(R.id.content_container)
        val context = requireContext()
        val imageView = OoiPrimaryImageView(context)
        // Index 0 puts the image above the layout's other children.
        contentContainer?.addView(imageView, 0)
        this.imageView = imageView

        val editButton = h.findView<SelectionButton>(R.id.edit_button)
        val tipsButton = h.findView<SelectionButton>(R.id.tips_button)

        editButton.setOnClickListener { onEditClick() }
        tipsButton.setOnClickListener { onTipsClick() }

        rightButton?.visibility = View.GONE

        publishSwitch = h.findView(R.id.switch_publish)
        addCompoundButtonListener(publishSwitch, createPublishSwitchListener())

        // The switch still gets its listener and checked state here; it is only made invisible.
        if (!resources.getBoolean(R.bool.community__enabled)) {
            publishSwitch?.visibility = View.GONE
        }

        return h.view
    }

//    ---------------------------------------------------------------------------------------
//    region View Handling
//    ---------------------------------------------------------------------------------------

    private fun onEditClick() {
        // Does nothing until the view model holds data.
        val data = viewModel.data.value ?: return
        showSubmodule(ImageLicenseFragment.newInstance(data))
    }

    private fun onTipsClick() {
        NavigationHelper.showKnowledgePage(
            this,
            KnowledgePageFragment.Config(NavigationHelper.HelpPage.CONTENT_IMAGE_RIGHTS)
        )
    }

    /**
     * Open dialog to pick a [Point].
     */
    override fun openGeometryEditor() {
        val data = viewModel.data.value ?: return

        // The current point is passed as the picker's starting value, and the target fragment lets
        // the picker deliver onGeoJsonPicked back here.
        val module = GeometryPickerModule.newInstance(GeometryPickerModule.PickerType.POINT, data.point)
        module.setTargetFragment(this, 0)
        hostCallbacks.showFragment(module, null)
    }

//    endregion

    override fun applyPermissions(permissions: Set<Permission>) {
        super.applyPermissions(permissions)

        // Applied after the base permissions, so the switch follows PUBLISH alone.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    override fun bindDetailed(image: Image?) {
        // A null image leaves the previous content displayed.
        if (image == null) return

        imageView?.load(OAX(requireContext()), OAGlide.with(this), FormatterFactory.FACTORY.create(requireContext()), image)
        // Checked only for the PUBLISHED state; a null meta or any other workflow state leaves it
        // unchecked.
        publishSwitch?.isChecked = (image.meta?.workflow == Meta.WorkflowState.PUBLISHED)
    }

//    ---------------------------------------------------------------------------------------
//    region Callbacks
//    ---------------------------------------------------------------------------------------

    override fun onLicenseChosen(imageId: String, license: License?) {
        // imageId is not used; the change always goes to the image held by the view model, with
        // only the license set on its meta.
        viewModel.update {
            meta(OoiBuilderUtils.orNewBuilder(it.meta).license(license).build())
        }
    }

    override fun onAuthorChanged(imageId: String, name: String?) {
        // A null or blank name, such as "  ", clears the author instead of storing an empty one.
        val author = if (name.isNullOrBlank()) null else Author.builder().name(name).build()

        viewModel.update {
            meta(OoiBuilderUtils.orNewBuilder(it.meta).author(author).build())
        }
    }

    override fun onSourceChanged(imageId: String, name: String?) {
        // Same rule as for the author: a blank name removes the source.
        val source = if (name.isNullOrBlank()) null else Source.builder().name(name).build()

        viewModel.update {
            meta(OoiBuilderUtils.orNewBuilder(it.meta).source(source).build())
        }
    }

    override fun onGeoJsonPicked(fragment: GeometryPickerModule, geoJson: GeoJson) {
        viewModel.update {
            point(geoJson.point)
        }
    }

    /**
     * Editing an image is not recorded as recently viewed.
     */
    override val recentlyViewedEnabled: Boolean get() {
        return false
    }

    override fun onSaved() {
        // In embedded mode the id comes from the arguments and falls back to the loaded image's
        // id; the image itself can be null if no data was loaded.
        if (isStandaloneMode) {
            super.onSaved()
        } else {
            val image = viewModel.data.value
            listener?.saveImage(arguments?.getString("ooi_id") ?: image?.id, image)
            close()
        }
    }

    override fun onDeleted() {
        if (isStandaloneMode) {
            super.onDeleted()
        } else {
            val image = viewModel.data.value
            // Delete in embedded mode reports through saveImage with a null image, so the host
            // removes the image with this id instead of keeping it.
            listener?.saveImage(arguments?.getString("ooi_id") ?: image?.id, null)
            close()
        }
    }

//    endregion

    override val deleteMessageRes: Int get() {
        // Text shown when confirming deletion.
        return R.string.alert_delete_text
    }

    override val resetMessageRes: Int get() {
        // Text shown when confirming a reset of unsaved changes.
        return R.string.alert_reset_generic
    }
}
