/*
 * Edits one POI through a view model that lives as long as this fragment. Text edits, category
 * picks and geometry picks each push a builder change into the view model, and bindDetailed copies
 * a POI's text, category, icon and publish state into the views. When a POI arrives with no point
 * and nothing saveable, the editor shows a busy state and opens the point picker. The
 * forwardToGeometryPicker flag survives instance-state saves, so the picker opens only once.
 * newInstance puts the id, the title and an optional start location into the arguments.
 */
package com.zendelix.showcase.modules

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.viewmodel.PoiEditViewModel as EditPoiViewModel
import com.zendelix.showcase.content.categories.CategoryPickerFragment
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.DebouncedTextWatcher
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.extensions.OoiBuilderUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import kotlin.jvm.JvmStatic

class PoiEditFragment : OoiEditModule<Poi, Poi.Builder>(), CategoryPickerFragment.OnSelectionListener, GeometryPickerModule.PickerListener {

    private var categoryButton: SelectionButton? = null
    /**
     * Hidden unless both the community and DMS flags are on. Its enabled state comes from
     * applyPermissions and, for content not owned by the user, from the POI's own permissions in
     * bindDetailed.
     */
    private var publishSwitch: Switch? = null

    private var editText: EditText? = null

    /**
     * Should we forward to geometry picker after a POI has been bound,
     * or is this probably caused our editor being opened after a picking operation?
     */
    private var forwardToGeometryPicker = true

    override val contentLayoutRes: Int
        get() = R.layout.layout_edit_poi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no saved state the flag starts true, so a newly created editor may forward to the
        // picker.
        forwardToGeometryPicker = savedInstanceState?.getBoolean("forward_to_geometry_picker") ?: true
    }

    override fun createViewModel(): EditOoiViewModel<Poi, Poi.Builder> {
        return ViewModelProvider(this).get(EditPoiViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder(super.onCreateView(inflater, container, savedInstanceState))

        rightButton?.visibility = View.GONE

        editText = holder.findView(R.id.edit_text_poi)
        // The same debounced text becomes both the long text and the teaser. Existing texts are
        // kept through orNewBuilder, or a new builder is started when there are none.
        addTextWatcher(editText, object : DebouncedTextWatcher() {
            override fun onDebouncedTextChanged(editable: Editable) {
                viewModel.update { currentData ->
                    texts(OoiBuilderUtils.orNewBuilder(currentData.texts).longText(editable.toString()).build())
                        .teaserText(editable.toString())
                }
            }
        })

        categoryButton = holder.findView(R.id.button_poi_category)
        categoryButton?.setOnClickListener { onCategoryButtonClick(this, it) }

        publishSwitch = holder.findView(R.id.switch_publish)
        addCompoundButtonListener(publishSwitch, createPublishSwitchListener())

        // The publish switch and its header are shown only when both the community and DMS flags
        // are true.
        if (!resources.getBoolean(R.bool.community__enabled) || !resources.getBoolean(R.bool.dms__enabled)) {
            publishSwitch?.visibility = View.GONE
            holder.findView<View>(R.id.header_community)?.visibility = View.GONE
        }

        return holder.view
    }

    /**
     * Builds a category picker over the POI tree. The user's choice comes back through
     * onTreesSelected.
     */
    private fun onCategoryButtonClick(fragment: PoiEditFragment, v: View) {
        val fragmentBuilder = CategoryPickerFragment.builder()
            .setTreeSource(CategoryTreeLiveData.TreeType.POI_TREE)
            .setModuleTitle(fragment.resources.getString(R.string.choose_category))
            .setShowAssumeButton(true)
            .setSingleSelectAutoClose(true, true)

        // The current category id is preselected only when the POI already has a category.
        fragment.viewModel.data.value?.category?.let {
            fragmentBuilder.setPreselected(CollectionUtils.wrapInSet(it.id))
        }

        val categoryFragment = fragmentBuilder.build()

        fragment.showSubmodule(categoryFragment)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so that a recreated fragment does not open the picker a second time.
        outState.putBoolean("forward_to_geometry_picker", forwardToGeometryPicker)

        super.onSaveInstanceState(outState)
    }

    override fun openGeometryEditor() {
        // Does nothing until the view model holds data. The current point, possibly null, seeds
        // the picker.
        val poiData = viewModel.data.value ?: return

        GeometryPickerModule.newInstance(GeometryPickerModule.PickerType.POINT, poiData.point).also {
            it.setTargetFragment(this, 0)

            hostCallbacks.showFragment(it, null)
        }
    }

    override fun applyPermissions(permissions: Set<Permission>) {
        super.applyPermissions(permissions)

        // After the base handling, the switch is enabled only when PUBLISH is in the set.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    override fun bindDetailed(data: Poi?) {
        if (data == null) return

        // Without a point, with nothing to save yet and not yet forwarded once,
        // the geometry picker is shown right away.

        val needsPicking = data.point == null && !viewModel.isSaveable() && forwardToGeometryPicker

        // Busy state is set before the views are filled, because the picker is opened at the end
        // of this method.
        if (needsPicking) {
            setLoadingState(LoadingStateView.LoadingState.BUSY)
        }

        TextViewUtils.setTextIfUnfocused(editText, data.texts?.long)

        categoryButton?.setSubText(data.category?.title)

        val icon = data.category?.icon
        val color = ColorUtils.parseColorOrZero(icon?.color)
        // The icon loads only when it has an id. The color is parsed before the asynchronous load
        // and applied together with the drawable once it is ready.
        if (icon?.id != null) {
            OAGlide.with(this)
                .load(OAImage.builder(icon.id).build())
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        categoryButton?.setSubTextDrawable(resource, color)
                    }
                })
        }

        publishSwitch?.let {
            // Unchecked for any state other than PUBLISHED, including when meta is null.
            it.isChecked = data.meta?.workflow == Meta.WorkflowState.PUBLISHED
        }

        if (resources.getBoolean(R.bool.dms__enabled)) {
            // For content the user does not own, this overrides the state set in applyPermissions.
            // The switch is enabled only if the POI's own permissions include PUBLISH, and null
            // permissions leave it disabled. Owned content keeps its earlier state.
            if (!RepositoryManager.instance(requireContext()).utils().isOwnedContent(data)) {
                publishSwitch?.isEnabled = data.meta?.permissions?.contains(Permission.PUBLISH) ?: false
            }
        }

        if (needsPicking) {
            // Never forward again, regardless of what this picked geometry will be
            forwardToGeometryPicker = false

            // The flag is cleared before the call, so a rebind caused by the picked point cannot
            // trigger the picker again.
            openGeometryEditor()
        }
    }

    /**
     * Called after a geometry has been picked.
     *
     * @param fragment The originating picker fragment that can be used for communication
     * with the overlay.
     * @param geoJson The picked geometry
     */
    override fun onGeoJsonPicked(fragment: GeometryPickerModule, geoJson: GeoJson) {
        // Only the picked geometry's point is stored; the other fields of the POI are left
        // unchanged.
        viewModel.update { point(geoJson.point) }
    }

    override fun onTreesSelected(selectedCategories: MutableList<CategoryTree>) {
        // Only a selection of exactly one tree changes the category. An empty or multi-item
        // selection leaves it as it was.
        if (selectedCategories.size == 1) {
            viewModel.update {
                category(selectedCategories[0])
            }
        }
    }

    override val resetMessageRes: Int get() = R.string.alert_reset_generic

    override val deleteMessageRes: Int get() = R.string.alert_delete_text

    companion object {

        /**
         * JvmOverloads gives Java callers versions with zero, one or two arguments.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(oid: String? = null, location: ApiLocation? = null): PoiEditFragment =
            PoiEditFragment().apply {
                arguments = Bundle().apply {
                    // An existing POI, with an oid, gets the plain POI title; a new one gets the
                    // create title.
                    putInt("module_title_id", if (oid != null) R.string.poi else R.string.poi_create)
                    if (oid != null) {
                        putString("ooi_id", oid)
                    }
                    if (location != null) {
                        // The location is placed in a nested bundle under initial_args rather than
                        // at the top level.
                        putBundle("initial_args", BundleUtils.put(Bundle(), "location", location))
                    }
                }
            }
    }
}
