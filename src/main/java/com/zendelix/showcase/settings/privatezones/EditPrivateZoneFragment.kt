/*
 * Lets the user edit one private zone, meaning a point plus a distance: a title and a map preview
 * with the zone's radius drawn on it. PrivateZoneViewModel holds the zone, and every edit and save
 * goes through it. On first show with no current zone, a point picker opens, and its result comes
 * back through onGeoJsonPicked. Each change to privateZones runs bindZone, which refills the title
 * and loads a map snapshot with Glide. Confirm flushes the pending title before saving.
 */
package com.zendelix.showcase.settings.privatezones

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.PrivateZone
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import com.zendelix.showcase.MapSnapshotBitmapLoader
import com.zendelix.showcase.livedata.UserMapsLiveData
import com.zendelix.showcase.viewmodel.PrivateZoneViewModel
import com.zendelix.showcase.framework.DebouncedTextWatcher
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.modules.GeometryPickerModule
import kotlin.math.roundToInt

class EditPrivateZoneFragment : ModuleFragment(), GeometryPickerModule.PickerListener {

    companion object {
        @JvmStatic
        fun newInstance(): EditPrivateZoneFragment {
            val bundle = Bundle()
            // The title string resource id travels in the arguments bundle under
            // "module_title_id".
            bundle.putInt("module_title_id", R.string.add_privacyZone)
            val fragment = EditPrivateZoneFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var viewModel: PrivateZoneViewModel
    private var leftButton: Button? = null
    private var rightButton: Button? = null
    var mapImage: ImageView? = null
        private set
    private var titleEdit: EditText? = null
    /**
     * Lives on the fragment instance, not the view, so it survives view recreation when the user
     * comes back from the picker.
     */
    private var introductionShown = false

    /**
     * Kept in a field so bindZone can detach and reattach the same instance around programmatic
     * text changes.
     */
    private var titleWatcher: DebouncedTextWatcher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(PrivateZoneViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_edit_private_zone, inflater, container)

        bindToolbar(layoutHolder.findView(R.id.toolbar))
        leftButton = layoutHolder.findView(R.id.button_left)
        rightButton = layoutHolder.findView(R.id.button_right)
        mapImage = layoutHolder.findView(R.id.private_zone_map_image)

        sizeMapImage()

        titleEdit = layoutHolder.findEditText(R.id.edit_title)
        // Typing reaches setZoneTitle only after the debounce, not on every keystroke.
        titleWatcher = object : DebouncedTextWatcher() {
            override fun onDebouncedTextChanged(text: Editable) {
                viewModel.setZoneTitle(text.toString())
            }
        }
        titleEdit?.addTextChangedListener(titleWatcher)

        rightButton?.setOnClickListener { onConfirmClick(it) }
        leftButton?.setOnClickListener { onCancelClick(it) }

        markInsetsApplied(layoutHolder.view)

        return layoutHolder.view
    }

    private fun onConfirmClick(view: View) {
        // Pushes any still-debounced title into the view model, so a title typed just before
        // tapping confirm is not lost from the save.
        titleWatcher?.flush()
        viewModel.saveZone()
        close()
    }

    private fun onCancelClick(view: View) {
        close()
    }

    private fun sizeMapImage() {

        // map_width is computed but never read; the image size comes from
        // PrivateZonesAdapter.computeGridSizes, so the preview matches one list item.
        val map_width: Int
        if (LayoutBuilder.isLandscape(requireActivity()) || LayoutBuilder.isSplitScreen(requireActivity())) {
            map_width = DisplayUtils.dpToPx(requireActivity(), 400f).coerceAtMost(requireActivity().resources.displayMetrics.widthPixels / 2f).roundToInt()
        } else {
            map_width = requireActivity().resources.displayMetrics.widthPixels
        }

        val padding = DisplayUtils.dpToPixelSize(requireActivity(), 4f)
        // Only the second and third values, width and height, are used, with the same 4 dp padding
        // as the list grid.
        val (_, calculated_width, calculated_height) = PrivateZonesAdapter.computeGridSizes(requireActivity(), padding)

        val layoutParams = mapImage?.layoutParams as? ViewGroup.MarginLayoutParams
        layoutParams?.width = calculated_width
        layoutParams?.height = calculated_height
        // The same padding is applied on all four sides as a margin.
        layoutParams?.setMargins(padding, padding, padding, padding)
        mapImage?.layoutParams = layoutParams
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observing with lifecycleOwner ties updates to this fragment's lifecycle, and each
        // emission rebinds title and preview.
        viewModel.privateZones.observe(lifecycleOwner, Observer { bindZone(it) })

        // When there is no zone yet, the picker opens once; coming back to this fragment still
        // without a zone means the user left the picker without choosing a point, so the editor
        // closes.
        if (!viewModel.hasCurrentZone()) {
            if (introductionShown) {
                close()
            } else {
                introductionShown = true
                // A fresh start has no saved state, which gives firstLaunch = true and the
                // "private_zone_first_launch" tag for the picker; after a restore with the flag
                // saved as true, it is false.
                val firstLaunch = !(savedInstanceState?.getBoolean("show_introduction_tag") ?: false)
                openPointPicker(firstLaunch, null)
            }
        }
    }

    private fun bindZone(zone: PrivateZone?) {

        if (zone == null) {
            return
        }

        // Detaching the watcher stops setText from being debounced back into setZoneTitle as if
        // the user had typed it.
        titleEdit?.removeTextChangedListener(titleWatcher)
        titleEdit?.setText(zone.title)
        titleEdit?.addTextChangedListener(titleWatcher)

        // A zone without a distance still gets its title, but no map preview is loaded.
        val distance = zone.distance ?: return

        val context = requireActivity().application

        // No user map or no offline map selection also means no preview, and the image keeps
        // whatever it showed before.
        val userMap = UserMapsLiveData.getInstance(context).value ?: return
        val offlineMapSelection = userMap.createOfflineMapForCurrent(requireActivity()) ?: return

        val image = mapImage ?: return

        val point = zone.point
        // The box is 10% larger than the radius so the circle fits inside the snapshot: with
        // distance 500 m, the point is moved 550 m north then west for the top-left corner, and
        // 550 m east then south for the bottom-right, a square about 1100 m wide.
        val distanceBuffer = distance * 1.1
        val topleft = point.destinationPoint(distanceBuffer, 0.0).destinationPoint(distanceBuffer, 270.0)
        val bottomRight = zone.point.destinationPoint(distanceBuffer, 90.0).destinationPoint(distanceBuffer, 180.0)
        // The arguments are north latitude, east longitude, south latitude, west longitude, taken
        // from the two corners.
        val mapBounds = LatLngBounds.from(topleft.latitude, bottomRight.longitude, bottomRight.latitude, topleft.longitude)
        OAGlide.with(this)
                .load(PluggableBitmapData.builder()
                        .uri(MapSnapshotBitmapLoader.buildUri(requireContext(), offlineMapSelection, mapBounds)
                                .toString())
                        .build())
                .priority(Priority.LOW)
                .transform(MarkerRadiusTransformation(requireContext(), mapBounds, distance.toFloat()))
                .placeholder(R.drawable.ic_image_24dp)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(image)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("show_introduction_tag", introductionShown)
    }

    private fun openPointPicker(firstLaunch: Boolean, location: ApiLocation?) {
        val fragment = GeometryPickerModule.newInstance(GeometryPickerModule.PickerType.POINT, location, null, null, if (firstLaunch) "private_zone_first_launch" else null)
        // The picker reports its result to its target fragment, which is this PickerListener.
        fragment.setTargetFragment(this, 0)

        hostCallbacks.showFragment(fragment, null)
    }

    override fun onGeoJsonPicked(fragment: GeometryPickerModule, geoJson: GeoJson) {
        // The UI refreshes only through the privateZones observer, not here.
        viewModel.createZoneAt(geoJson)
    }
}
