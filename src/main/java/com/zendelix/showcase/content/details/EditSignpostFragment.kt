/*
 * Lets the user edit a facility's signpost: four pick-list parts (pole, mounting, footing,
 * reachability) and two numeric measures (diameter, length). newInstance packs the facility's
 * current values into the arguments, and onCreateView shows them as button sub texts. A part
 * button shows a progress dialog, loads its list from PlatformObjectsViewModel once and then opens
 * a choice dialog. A measure button opens a number-input dialog. The enum names double as dialog
 * tags and button-map keys, so onButtonClick can route the result by tag; the chosen list indexes
 * are kept in selectionCache across instance-state saves.
 */
package com.zendelix.showcase.content.details

import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.zendelix.converter.ConverterFactory
import com.zendelix.erzgebirge.R
import com.zendelix.format.DistanceFormatter
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.viewmodel.PlatformObjectsViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.observeOnce
import com.zendelix.units.PlaceholderBuilder
import com.zendelix.units2.UnitSystem
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

class EditSignpostFragment : ModuleFragment(), AlertDialogFragment.OnButtonClickListener {

    enum class SignpostKey {
        POLE,
        MOUNTING,
        FOOTING,
        REACHABILITY;

        companion object {

            /**
             * Linear search over the constants; a null or unknown name gives null, which lets
             * onButtonClick tell part dialogs from the others by their tag.
             */
            fun fromName(name: String?): SignpostKey? {
                for (keyValue in values()) {
                    if (keyValue.name == name) {
                        return keyValue
                    }
                }
                return null
            }

        }

    }

    enum class MeasureKey {
        DIAMETER,
        LENGTH;

        companion object {

            fun fromName(name: String?): MeasureKey? {
                for (keyValue in values()) {
                    if (keyValue.name == name) {
                        return keyValue
                    }
                }
                return null
            }

        }

    }

    /**
     * Receives every applied choice; a null part or measure means "not specified" or unparseable
     * input.
     */
    interface SelectionListener {
        fun onSignpostPartSelected(key: SignpostKey, dataObject: PlatformDataObject?)
        fun onMeasureSelected(key: MeasureKey, value: Int?)
    }

    @BaseFragment.FragmentDependency
    private var listener: SelectionListener? = null

    /**
     * Holds only the progress dialog from refreshDialog, not the choice or input dialogs.
     */
    private var dialog: AlertDialogFragment? = null

    private lateinit var viewModel: PlatformObjectsViewModel

    private lateinit var lengthFormatter: DistanceFormatter
    private lateinit var poleUnit: String
    private var useImperial: Boolean = false

    /**
     * Keyed by enum name, the same string used as dialog tag, so a dialog result finds its button
     * via fragment.tag.
     */
    private val buttons = mutableMapOf<String, SelectionButton?>()

    /**
     * Maps a part key name to the last chosen list index (0 = not specified). It is restored in
     * onCreateView, not onCreate.
     */
    private var selectionCache = Bundle()

    companion object SignpostFragmentFactory {

        @JvmStatic
        fun newInstance(facility: Facility): EditSignpostFragment {
            val args = Bundle()
            args.putInt("module_title_id", R.string.signpost)
            // Only parts that are present are stored; a missing part leaves its key absent, so
            // restore shows no sub text.
            facility.signpostInfo?.pole?.poleType?.let { BundleUtils.put(args, SignpostKey.POLE.name, it) }
            facility.signpostInfo?.pole?.footingType?.let { BundleUtils.put(args, SignpostKey.FOOTING.name, it) }
            facility.signpostInfo?.pole?.mountingType?.let { BundleUtils.put(args, SignpostKey.MOUNTING.name, it) }
            facility.signpostInfo?.reachabilityType?.let { BundleUtils.put(args, SignpostKey.REACHABILITY.name, it) }
            // Measures are always stored, with 0 standing for "unset"; onCreateView only shows
            // values above 0.
            args.putInt(MeasureKey.DIAMETER.name, facility.signpostInfo?.pole?.diameter ?: 0)
            args.putInt(MeasureKey.LENGTH.name, facility.signpostInfo?.pole?.length ?: 0)

            val fragment = EditSignpostFragment()
            fragment.arguments = args
            return fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(PlatformObjectsViewModel::class.java)

        val formatter = FormatterFactory.FACTORY.create(requireContext())

        lengthFormatter = formatter.createDistanceFormatter()

        val d = formatter.createDistanceFormatter()

        poleUnit = d.trimmedUnitString()
        // Decides both the input-dialog keyboard type and whether typed values are converted from
        // inches.
        useImperial = formatter.resolveUnitSystem() == UnitSystem.IMPERIAL
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_facility_signpost_module, inflater, container)

        bindToolbar(holder.findView<Toolbar>(R.id.toolbar))

        val poleButton = holder.findView<SelectionButton>(R.id.btn_pole)
        poleButton?.setOnClickListener { onPoleClick(it) }
        buttons[SignpostKey.POLE.name] = poleButton

        val mountingButton = holder.findView<SelectionButton>(R.id.btn_mounting)
        mountingButton?.setOnClickListener { onMountingClick(it) }
        buttons[SignpostKey.MOUNTING.name] = mountingButton

        val footingButton = holder.findView<SelectionButton>(R.id.btn_footing)
        footingButton?.setOnClickListener { onFootingClick(it) }
        buttons[SignpostKey.FOOTING.name] = footingButton

        val reachabilityButton = holder.findView<SelectionButton>(R.id.btn_reachability)
        reachabilityButton?.setOnClickListener { onReachabilityClick(it) }
        buttons[SignpostKey.REACHABILITY.name] = reachabilityButton

        val diameterButton = holder.findView<SelectionButton>(R.id.btn_diameter)

        // The same unit-bearing label is the button text and the input dialog title.
        val diameterText = PlaceholderBuilder.ofResource(requireContext(), R.string.diameter_unit)
            .putUnit(poleUnit)
            .text

        diameterButton?.setText(diameterText)
        diameterButton?.setOnClickListener { onDiameterClick(diameterText, it) }

        buttons[MeasureKey.DIAMETER.name] = diameterButton

        val lengthButton = holder.findView<SelectionButton>(R.id.btn_length)

        val poleLengthText = PlaceholderBuilder.ofResource(requireContext(), R.string.polelength_unit)
            .putUnit(poleUnit)
            .text

        lengthButton?.setText(poleLengthText)
        lengthButton?.setOnClickListener { onLengthClick(poleLengthText, it) }

        buttons[MeasureKey.LENGTH.name] = lengthButton

        // restore
        arguments?.let { args ->
            poleButton?.setSubText(BundleUtils.getPlatformDataObject(args, SignpostKey.POLE.name)?.title)
            mountingButton?.setSubText(BundleUtils.getPlatformDataObject(args, SignpostKey.MOUNTING.name)?.title)
            footingButton?.setSubText(BundleUtils.getPlatformDataObject(args, SignpostKey.FOOTING.name)?.title)
            reachabilityButton?.setSubText(BundleUtils.getPlatformDataObject(args, SignpostKey.REACHABILITY.name)?.title)

            val diameter = args.getInt(MeasureKey.DIAMETER.name)
            if (diameter > 0) {
                diameterButton?.setSubText(lengthFormatter.formatRainfall(diameter))
            }

            val poleLength = args.getInt(MeasureKey.LENGTH.name)
            if (poleLength > 0) {
                lengthButton?.setSubText(lengthFormatter.formatRainfall(poleLength))
            }
        }

        // Falls back to the empty bundle from field init when there is no saved state.
        selectionCache = savedInstanceState?.getBundle("local_selection_cache") ?: selectionCache

        val view = holder.view
        markInsetsApplied(view)
        return view
    }

    private fun onPoleClick(@Suppress("UNUSED_PARAMETER") view: View) {
        observe(viewModel.poles, SignpostKey.POLE)
    }

    private fun onMountingClick(@Suppress("UNUSED_PARAMETER") view: View) {
        observe(viewModel.mountings, SignpostKey.MOUNTING)
    }

    private fun onFootingClick(@Suppress("UNUSED_PARAMETER") view: View) {
        observe(viewModel.footings, SignpostKey.FOOTING)
    }

    private fun onReachabilityClick(@Suppress("UNUSED_PARAMETER") view: View) {
        observe(viewModel.reachabilities, SignpostKey.REACHABILITY)
    }

    private fun onDiameterClick(diameterText: String, @Suppress("UNUSED_PARAMETER") view: View) {
        // Imperial input allows a decimal point; metric input uses the signed flag instead, which
        // permits a sign but no decimal point.
        val type = if (useImperial) InputType.TYPE_NUMBER_FLAG_DECIMAL else InputType.TYPE_NUMBER_FLAG_SIGNED

        showDialog(AlertDialogFragment.builder()
            .showInput(true)
            .title(diameterText)
            .inputType(type or InputType.TYPE_CLASS_NUMBER)
            .positiveButton(getString(R.string.assume))
            .negativeButton(getString(R.string.cancel))
            .build(),
            MeasureKey.DIAMETER.name)
    }

    private fun onLengthClick(poleLengthText: String, @Suppress("UNUSED_PARAMETER") view: View) {
        val type = if (useImperial) InputType.TYPE_NUMBER_FLAG_DECIMAL else InputType.TYPE_NUMBER_FLAG_SIGNED

        showDialog(AlertDialogFragment.builder()
            .showInput(true)
            .title(poleLengthText)
            .inputType(type or InputType.TYPE_CLASS_NUMBER)
            .positiveButton(getString(R.string.assume))
            .negativeButton(getString(R.string.cancel))
            .build(),
            MeasureKey.LENGTH.name)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dismisses a pending progress dialog so it does not outlive the view whose LiveData
        // observer would close it.
        refreshDialog(false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBundle("local_selection_cache", selectionCache)
    }

    private fun refreshDialog(show: Boolean) {
        // Always dismisses the previous progress dialog first, so repeated clicks never stack
        // spinners. The new one gets a null tag, so onButtonClick routes it to neither apply
        // method.
        dialog?.dismissAllowingStateLoss()
        if (show) {
            dialog = AlertDialogFragment.builder()
                .showProgress(true)
                .build()
            dialog?.let { showDialog(it, null) }
        }
    }

    private fun observe(liveData: LiveData<out List<PlatformDataObject>?>, signpostDataKey: SignpostKey) {
        refreshDialog(true)

        // observeOnce handles only the first emission, so the choice dialog opens once per click
        // even if the list is emitted again.
        liveData.observeOnce(safeViewLifecycleOwner) {
            refreshDialog(false)

            if (it == null) {
                // A null list is treated as a failed load; resetting the cache lets the next click
                // retry.
                viewModel.resetCache()

                Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_SHORT).show()
            } else {
                // Index 0 is prepended as "not specified" with a null tag, so positions in items
                // and tags stay aligned and server entries start at 1.
                val items = it.map(PlatformDataObject::getTitle).toMutableList()
                items.add(0, getString(R.string.notSpecified))

                val tags = it.map(PlatformDataObject::getId).toMutableList()
                tags.add(0, null)

                val preselectedObject = arguments?.let { args -> BundleUtils.getPlatformDataObject(args, signpostDataKey.name) }

                // Priority: the cached index from an earlier choice, then the preselected object's
                // position, else 0. E.g. with poles [A, B, C] and preselected B, tags is [null, A,
                // B, C], giving 2. If the preselected id is no longer listed, indexOf gives -1,
                // which falls back to 0.
                val selected: Int = when {
                    selectionCache.containsKey(signpostDataKey.name) -> selectionCache.getInt(signpostDataKey.name, 0)
                    preselectedObject != null -> tags.indexOf(preselectedObject.id)
                    else -> 0
                }.takeUnless { i -> i == -1 } ?: 0

                showDialog(AlertDialogFragment.builder()
                    .items(items, selected)
                    .positiveButton(getString(R.string.ok))
                    .cancelable(true)
                    .tags(tags)
                    .build(),
                    signpostDataKey.name)
            }
        }
    }

    /**
     * Handles results of part choice dialogs only; returning false passes the result on to
     * applyMeasureSelection.
     */
    private fun applyPoleSelection(fragment: AlertDialogFragment, which: Int): Boolean {
        val selectionKey = SignpostKey.fromName(fragment.tag) ?: return false

        val button = buttons[fragment.tag]

        val tags = fragment.tags ?: return false

        val items = fragment.items ?: return false

        // Rejects dialogs whose lists disagree or a which that is not a list position.
        if (tags.size != items.size || which < 0 || which >= items.size) {
            return false
        }

        var dataObject: PlatformDataObject? = PlatformDataObject.builder()
            .id(tags[which])
            .title(items[which])
            .build()
        // Index 0 (the "not specified" row with a null tag), or an object the builder marks
        // invalid, is reported as null, which clears the sub text.
        if (!dataObject!!.isValid || which <= 0) {
            dataObject = null
        }

        button?.setSubText(dataObject?.title)
        listener?.onSignpostPartSelected(selectionKey, dataObject)

        // Remembering the index makes the next opening of this dialog preselect it ahead of the
        // arguments.
        fragment.tag?.let { selectionCache.putInt(it, which) }

        return true
    }

    /**
     * Handles number-input dialogs; a non-measure tag returns false, and any button other than
     * positive is consumed without change.
     */
    private fun applyMeasureSelection(fragment: AlertDialogFragment, which: Int): Boolean {
        val selectionKey = MeasureKey.fromName(fragment.tag) ?: return false

        if (which != DialogInterface.BUTTON_POSITIVE) {
            return true
        }

        val button = buttons[fragment.tag]

        // Empty or non-numeric text parses to null, which clears the sub text and reports null to
        // the listener.
        val inputValue = fragment.inputText?.toDoubleOrNull()

        // imperial input is converted to metric before it is stored
        val value = if (inputValue != null && useImperial) {
            val result = ConverterFactory.lengthConverter.inchesToMillimeters(inputValue)
            result.roundToInt()
        } else if (inputValue != null) {
            // Metric input is taken as is and rounded, e.g. 12.6 becomes 13.
            inputValue.roundToInt()
        } else {
            null
        }

        button?.setSubText(value?.let { lengthFormatter.formatRainfall(it) })
        listener?.onMeasureSelected(selectionKey, value)

        fragment.tag?.let { selectionCache.putInt(it, which) }

        return true
    }

    /**
     * Dismisses first, then tries the part handler and then the measure handler; a tag matching
     * neither, such as the progress dialog's null tag, is simply dropped.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        hideKeyboard()
        fragment.dismiss()
        if (applyPoleSelection(fragment, which)) {
            return
        }
        if (applyMeasureSelection(fragment, which)) {
            return
        }
    }

}
