/*
 * Builds a condition through a chain of viewModel.update calls, each applying a builder lambda to
 * the current data. Typing in the text field, a single category from the picker and a point from
 * the geometry picker each make one such update. bindDetailed writes the model back into the
 * views. The view fields are only assigned in onCreateView, so a bind that runs before then
 * changes nothing on screen.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.api.sync.ConditionsRepository
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.categories.CategoryPickerFragment
import com.zendelix.showcase.framework.DebouncedTextWatcher
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.extensions.OoiBuilderUtils
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.viewmodel.ConditionViewModel
import com.zendelix.showcase.viewmodel.EditOoiViewModel

/**
 * Creates or edits a condition (a current condition, closure or notice): its text, its category
 * from the condition tree and its location. A new condition can be tied to the ooi it is about.
 */
class ConditionEditFragment : OoiEditModule<Condition, Condition.Builder>(),
    CategoryPickerFragment.OnSelectionListener, GeometryPickerModule.PickerListener {

    /**
     * Null until onCreateView runs; every later use goes through a safe call.
     */
    private var categoryButton: SelectionButton? = null
    private var editText: EditText? = null

    override val contentLayoutRes: Int
        get() = R.layout.layout_edit_condition

    override fun createViewModel(): EditOoiViewModel<Condition, Condition.Builder> {
        // ViewModelProvider(this) scopes the model to this fragment, so it outlives configuration
        // changes and repeated calls return the same instance.
        return ViewModelProvider(this).get(ConditionViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder(super.onCreateView(inflater, container, savedInstanceState))

        editText = holder.findView(R.id.edit_text_condition)
        addTextWatcher(editText, object : DebouncedTextWatcher() {
            override fun onDebouncedTextChanged(editable: Editable) {
                // The whole typed string becomes both the long text and the teaser text.
                viewModel.update { currentData ->
                    texts(OoiBuilderUtils.orNewBuilder(currentData.texts).longText(editable.toString()).build())
                        .teaserText(editable.toString())
                }
            }
        })

        categoryButton = holder.findView(R.id.button_condition_category)
        categoryButton?.setOnClickListener { openCategoryPicker() }

        return holder.view
    }

    private fun openCategoryPicker() {
        val builder = CategoryPickerFragment.builder()
            .setTreeSource(CategoryTreeLiveData.TreeType.CONDITION_TREE)
            .setModuleTitle(resources.getString(R.string.choose_category))
            .setShowAssumeButton(true)
            .setSingleSelectAutoClose(true, true)
        // Preselects the current category by its id; with no data or no category, the picker opens
        // with nothing selected.
        viewModel.data.value?.category?.let { builder.setPreselected(CollectionUtils.wrapInSet(it.id)) }
        showSubmodule(builder.build())
    }

    override fun bindDetailed(detailed: Condition?) {
        if (detailed == null) return
        // Only the long text is shown, even though each edit also writes the teaser text.
        TextViewUtils.setTextIfUnfocused(editText, detailed.texts?.long)
        categoryButton?.setSubText(detailed.category?.title)
    }

    override fun openGeometryEditor() {
        // Without loaded data there is no point to start from, so the editor is not opened.
        val condition = viewModel.data.value ?: return
        GeometryPickerModule.newInstance(GeometryPickerModule.PickerType.POINT, condition.point).also {
            // This fragment implements PickerListener and becomes the picker's target, so the
            // picker can reach onGeoJsonPicked through its target fragment; request code 0 is
            // never read here.
            it.setTargetFragment(this, 0)
            hostCallbacks.showFragment(it, null)
        }
    }

    override fun onGeoJsonPicked(fragment: GeometryPickerModule, geoJson: GeoJson) {
        // Only the point of the picked GeoJson is kept.
        viewModel.update { point(geoJson.point) }
    }

    override fun onTreesSelected(selectedCategories: MutableList<CategoryTree>) {
        // An empty or multiple selection is ignored and the category stays as it was.
        if (selectedCategories.size == 1) {
            viewModel.update { category(selectedCategories[0]) }
        }
    }

    companion object {

        /**
         * @param conditionId the condition to edit, or null for a new one
         * @param relatedOoiId for a new condition, the ooi it is about
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(conditionId: String? = null, relatedOoiId: String? = null): ConditionEditFragment =
            ConditionEditFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.condition)
                    // An edit id takes precedence: if both ids are given, relatedOoiId is dropped,
                    // because the parent id is only stored for a new condition.
                    if (conditionId != null) {
                        putString("ooi_id", conditionId)
                    } else if (relatedOoiId != null) {
                        putBundle("initial_args", Bundle().apply { putString(ConditionsRepository.ARG_PARENT_ID, relatedOoiId) })
                    }
                }
            }
    }
}
