/*
 * Lets the user enter a point in one of several coordinate formats, shows the same point in the
 * other formats, and then either opens it on the map or hands it back to the caller as a fragment
 * result. onCreate reads the action type and an optional starting location, and onActivityCreated
 * subscribes to four CoordinatesViewModel streams. When grid names arrive, one input row is added
 * per known type; if a location exists, the view model formats it for those rows and then converts
 * it to three-word form. The rows call back through ConversionListener: edit start and end update
 * focusedType and unFocusedType, validity toggles the action button, and a submitted point reaches
 * onCoordinateSubmitted. coordinatesList is set in onCreateView, and the handlers that need it
 * return early while it is null.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import com.zendelix.format.CoordinateFormatter
import com.zendelix.format.FormatterFactory
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.OoiSnippetFactory as BuddyBeaconSnippetMapper
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.getChildViews
import com.zendelix.showcase.framework.extensions.toApiLocation
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.geo.GeoUtils
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.coordinates.BritishGridInput
import com.zendelix.showcase.map.coordinates.CoordinatesEntryRow
import com.zendelix.showcase.map.coordinates.DecimalDegreesInput
import com.zendelix.showcase.map.coordinates.DmsInputView
import com.zendelix.showcase.map.coordinates.SwissCoordinateInput
import com.zendelix.showcase.map.coordinates.UtmCoordinateInput
import com.zendelix.showcase.map.coordinates.What3WordsInputView
import com.zendelix.showcase.viewmodel.CoordinatesViewModel
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.skyline.R as SkylineR
import org.locationtech.proj4j.ProjCoordinate
import java.util.Locale

/**
 * Lets the user enter & convert coordinate values.
 *
 * Use the factory method [CoordinatesFragment.newInstance] to create new fragments.
 */
class CoordinatesFragment
    : ModuleFragment(), AlertDialogFragment.OnButtonClickListener, CoordinatesEntryRow.ConversionListener {

    companion object {

        /**
         * Key for the ActionType name, used both in the arguments and in the saved instance state.
         */
        private const val ARG_ACTION_TYPE = "action_type"

        /**
         * Key for the ApiLocation written through BundleUtils, in both the arguments and the saved
         * state.
         */
        private const val ARG_LOCATION = "location"

        /**
         * Tag that lets onButtonClick recognise the format-change warning dialog among other
         * dialogs.
         */
        private const val COORDINATES_CHANGED_DIALOG_TAG = "coordinates_changed_dialog"

        /**
         * @param type New fragment's behaviour once a coordinate value is entered.
         */
        @JvmStatic
        fun newInstance(type: ActionType, location: Location?): CoordinatesFragment {
            // The action type is stored by enum name. The location is added only when it is
            // non-null, so the arguments may have no ARG_LOCATION entry.
            val bundle = Bundle()
            bundle.putString(ARG_ACTION_TYPE, type.name)
            location?.toApiLocation()?.let { BundleUtils.put(bundle, ARG_LOCATION, it) }
            return CoordinatesFragment().also { it.arguments = bundle }
        }
    }

    // SHOW_ON_MAP opens the entered point on the map. Both tour-planner types return the point as
    // a fragment result, each under its own result key.
    enum class ActionType {
        SHOW_ON_MAP,
        TOUR_PLANNER_MAP,
        TOUR_PLANNER_SEGMENT
    }

    private lateinit var viewModel: CoordinatesViewModel
    private lateinit var formatter: CoordinateFormatter

    // Always set in onCreate, either from the bundle or from the SHOW_ON_MAP fallback.
    private var actionType: ActionType? = null
    private var coordinatesList: ViewGroup? = null
    private var actionButton: StandardButton? = null

    // Starting point whose conversions fill the rows once grid names arrive. It stays null when no
    // location was passed.
    private var location: ApiLocation? = null
    // Type of the row currently being edited. The action button submits this row.
    private var focusedType: String? = null
    // Type of the row that last ended editing. It is cleared only after the warning dialog is
    // answered.
    private var unFocusedType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(CoordinatesViewModel::class.java)
        formatter = FormatterFactory.create(requireContext(), Locale.US).createCoordinateFormatter()

        // The saved state takes precedence over the arguments. If neither bundle has the key, the
        // action type falls back to SHOW_ON_MAP.
        actionType = (savedInstanceState ?: arguments)?.getString(ARG_ACTION_TYPE).let { ActionType.valueOf(it ?: ActionType.SHOW_ON_MAP.name) }
        // Falls back to requireArguments when there is no saved state, so a fragment created
        // without arguments fails here.
        location = BundleUtils.getApiLocation(savedInstanceState ?: requireArguments(), ARG_LOCATION)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Both values are written back under the same keys, so onCreate restores them after
        // recreation exactly as it reads the arguments.
        actionType?.let { outState.putString(ARG_ACTION_TYPE, it.name) }
        location?.let { BundleUtils.put(outState, ARG_LOCATION, it) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observing starts after onCreateView, so coordinatesList already exists when the first
        // values arrive.
        viewModel.gridNames.observe(lifecycleOwner) { onSupportedTypesChanged(it) }
        viewModel.formattedResult.observe(lifecycleOwner) { onFormattedCoordinatesChanged(it) }
        viewModel.w3wResult.observe(lifecycleOwner) { onW3wChanged(it) }
        viewModel.pointResult.observe(lifecycleOwner) { onLocationChanged(it) }
    }

    // Rows are added first so that the formatted values requested next have rows to land in.
    private fun onSupportedTypesChanged(types: List<String>) {
        addCoordinateViews(types)
        location?.let {
            viewModel.formatCoordinates(
                types,
                formatter.withCoordinates(it.latitude, it.longitude)
            )
        }
    }

    // The three-word conversion is requested only after the other formats are shown, and its
    // answer arrives separately through w3wResult.
    private fun onFormattedCoordinatesChanged(formattedCoordinates: List<Pair<String, String?>>?) {
        onFormattedCoordinatesShown(formattedCoordinates)
        location?.let { viewModel.convertToW3W(it) }
    }

    private fun onFormattedCoordinatesShown(formattedCoordinates: List<Pair<String, String?>>?) {
        // Each row takes the first pair whose first value equals the row's type. For example,
        // pairs containing only a DD entry update the DD row and leave a UTM row untouched. A null
        // list changes nothing.
        val coordinatesList = coordinatesList ?: return
        if (coordinatesList.childCount > 0) {
            for (i in 0 until coordinatesList.childCount) {
                val entryRow = coordinatesList.getChildAt(i) as? CoordinatesEntryRow ?: continue
                (formattedCoordinates?.find { entryRow.type == it.first })
                        ?.let { entryRow.onCoordinateChanged(it.second, true) }
            }
        }
    }

    private fun onW3wChanged(w3wCoordinate: String?) {
        val coordinatesList = coordinatesList ?: return

        // Only the first three-word row receives the value.
        coordinatesList.getChildViews()
                .filterIsInstance(What3WordsInputView::class.java)
                .firstOrNull()?.onCoordinateChanged(w3wCoordinate, true)
    }

    // A null point means three-word resolution failed, so the error is shown on the three-word
    // row. A resolved point is handled like a manual submission, with x as longitude and y as
    // latitude.
    private fun onLocationChanged(location: ApiLocation?) {
        if (location == null) {
            val coordinatesList = coordinatesList ?: return
            coordinatesList.getChildViews()
                    .filterIsInstance(What3WordsInputView::class.java)
                    .find { true }
                    ?.showError(getString(R.string.coordinates_invalidcoordinate))

        } else {
            onCoordinateSubmitted(ProjCoordinate(location.longitude, location.latitude))
        }
    }

    // Button and info texts depend on the action type. The button starts disabled until a row
    // reports a valid value through onValidityChanged.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_coordinates_entry_module, inflater, container)
        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar).also { bindToolbar(it) }
        toolbar.title = getString(SkylineR.string.coordinates)

        actionButton = layoutHolder.findView<StandardButton>(R.id.standard_action_button)
        val infoText = layoutHolder.findView<TextView>(R.id.info_text)
        if (actionType == ActionType.SHOW_ON_MAP) {
            actionButton?.text = getString(R.string.coordinates_showonmap)
            infoText?.text = getString(R.string.coordinates_enter_showmap)

        } else {
            actionButton?.text = getString(R.string.done)
            infoText?.text = getString(R.string.coordinates_enter_done)
        }
        actionButton?.isEnabled = false
        actionButton?.setOnClickListener { onActionClicked(it) }

        val infoIcon = layoutHolder.findView<ImageView>(R.id.info_icon)
        infoIcon?.setOnClickListener { onInfoClicked(it) }

        coordinatesList = layoutHolder.findView(R.id.coordinates_list)
        return layoutHolder.view.also { markInsetsApplied(it) }
    }

    // Submits only the focused row. Nothing happens if no row has started editing yet.
    private fun onActionClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        val focusedType = focusedType ?: return

        val coordinatesList = coordinatesList ?: return
        coordinatesList.getChildViews()
                .filterIsInstance<CoordinatesEntryRow>()
                .find { it.type == focusedType }
                ?.submitCoordinate()
    }

    // Opens the coordinates help page through NavigationHelper.
    private fun onInfoClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        NavigationHelper.showKnowledgePages(this, listOf(KnowledgePageFragment.Config(NavigationHelper.HelpPage.COORDINATES)))
    }

    // Types are matched against the CoordinatesItem raw values and the literals "british" and
    // "swiss". Unknown types are skipped. Each row registers this fragment as its listener, which
    // is how submissions, edits and validity changes come back here.
    private fun addCoordinateViews(types: List<String>) {
        for (type in types) {
            when (type) {
                CoordinatesItem.Type.DD.mRawValue ->
                    coordinatesList?.addView(DecimalDegreesInput(requireContext()).also { it.setConversionListener(this) })

                CoordinatesItem.Type.DMS.mRawValue ->
                    coordinatesList?.addView(DmsInputView(requireContext()).also { it.setConversionListener(this) })

                CoordinatesItem.Type.UTM.mRawValue ->
                    coordinatesList?.addView(UtmCoordinateInput(requireContext()).also { it.setConversionListener(this) })

                "british" ->
                    coordinatesList?.addView(BritishGridInput(requireContext()).also { it.setConversionListener(this) })

                "swiss" ->
                    coordinatesList?.addView(SwissCoordinateInput(requireContext()).also { it.setConversionListener(this) })

                CoordinatesItem.Type.W3W.mRawValue ->
                    coordinatesList?.addView(What3WordsInputView(requireContext()).also { it.setConversionListener(this) })

                else -> continue
            }
        }
    }

    // ApiLocation is built as (y, x), meaning latitude then longitude, mirroring how
    // onLocationChanged builds the ProjCoordinate.
    override fun onCoordinateSubmitted(projCoordinate: ProjCoordinate) {
        if (actionType == ActionType.SHOW_ON_MAP) {
            // Wait until we have a map result
            val navigationHost = navigationHost()
            // Without a map host the submission is dropped silently.
            val mapHost = navigationHost?.getMapHost() ?: return
            // The region check and the navigation run only once the map delivers a result.
            mapHost.getMapController()?.requestMapResult { mapInteraction: MapBoxFragment.MapInteraction ->
                if (GeoUtils.isOutsideRegion(requireContext(), ApiLocation(projCoordinate.y, projCoordinate.x))) {
                    showDialog(
                        AlertDialogFragment.builder()
                            .message(getString(R.string.alert_not_in_project_region))
                            .positiveButton(getString(R.string.close))
                            .build(), null
                    )

                } else {
                    // Close this module and open the entered location
                    navigationHost()?.close()
                    // Builds snippet data for the entered point, which the intent below shows in a
                    // new activity.
                    val actionData = BuddyBeaconSnippetMapper.map(
                        requireContext(),
                        ApiLocation(projCoordinate.y, projCoordinate.x),
                        null,
                        false,
                        null, true
                    )
                    startActivity(
                        IntentFactory.createShowSnippetIntent(
                            requireContext(),
                            actionData
                        )
                    )
                }
            }

        } else {
            // Points outside the project region produce the alert, and no result is sent.
            if (GeoUtils.isOutsideRegion(requireContext(), ApiLocation(projCoordinate.y, projCoordinate.x))) {
                showDialog(
                    AlertDialogFragment.builder()
                        .message(getString(R.string.alert_not_in_project_region))
                        .positiveButton(getString(R.string.close))
                        .build(), null
                )

            } else {
                // TOUR_PLANNER_MAP uses the map key, and any other action type here uses the
                // segment key.
                val resultKey = if (actionType == ActionType.TOUR_PLANNER_MAP) {
                    "selected_location_for_map"
                } else {
                    "selected_location_for_segment"
                }

                // The point is stored under "location" in the result bundle, and the module closes
                // only after the result is set.
                setFragmentResult(resultKey,
                        Bundle().also { BundleUtils.put(it, "location", ApiLocation(projCoordinate.y, projCoordinate.x)) })

                navigationHost()?.close()
            }
        }
    }

    override fun onBuddySelected(coordinateW3W: String) {
        // Resolving three words needs the network. Offline, a toast is shown and no request is
        // made. The resolved point returns through pointResult.
        if (!ConnectivityUtils.isNetworkAvailable(requireContext())) {
            Toast.makeText(context, R.string.no_internet_connect, Toast.LENGTH_SHORT).show()
            return
        }

        viewModel.resolveW3W(coordinateW3W)
    }

    // focusedType is set before the check so the dialog handler can use it. If a different row was
    // edited before, for example DMS and then UTM, the warning dialog appears. Otherwise the newly
    // focused row is highlighted.
    override fun onEditStarted(focusedType: String) {
        this.focusedType = focusedType
        this.unFocusedType.let {
            if (it != null && it != focusedType) {
                // Showing edit warning dialog
                showDialog(
                    AlertDialogFragment.builder()
                            .title(getString(R.string.coordinates_changeCoordHeader))
                            .message(getString(R.string.coordinates_changeCoordWarning))
                            .positiveButton(getString(R.string.Change))
                            .neutralButton(getString(R.string.cancel))
                            .cancelable(false)
                            .build(), COORDINATES_CHANGED_DIALOG_TAG)
            } else {
                coordinatesList?.getChildViews()
                        ?.filterIsInstance<CoordinatesEntryRow>()
                        ?.find { it.type == this.focusedType }?.setHighlighted(true)
            }
        }
    }

    // Only recorded here. onEditStarted compares it with the next focused type.
    override fun onEditEnded(unFocusedType: String) {
        this.unFocusedType = unFocusedType
    }

    // Positive: the previously edited row is reset, and resetIfSameType is called on the newly
    // focused row. Any other button calls resetIfSameType on the previous row only. Either way
    // unFocusedType is cleared, so a later focus with no edit ended in between highlights instead
    // of warning.
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        when (fragment.tag) {
            COORDINATES_CHANGED_DIALOG_TAG -> {
                //Change coordinates system
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    coordinatesList?.getChildViews()
                            ?.filterIsInstance<CoordinatesEntryRow>()
                            ?.find { it.type == unFocusedType }?.reset(unFocusedType ?: "")
                    coordinatesList?.getChildViews()
                            ?.filterIsInstance<CoordinatesEntryRow>()
                            ?.find { it.type == focusedType }?.resetIfSameType(focusedType ?: "")
                } else {
                    coordinatesList?.getChildViews()
                            ?.filterIsInstance<CoordinatesEntryRow>()
                            ?.find { it.type == unFocusedType }?.resetIfSameType(unFocusedType ?: "")
                }
                unFocusedType = null
            }
        }
    }

    // The button follows the most recent report from any row, not specifically the focused one.
    override fun onValidityChanged(type: String, isValid: Boolean) {
        actionButton?.isEnabled = isValid
    }
}
