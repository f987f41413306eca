/*
 * Builds a screen for editing a facility's long text and its activities, seeded from the
 * fragment's arguments bundle. Text edits are debounced and sent to the Listener along with their
 * section. The activities button opens a child CategoryPickerFragment, whose result arrives in
 * onTreesSelected. That method rewrites "arg_activities" in the arguments and notifies the
 * Listener. The arguments bundle is the shared state: the factory writes it, onCreateView and the
 * click handler read it, and onTreesSelected updates it.
 */
package com.zendelix.showcase.content.details

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DebouncedTextWatcher
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.content.categories.CategoryPickerFragment
import com.zendelix.showcase.livedata.CategoryTreeLiveData

/**
 * Module for editing a facility's details.
 */
class FacilityDetailsFragment : ModuleFragment(), CategoryPickerFragment.OnSelectionListener {

    /**
     * Implemented by parent to receive edit events.
     */
    interface Listener {
        /**
         * A detail text of the facility has changed.
         */
        fun onTextChanged(section: DetailSection, text: String?)

        /**
         * Activities have changed.
         */
        fun onActivitiesChanged(activities: List<Category>?)
    }

    /**
     * Null-checked at each use, so edit events are silently dropped while no listener is set.
     */
    @BaseFragment.FragmentDependency
    private var listener: Listener? = null

    private var activitiesButton: SelectionButton? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_facility_details_module, inflater, container)

        bindToolbar(holder.findView(R.id.toolbar) as Toolbar?)

        // The initial text is read under the section's enum name, the same key that create writes
        // for each section.
        holder.findEditText(R.id.edit_text_long).let { editText ->
            TextViewUtils.setTextIfUnfocused(editText, arguments?.getString(DetailSection.LONG.name))
            editText.addTextChangedListener(createTextWatcher(DetailSection.LONG))
        }

        activitiesButton = holder.findView(R.id.button_activities) as SelectionButton?
        val activities = arguments?.let { BundleUtils.getCategories(it, "arg_activities") }
        // An empty or missing list leaves the button's sub text at its layout default rather than
        // setting an empty string.
        if (activities?.isNotEmpty() == true) {
            activitiesButton?.setSubText(UriBuilder.joinTokens(", ", activities.map { it.title }))
        }
        // The click handler reads the activities from the arguments at click time, so selections
        // made later in the picker are preselected on the next open.
        activitiesButton?.setOnClickListener {
            onActivitiesClicked(arguments?.let { args -> BundleUtils.getCategories(args, "arg_activities") }, it)
        }

        return holder.view.also { markInsetsApplied(it) }
    }

    private fun onActivitiesClicked(activities: List<Category>?, view: View): Unit {
        hideKeyboard()

        val builder = CategoryPickerFragment.builder()
            .setTreeSource(CategoryTreeLiveData.TreeType.ROUTING_TOUR_TREE)
            .setModuleTitle(resources.getString(R.string.activities))
            .setShowAllInElements(true)
            .setShowAssumeButton(true)
            .setSingleSelect(false)

        // Preselection is passed as a set of titles, so categories sharing a title collapse into
        // one entry.
        activities?.let { builder.setPreselected(it.asSequence().map(Category::getTitle).toSet()) }

        // When the fragment is not safe for a transaction, the click only hides the keyboard.
        // Adding the picker to the back stack lets Back return to this module.
        if (isFragmentSafe(this)) {
            childFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container_sub_module, builder.build())
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Updates the button and the stored arguments, and notifies the parent.
     */
    override fun onTreesSelected(activities: MutableList<CategoryTree>) {
        activitiesButton?.setSubText(UriBuilder.joinTokens(", ", activities.map { it.title }))
        // Without arguments nothing is stored, so the next picker open starts without these
        // selections, though the parent is still notified.
        arguments?.let {
            it.remove("arg_activities")
            BundleUtils.putCategories(it, "arg_activities", activities.toList<Category>())
        }
        listener?.onActivitiesChanged(activities)
    }

    /**
     * Each watcher captures its section so the parent can tell which text changed. It reports the
     * full current text only after the debounce settles.
     */
    private fun createTextWatcher(section: DetailSection): TextWatcher {
        return object : DebouncedTextWatcher() {
            override fun onDebouncedTextChanged(editable: Editable) {
                listener?.onTextChanged(section, editable.toString())
            }
        }
    }

    companion object Factory {
        @JvmStatic
        fun createFromFacility(facility: Facility): FacilityDetailsFragment =
            create(
                extractTexts(facility.texts),
                facility.activities
            )

        @JvmStatic
        fun create(textValues: Map<DetailSection, String>, categories: List<Category>) =
            FacilityDetailsFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.details)
                    // Sections absent from the map get no key, so reading them back yields null.
                    textValues.forEach { (section, text) -> putString(section.name, text) }

                    BundleUtils.putCategories(this, "arg_activities", categories)
                }
            }

        /**
         * Only the LONG section is extracted, and only when both texts and its long value are
         * non-null. For example, a facility with null texts gives an empty map and an empty
         * editor.
         */
        private fun extractTexts(texts: Texts?): Map<DetailSection, String> {
            return buildMap<DetailSection, String?> {
                if (texts != null) {
                    put(DetailSection.LONG, texts.long)
                }
            }.mapNotNull { (section, text) -> if (text != null) (section to text) else null }.toMap()
        }
    }
}
