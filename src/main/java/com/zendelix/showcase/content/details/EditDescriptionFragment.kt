/*
 * Builds an editing screen for an object's descriptive texts and reports each edit back per
 * section. The factory turns the object's texts into a map keyed by DetailSection. It writes each
 * non-null value into the arguments bundle under the constant's name, next to a title resource id.
 * onCreateView reads those keys back into ten EditText fields and gives each field its own
 * watcher, so edits reach the TextChangeListener as (section, full text) pairs. The arguments
 * bundle is the only state passed from the factory to the view.
 */
package com.zendelix.showcase.content.details

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DebouncedTextWatcher
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TextViewUtils

class EditDescriptionFragment : ModuleFragment() {

    @BaseFragment.HostScope
    private var listener: TextChangeListener? = null

    companion object Factory {

        @JvmStatic
        fun newInstance(ooi: OoiDetailed): EditDescriptionFragment {
            // Delegates to the map overload. When texts is null the map is empty, so the bundle
            // holds only the title id and every field is later filled with null.
            return newInstance(collectTexts(ooi.texts))
        }

        @JvmStatic
        fun newInstance(textValues: Map<DetailSection, String>): EditDescriptionFragment {
            val args = Bundle().apply {
                putInt("module_title_id", R.string.description)
                for (entry in textValues) {
                    // The enum constant's name is the key that onCreateView looks up. A section
                    // missing from the map is missing from the bundle, and getString then yields
                    // null for it.
                    putString(entry.key.name, entry.value)
                }
            }
            return EditDescriptionFragment().apply { arguments = args }
        }

        private fun collectTexts(texts: Texts?): Map<DetailSection, String> {
            // The value type is nullable so that absent texts can be put unchecked. filterValues
            // then drops the null entries, which means the later !! cannot fail. For example, if
            // only short and tip are set, the result has exactly those two entries.
            return LinkedHashMap<DetailSection, String?>().apply {
                texts?.let {
                    put(DetailSection.SHORT, texts.short)
                    put(DetailSection.LONG, texts.long)
                    put(DetailSection.DIRECTIONS, texts.directions)
                    put(DetailSection.STARTING_POINT, texts.startingPoint)
                    put(DetailSection.DESTINATION, texts.destination)
                    put(DetailSection.TERMS, texts.terms)
                    put(DetailSection.TIP, texts.tip)
                    put(DetailSection.SAFETY_GUIDELINES, texts.safetyGuidelines)
                    put(DetailSection.EQUIPMENT, texts.equipment)
                    put(DetailSection.ADDITIONAL_INFO, texts.additionalInformation)
                }
            }.filterValues { it != null }.mapValues { it.value!! }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val holder =
            LayoutHolder.inflate(R.layout.fragment_edit_tour_description_module, inflater, container)

        bindToolbar(holder.findView(R.id.toolbar))

        val shortEditText: EditText = holder.findEditText(R.id.edit_text_short)
        val longEditText: EditText = holder.findEditText(R.id.edit_text_long)

        val directionsEditText: EditText = holder.findEditText(R.id.edit_text_directions)
        val startingPointEditText: EditText = holder.findEditText(R.id.edit_text_starting_point)
        val targetEditText: EditText = holder.findEditText(R.id.edit_text_destination)
        val termsEditText: EditText = holder.findEditText(R.id.edit_text_terms)
        val tipsEditText: EditText = holder.findEditText(R.id.edit_text_tip)
        val safetyGuidelinesEditText: EditText = holder.findEditText(R.id.edit_text_safety_guidelines)
        val equipmentEditText: EditText = holder.findEditText(R.id.edit_text_equipment)
        val additionalInfoEditText: EditText = holder.findEditText(R.id.edit_text_additional_info)

        // Each field is filled from the arguments every time the view is built, so a section
        // without a value passes null here.
        TextViewUtils.setTextIfUnfocused(shortEditText, arguments?.getString(DetailSection.SHORT.name))
        TextViewUtils.setTextIfUnfocused(longEditText, arguments?.getString(DetailSection.LONG.name))
        TextViewUtils.setTextIfUnfocused(directionsEditText, arguments?.getString(DetailSection.DIRECTIONS.name))
        TextViewUtils.setTextIfUnfocused(startingPointEditText, arguments?.getString(DetailSection.STARTING_POINT.name))
        TextViewUtils.setTextIfUnfocused(targetEditText, arguments?.getString(DetailSection.DESTINATION.name))
        TextViewUtils.setTextIfUnfocused(termsEditText, arguments?.getString(DetailSection.TERMS.name))
        TextViewUtils.setTextIfUnfocused(tipsEditText, arguments?.getString(DetailSection.TIP.name))
        TextViewUtils.setTextIfUnfocused(safetyGuidelinesEditText, arguments?.getString(DetailSection.SAFETY_GUIDELINES.name))
        TextViewUtils.setTextIfUnfocused(equipmentEditText, arguments?.getString(DetailSection.EQUIPMENT.name))
        TextViewUtils.setTextIfUnfocused(additionalInfoEditText, arguments?.getString(DetailSection.ADDITIONAL_INFO.name))

        // Watchers are attached only after the fields are filled, so the setText calls above are
        // not reported to the listener as user edits.
        shortEditText.addTextChangedListener(textWatcher(DetailSection.SHORT))
        longEditText.addTextChangedListener(textWatcher(DetailSection.LONG))

        directionsEditText.addTextChangedListener(textWatcher(DetailSection.DIRECTIONS))
        startingPointEditText.addTextChangedListener(textWatcher(DetailSection.STARTING_POINT))
        targetEditText.addTextChangedListener(textWatcher(DetailSection.DESTINATION))
        termsEditText.addTextChangedListener(textWatcher(DetailSection.TERMS))
        tipsEditText.addTextChangedListener(textWatcher(DetailSection.TIP))
        safetyGuidelinesEditText.addTextChangedListener(textWatcher(DetailSection.SAFETY_GUIDELINES))
        equipmentEditText.addTextChangedListener(textWatcher(DetailSection.EQUIPMENT))
        additionalInfoEditText.addTextChangedListener(textWatcher(DetailSection.ADDITIONAL_INFO))

        // The inflated root is marked as having its insets applied before it is returned to the
        // fragment framework.
        return holder.getView().apply { markInsetsApplied(this) }
    }

    /**
     * The section is captured per watcher, so each callback names the field it came from. The
     * listener is read when the debounced callback fires, not when the watcher is made, so a
     * listener set later still receives changes. While it is null, changes are dropped.
     */
    private fun textWatcher(section: DetailSection): TextWatcher {
        return object : DebouncedTextWatcher() {
            override fun onDebouncedTextChanged(editable: Editable) {
                listener?.onTextChanged(section, editable.toString())
            }
        }
    }

    /**
     * Receives the whole current text of one section after each debounced change, not the
     * difference from the previous text.
     */
    interface TextChangeListener {
        fun onTextChanged(section: DetailSection, text: String)
    }
}
