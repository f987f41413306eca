/*
 * Shows an editor for three free-text fields about reaching a place and a switch for the
 * public-transport-friendly label, and reports every change to an injected Listener. The Factory
 * copies the values from an OOI into the argument Bundle, and onCreateView reads that Bundle back
 * into the views. Only after the views are filled does onCreateView attach the switch and text
 * listeners, so filling the views is never reported as an edit. The Listener receives each change
 * as a TextField plus its new text, or as the new switch state.
 */
package com.zendelix.showcase.content.details

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DebouncedTextWatcher
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TextViewUtils

class EditGettingThereFragment : ModuleFragment() {

    // <editor-fold desc="Data">

    enum class TextField {
        /**
         * The constant names double as Bundle keys: create stores each value under field.name, and
         * onCreateView reads it back under the same name, so renaming a constant changes the key.
         */
        PUBLIC_TRANSIT, GETTING_THERE, PARKING,
    }

    // </editor-fold>

    // <editor-fold desc="UI">

    @BaseFragment.FragmentDependency
    private var listener: Listener? = null

    // </editor-fold>

    // <editor-fold desc="Lifecycle">

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_getting_there_module, inflater, container)

        val toolbar: Toolbar = holder.findView(R.id.toolbar)
        bindToolbar(toolbar)

        val publicTransitView: EditText = holder.findEditText(R.id.edit_text_public_transport)
        val publicTransitFriendlySwitch: Switch = holder.findView(R.id.switch_public_transport_friendly)
        val gettingThereView: EditText = holder.findEditText(R.id.edit_text_getting_there)
        val parkingView: EditText = holder.findEditText(R.id.edit_text_parking)

        // With no arguments the views keep their layout defaults; a missing key reads as false for
        // the switch and null for a text.
        arguments?.also { args ->
            publicTransitFriendlySwitch.isChecked = args.getBoolean("public_transport_friendly", false)
            TextViewUtils.setTextIfUnfocused(publicTransitView, args.getString(TextField.PUBLIC_TRANSIT.name))
            TextViewUtils.setTextIfUnfocused(gettingThereView, args.getString(TextField.GETTING_THERE.name))
            TextViewUtils.setTextIfUnfocused(parkingView, args.getString(TextField.PARKING.name))
        }

        // This is registered after isChecked is set above, so the restored state does not reach
        // the Listener as a change.
        publicTransitFriendlySwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onPublicTransportFriendlyChanged(buttonView, isChecked)
        }
        // Each field gets its own watcher that captures its TextField, which is how the Listener
        // can tell the three fields apart.
        publicTransitView.addTextChangedListener(createTextWatcher(
            TextField.PUBLIC_TRANSIT
        ))
        gettingThereView.addTextChangedListener(createTextWatcher(
            TextField.GETTING_THERE
        ))
        parkingView.addTextChangedListener(createTextWatcher(
            TextField.PARKING
        ))

        val rootView = holder.getView()
        markInsetsApplied(rootView)
        return rootView
    }

    // </editor-fold>

    // <editor-fold desc="Implementation">

    private fun onPublicTransportFriendlyChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // While no Listener has been injected, switch changes are silently dropped.
        listener?.onPublicTransportFriendlyChanged(isChecked)
    }

    private fun createTextWatcher(field: TextField): TextWatcher {
        return object : DebouncedTextWatcher() {
            override fun onDebouncedTextChanged(s: Editable) {
                listener?.onTextChanged(field, s.toString())
            }
        }
    }

    // </editor-fold>

    // <editor-fold desc="Interface">

    interface Listener {
        fun onTextChanged(field: TextField, text: String)
        fun onPublicTransportFriendlyChanged(isChecked: Boolean)
    }

    // </editor-fold>

    companion object Factory {

        /**
         * Creates a new instance of [EditGettingThereFragment] with texts from the given OOI and
         * the "public transport friendly" label from it's member labels.
         */
        @JvmStatic
        fun create(ooi: OoiDetailed): EditGettingThereFragment {
            val texts = collectTexts(ooi.texts)
            // Only a Tour is checked for the label; every other OOI type yields false, and the
            // smart cast lets hasLabel be called.
            val hasPublicTransportFriendlyLabel = ooi is Tour &&
                ooi.hasLabel(Label.PUBLIC_TRANSPORT_FRIENDLY)
            return create(texts, hasPublicTransportFriendlyLabel)
        }

        /**
         * Creates a new instance of [EditGettingThereFragment] with the given parameters.
         *
         * @param textValues a map of the current values to edit
         * @param isPublicTransportFriendly true if this tour has the public transport friendly label
         */
        @JvmStatic
        fun create(textValues: Map<TextField, String>, isPublicTransportFriendly: Boolean): EditGettingThereFragment {
            val args = Bundle().apply {
                putInt("module_title_id", R.string.gettingThereAndApproaches)
                putBoolean("public_transport_friendly", isPublicTransportFriendly)
                // A field missing from the map gets no key, so onCreateView reads null for it.
                textValues.forEach { (field, value) ->
                    putString(field.name, value)
                }
            }
            return EditGettingThereFragment().apply { arguments = args }
        }

        /**
         * A null Texts gives an empty map, and each null field is dropped so the result can be
         * non-null. For example, publicTransit "Bus 5" with the other two fields null gives
         * {PUBLIC_TRANSIT="Bus 5"}, and the !! cannot throw after that filter.
         */
        private fun collectTexts(texts: Texts?): Map<TextField, String> {
            val textMap = mutableMapOf<TextField, String?>().apply {
                if (texts != null) {
                    this[TextField.PUBLIC_TRANSIT] = texts.publicTransit
                    this[TextField.GETTING_THERE] = texts.gettingThere
                    this[TextField.PARKING] = texts.parking
                }
            }.filter { it.value != null }.mapValues { it.value!! }

            return textMap
        }

    }

}
