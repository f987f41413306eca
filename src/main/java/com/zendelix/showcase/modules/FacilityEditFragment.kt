/*
 * Builds the edit form for a facility and keeps it in step with an EditOoiViewModel. onCreateView
 * takes the base module's view, wires the location-number field and the selection buttons, and
 * attaches a documents child fragment. Each button opens a picker, and the picker reports back
 * through one of the listener callbacks below, which writes the change into the facility builder
 * via viewModel.edit. bindDetailed redraws the form from the current facility. On the first bind
 * of a facility that has no point, it also opens the geometry picker once, guarded by a flag that
 * is kept in the saved state.
 */
package com.zendelix.showcase.modules

import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.annotation.LayoutRes
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.PdfDialogFragment
import com.zendelix.showcase.content.categories.CategoryPickerFragment
import com.zendelix.showcase.content.details.DetailSection
import com.zendelix.showcase.content.details.EditDocumentsFragment
import com.zendelix.showcase.content.details.EditSignpostFragment
import com.zendelix.showcase.content.details.FacilityDetailsFragment
import com.zendelix.showcase.content.treepicker.ResponsiblesPickerModuleFragment as TreePickerFragment
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.DebouncedTextWatcher
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.extensions.observeOnce
import com.zendelix.showcase.framework.extensions.orNewBuilder
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.viewmodel.FacilityViewModel
import com.zendelix.showcase.viewmodel.UserViewModel3

/**
 * UI for editing a facility
 */
class FacilityEditFragment :
    OoiEditModule<Facility, Facility.Builder>(),
    CategoryPickerFragment.OnSelectionListener,
    EditDocumentsFragment.DocumentListener,
    FacilityDetailsFragment.Listener,
    EditSignpostFragment.SelectionListener,
    TreePickerFragment.SelectionListener,
    GeometryPickerModule.PickerListener {

    /**
     * Found by id in onCreateView and null when the layout lacks that id, so every later use goes
     * through a safe call.
     */
    private var locationNumberInput: EditText? = null
    private var categoryButton: SelectionButton? = null
    private var signpostButton: SelectionButton? = null
    private var responsiblesButton: SelectionButton? = null

    /**
     * Looked up by tag in onCreateView before a new one is created, so a recreated fragment reuses
     * the existing child instead of adding a second one.
     */
    private var documentsFragment: EditDocumentsFragment? = null

    /**
     * Points the base module at the facility form layout; the ids looked up in onCreateView refer
     * to views in that form.
     */
    @get:LayoutRes
    override val contentLayoutRes: Int get() {
        return R.layout.layout_edit_facility
    }

    /**
     * Only forward to GeometryPickerModule when the fragment is created from fresh. Not
     * if state is restored or when we are in "only-data-edit-mode".
     */
    private var forwardToGeometryPicker = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh create has no saved state and defaults to true. After a rotation that follows an
        // automatic open, the saved false is read back, so the picker is not opened again.
        forwardToGeometryPicker = savedInstanceState?.getBoolean(STATE_FORWARD_TO_GEOMETRY_PICKER) ?: true
    }

    override fun createViewModel(): EditOoiViewModel<Facility, Facility.Builder> {
        // Passing this fragment as owner scopes the FacilityViewModel to it, so the same instance
        // is returned across configuration changes.
        return ViewModelProvider(this)[FacilityViewModel::class.java]
    }

    @Suppress("CheckResult")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Wraps the base module's view so children can be found by id; each lookup may return
        // null.
        val holder = LayoutHolder(super.onCreateView(inflater, container, savedInstanceState))
        rightButton?.visibility = View.GONE // hide original button

        // Location number
        locationNumberInput = holder.findEditText(R.id.edit_text_facility_location_number).also {
            // Caps input at 200 characters. The counter below uses the same number, so the two
            // values must change together.
            it?.setFilters(arrayOf(InputFilter.LengthFilter(200)))
            // Show character count
            holder.findView<FloatingLabelLayout>(R.id.edit_text_facility_location_number)?.apply {
                setCounterEnabled(true)
                setCounterMaxLength(200)
            }
            // The builder is updated from onDebouncedTextChanged, which reads the editable's text
            // at the moment it is called.
            addTextWatcher(it, object : DebouncedTextWatcher() {
                override fun onDebouncedTextChanged(editable: Editable) {
                    // An empty field is stored as an empty string, not as null.
                    viewModel.edit { update, _ ->
                        update.locationNumber(editable.toString())
                    }
                }
            })
        }

        // Facility category
        categoryButton = holder.findView<SelectionButton>(R.id.button_facility_category)?.apply {
            setOnClickListener { openCategoryPicker(it) }
        }

        // Details (description, activities)
        holder.findView<SelectionButton>(R.id.button_facility_details)?.apply {
            // Hint shown while no details are set. It joins the two localized labels with the
            // default comma-and-space separator, for example "Description, Activities".
            setEmptyHint(
                arrayOf(
                    getString(R.string.description),
                    getString(R.string.activities)
                ).joinToString()
            )
            setOnClickListener { openDetailsPicker(it) }
        }

        // Signpost details
        signpostButton = holder.findView<SelectionButton>(R.id.button_facility_signpost)?.also {
            it.setOnClickListener { v -> openSignpostPicker(v) }
        }

        // Assigned persons
        responsiblesButton = holder.findView<SelectionButton>(R.id.btn_responsibles)?.also {
            it.setStartImage(R.drawable.ic_user_24dp)
            // The method reference fits the View-taking click listener; the view argument itself
            // is unused.
            it.setOnClickListener(this::openResponsiblesPicker)
        }

        // Documents
        documentsFragment = childFragmentManager.findFragmentByTag("edit_documents_fragment") as? EditDocumentsFragment
        // Adds the documents fragment only when isFragmentSafe accepts this fragment, no fragment
        // was found under the tag, and the layout has the container. The tag here must match the
        // one used in the lookup above.
        if (isFragmentSafe(this) && documentsFragment == null && holder.findView<ViewGroup>(R.id.edit_documents_fragment_container) != null) {
            documentsFragment = EditDocumentsFragment.newInstance(getString(R.string.document))
            documentsFragment?.let {
                // commit is asynchronous, so documentsFragment is already set before the
                // transaction actually runs.
                childFragmentManager.beginTransaction().replace(
                    R.id.edit_documents_fragment_container,
                    it,
                    "edit_documents_fragment"
                ).commit()
            }
        }

        return holder.getView()
    }

    /**
     * Open the [CategoryPickerFragment] with a preselected category.
     */
    private fun openCategoryPicker(ignored: View) {
        // Uses the facility category tree; the chosen tree comes back through onTreesSelected.
        val builder = CategoryPickerFragment.builder()
            .setTreeSource(CategoryTreeLiveData.TreeType.FACILITY_TREE)
            .setModuleTitle(resources.getString(R.string.choose_category))
            .setShowAssumeButton(true)
            .setSingleSelectAutoClose(true, true)

        // Preselect category
        viewModel.data.value?.category?.also {
            // Preselects only the current category id; with no category set, nothing is
            // preselected.
            builder.setPreselected(CollectionUtils.wrapInSet(it.id))
        }

        // Open the category picker
        val fragment = builder.build()
        showSubmodule(fragment)
    }

    /**
     * Open the [FacilityDetailsFragment] (for texts and activities).
     */
    private fun openDetailsPicker(ignored: View) {
        // Does nothing while the view model holds no facility. Otherwise the details picker gets
        // the current facility, and its edits return through onTextChanged and
        // onActivitiesChanged.
        viewModel.data.value?.also { facility ->
            showSubmodule(FacilityDetailsFragment.createFromFacility(facility))
        }
    }

    /**
     * Open the [EditSignpostFragment] fragment.
     */
    private fun openSignpostPicker(ignored: View) {
        // Has the same guard for a missing facility. Signpost choices return through
        // onSignpostPartSelected and onMeasureSelected.
        viewModel.data.value?.also { facility ->
            showSubmodule(EditSignpostFragment.newInstance(facility))
        }
    }

    /**
     * Open the picker for responsible persons.
     */
    private fun openResponsiblesPicker(ignored: View) {
        // Returns before any keyboard or transaction work when isFragmentSafe rejects this
        // fragment.
        if (!isFragmentSafe(this)) {
            return
        }

        // Hide the keyboard first
        hideKeyboard()

        // Build the picker
        val title = resources.getString(R.string.assigned_persons)
        // Multi-select picker whose result arrives in onSnippetsSelected. The preselection skips
        // persons without an id and is null when there is no facility or no list. The picker goes
        // into the sub-module container on the back stack, so Back returns to the form.
        val builder = TreePickerFragment.newBuilder()
            .setTitle(title)
            .setShowAssumeButton(true)
            .setSingleSelect(false)

        // Preselect in treepicker
        val preselectedUserIds: Set<String>? = viewModel.data.value?.responsiblePersons
            ?.mapNotNull { it.id }
            ?.toSet()

        // Show the picker
        childFragmentManager.beginTransaction()
            .replace(
                R.id.fragment_container_sub_module,
                builder.setPreselectedItems(preselectedUserIds).build()
            )
            .addToBackStack(null)
            .commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keeps the flag across recreation, so a rotation after the automatic open does not open
        // the picker a second time.
        outState.putBoolean(STATE_FORWARD_TO_GEOMETRY_PICKER, forwardToGeometryPicker)
        super.onSaveInstanceState(outState)
    }

    override fun openGeometryEditor() {
        // Without facility data nothing opens. Otherwise a point picker is seeded with the current
        // point, which may be null.
        val data = viewModel.data.value ?: return
        val fragment = GeometryPickerModule.newInstance(GeometryPickerModule.PickerType.POINT, data.point)
        // Links the picker to this fragment, which implements GeometryPickerModule.PickerListener
        // and receives the result in onGeoJsonPicked.
        fragment.setTargetFragment(this, 0)
        // Shown through the host callbacks as a separate module, unlike the pickers opened with
        // showSubmodule.
        this.hostCallbacks.showModule(fragment, null)
    }

    override fun bindDetailed(facility: Facility?) {
        // A null facility leaves the form exactly as it was last bound.
        if (facility == null) {
            return
        }

        // Open "select point" right away if we don't have a point yet. But never open the picker
        // twice after orientation change or when we are in "only-data-edit-mode".
        val showSelectionImmediately: Boolean = (facility.point == null) && !viewModel.isSaveable() && forwardToGeometryPicker

        // Only update input if the user is not currently changing the input
        TextViewUtils.setTextIfUnfocused(locationNumberInput, facility.locationNumber)

        // With no category, the sub text is set to null.
        categoryButton?.setSubText(facility.category?.title)

        // Set category icon
        val icon = facility.category?.icon
        // Computed once here and captured by the image callback below.
        val color = ColorUtils.parseColorOrZero(icon?.color)
        // The icon loads only when it has an id, and the drawable arrives asynchronously, so the
        // text can show before its icon. Without an icon id, this code does not clear any drawable
        // set earlier.
        if (icon != null && icon.id != null) {
            OAGlide.with(this)
                .load(OAImage.builder(icon.id).build())
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        // Applies the loaded drawable together with the captured color.
                        categoryButton?.setSubTextDrawable(resource, color)
                    }
                })
        }

        // The signpost button shows only when the category id equals this exact literal. Any other
        // id, or no category at all, hides it.
        signpostButton?.visibility =
            if (facility.category?.id == "4501") View.VISIBLE else View.GONE

        // The flag is cleared before opening, so no later bind can open the picker again. Example:
        // a new facility with a null point, not saveable and the flag true opens the picker once.
        // Once a point is set, the first condition fails. After that, the responsible persons text
        // and the documents list are refreshed on every bind.
        if (showSelectionImmediately) {
            forwardToGeometryPicker = false
            openGeometryEditor()
        }

        // Responsible persons
        responsiblesButton?.setSubText(facility.responsiblePersons?.joinToString { p -> p.title })

        // Documents
        documentsFragment?.setDocuments(facility.documents)
    }

    override fun onGeoJsonPicked(fragment: GeometryPickerModule, geoJson: GeoJson) {
        // Only the point of the picked GeoJson is stored.
        viewModel.edit { update, _ ->
            update.point(geoJson.point)
        }
    }

    override fun onTreesSelected(selectedCategories: List<CategoryTree>) {
        // Applies only when exactly one tree is selected; an empty or multiple selection leaves
        // the category unchanged.
        if (selectedCategories.size == 1) {
            viewModel.edit { update, _ ->
                update.category(selectedCategories[0])
            }
        }
    }

    override fun onSnippetsSelected(responsibles: List<UserSnippet>) {
        // Replaces the whole list, so an empty selection clears every responsible person.
        viewModel.edit { update, _ ->
            update.responsiblePersons(responsibles)
        }
    }

    override fun onTextChanged(type: DetailSection, text: String?) {
        // Only the LONG section is written; every other section falls into the empty branch. The
        // long text is set on a builder obtained from the current texts through orNewBuilder, and
        // those texts may be null.
        when (type) {
            DetailSection.LONG -> {
                viewModel.edit { update, data ->
                    update.texts(
                        orNewBuilder(data.texts)
                            .longText(text)
                            .build()
                    )
                }
            }
            else -> {
                // no-op
            }
        }
    }

    override fun onActivitiesChanged(activities: List<Category>?) {
        // The list is passed through unchanged, including null.
        viewModel.edit { update, _ ->
            update.activities(activities)
        }
    }

    override fun onSignpostPartSelected(key: EditSignpostFragment.SignpostKey, platformData: PlatformDataObject?) {
        // Each branch sets one field and rebuilds signpostInfo from a builder obtained via
        // orNewBuilder on the current value. The pole keys also rebuild the nested pole the same
        // way.
        viewModel.edit { update, data ->
            when (key) {
                EditSignpostFragment.SignpostKey.POLE -> {
                    update.signpostInfo(orNewBuilder(data.signpostInfo)
                        .pole(orNewBuilder(data.signpostInfo?.pole)
                            .poleType(platformData)
                            .build()
                        ).build()
                    )
                }
                EditSignpostFragment.SignpostKey.MOUNTING -> {
                    update.signpostInfo(orNewBuilder(data.signpostInfo)
                        .pole(orNewBuilder(data.signpostInfo?.pole)
                            .mountingType(platformData)
                            .build()
                        ).build()
                    )
                }
                EditSignpostFragment.SignpostKey.FOOTING -> {
                    update.signpostInfo(orNewBuilder(data.signpostInfo)
                        .pole(orNewBuilder(data.signpostInfo?.pole)
                            .footingType(platformData)
                            .build()
                        ).build()
                    )
                }
                // Reachability is set directly on signpostInfo, not on the pole.
                EditSignpostFragment.SignpostKey.REACHABILITY -> {
                    update.signpostInfo(orNewBuilder(data.signpostInfo)
                        .reachabilityType(platformData)
                        .build()
                    )
                }
            }
        }
    }

    override fun onMeasureSelected(key: EditSignpostFragment.MeasureKey, integer: Int?) {
        // In both branches a null measure is stored as 0.
        viewModel.edit { update, data ->
            when (key) {
                EditSignpostFragment.MeasureKey.DIAMETER -> {
                    update.signpostInfo(orNewBuilder(data.signpostInfo)
                        .pole(orNewBuilder(data.signpostInfo?.pole)
                            .diameter(integer ?: 0)
                            .build()
                        ).build()
                    )
                }
                EditSignpostFragment.MeasureKey.LENGTH -> {
                    update.signpostInfo(orNewBuilder(data.signpostInfo)
                        .pole(orNewBuilder(data.signpostInfo?.pole)
                            .length(integer ?: 0)
                            .build()
                        ).build()
                    )
                }
            }
        }
    }

    override fun onDocumentPicked(fragment: EditDocumentsFragment, uri: Uri) {
        // Returns when the view model is not a FacilityViewModel, because fetchDocument and
        // addDocument are only called on that type.
        val facilityViewModel = viewModel as? FacilityViewModel ?: return

        // Attach user to meta while adding the document
        val userLiveData = UserViewModel3.forFragment(this)
        // Waits for a single user value, observed with the fragment's safeViewLifecycleOwner.
        userLiveData.observeOnce(safeViewLifecycleOwner) { user ->
            val documentId = uri.toString()
            facilityViewModel.fetchDocument(documentId) { document ->
                if (document == null) {
                    return@fetchDocument
                }

                // The title is the URI's last path segment, so a path ending in docs/plan.pdf
                // gives plan.pdf. It is null when the URI has no path.
                val builder = document.newBuilder().title(uri.lastPathSegment)
                // Author and source are copied from the user's meta; with no user, both are null.
                facilityViewModel.addDocument(
                    builder.meta(
                        Meta.builder()
                            .author(user?.meta?.author)
                            .source(user?.meta?.source)
                            .build()
                    ).build()
                )
            }
        }
    }

    override fun onDocumentAction(fragment: EditDocumentsFragment, documentId: String, action: EditDocumentsFragment.DocumentAction) {
        val facility = viewModel.data.value ?: return
        val facilityViewModel = viewModel as? FacilityViewModel ?: return
        // Each guard returns silently: no facility, a view model of another type, or no document
        // with that id.
        val document = facility.documents?.find { doc -> doc.id == documentId } ?: return

        when (action) {
            EditDocumentsFragment.DocumentAction.VIEW -> {
                // The dialog is shown under a fixed tag.
                showDialog(PdfDialogFragment.newInstance(document), "pdf_dialog_fragment")
            }
            EditDocumentsFragment.DocumentAction.REMOVE -> {
                // Removal goes through the FacilityViewModel; the list is not changed here.
                facilityViewModel.removeDocument(document)
            }
            else -> {
                // ignore
            }
        }
    }

    /**
     * String resources for the delete and save alerts of the base module.
     */
    override val deleteMessageRes: Int get() {
        return R.string.alert_delete_facility_text
    }

    override val saveMessageRes: Int get() {
        return R.string.alert_facility_success_text
    }

    companion object {

        private const val STATE_FORWARD_TO_GEOMETRY_PICKER = "forward_to_geometry_picker"

        @JvmStatic
        fun newInstance(ooiId: String? = null): FacilityEditFragment {
            // The title resource and the optional id are stored as fragment arguments, which the
            // framework keeps across recreation.
            return FacilityEditFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.facilityLocation)
                    // Without an id the "ooi_id" key is left out entirely, rather than stored as
                    // null.
                    if (ooiId != null) {
                        putString("ooi_id", ooiId)
                    }
                }
            }
        }
    }
}
