/*
 * Shows a full-screen compass overlay with the current position's details. onCreate creates the
 * compass sensor, formatters and view model. onCreateView inflates the layout, sizes the dashed
 * rings from the needle drawable and caches the views. onActivityCreated registers with
 * LocationProvider and observes the view model, whose updates updateLocation writes into the
 * altitude, accuracy, coordinate and address labels and the share action. Between onStart and
 * onStop, compass readings rotate the dial and the heading arc.
 */
package com.zendelix.showcase.map

import android.graphics.DashPathEffect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.format.BearingFormatter
import com.zendelix.format.CoordinateFormatter
import com.zendelix.format.DistanceFormatter
import com.zendelix.format.ElevationFormatter
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.LocationProvider
import com.zendelix.framework.stats.CompassSensor
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.viewmodel.LocationInfoViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.extensions.formatAddress
import com.zendelix.showcase.framework.views.CircleView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.map.coordinates.CoordinateHelper
import com.zendelix.units.CoordinateFormat
import com.zendelix.units.OutputFormat
import com.zendelix.units.PlaceholderBuilder
import java.util.Locale

class LocationCompassFragment : BaseFragment(), CompassSensor.CompassListener {

    private lateinit var compassSensor: CompassSensor
    private lateinit var directionFormatter: BearingFormatter
    private lateinit var altitudeFormatter: ElevationFormatter
    private lateinit var lengthFormatter: DistanceFormatter
    private lateinit var coordinateFormatter: CoordinateFormatter
    /**
     * These view references are filled in onCreateView, and all use is null-safe.
     */
    private var compassRotateLayout: ConstraintLayout? = null
    private var redCircle: CircleView? = null
    /**
     * The cardinal letters and degree marks are turned by +degrees, the opposite of the dial's
     * -degrees rotation in onCompassChanged.
     */
    private var cardinalViews: ArrayList<View>? = null
    private var degreeLabel: TextView? = null
    private var altitudeLabel: TextView? = null
    private var addressLabel: TextView? = null
    private var accuracyLabel: TextView? = null
    private var coordinatesLabel: TextView? = null
    private var shareButton: StandardButton? = null
    private var closeButton: ImageButton? = null

    private lateinit var viewModel: LocationInfoViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        compassSensor = CompassSensor.create(activity)
        FormatterFactory.FACTORY.create(requireContext()).also { formatterFactory ->
            directionFormatter = formatterFactory.createBearingFormatter()
            altitudeFormatter = formatterFactory.createElevationFormatter()
            lengthFormatter = formatterFactory.createDistanceFormatter()
            // Built from a separate factory pinned to Locale.US, unlike the other formatters,
            // which use the device default.
            coordinateFormatter = FormatterFactory.FACTORY.create(requireContext(), Locale.US).createCoordinateFormatter()
        }
        viewModel = ViewModelProvider(this).get(LocationInfoViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layoutHolder = LayoutHolder.inflate(
            R.layout.fragment_compass_overlay,
            inflater,
            container
        )

        val compassRotate = layoutHolder.findView<ConstraintLayout>(R.id.compass_rotate_layout)
        val compassNeedle = layoutHolder.findView<ImageView>(R.id.compass_needle)
        compassRotateLayout = compassRotate
        redCircle = layoutHolder.findView<CircleView>(R.id.compass_circle_red)

        // All ring sizes derive from the needle's intrinsic height. For example, a height of 90
        // gives unit 2, r1 92.7 and r2 91.35.
        val needleHeight = compassNeedle.drawable.intrinsicHeight.toFloat()
        val unit = needleHeight / 45
        val r1 = needleHeight * 1.03f
        val r2 = needleHeight * 1.015f
        var dashEffect: DashPathEffect

        // The arc start stays fixed at 270. Its end is moved to the current heading on every
        // compass reading.
        redCircle?.run {
            setArgbColor(255, 255, 27, 27)
            setCircleRadius(r1)
            setCircleStart(270f)
            setStrokeWidth(needleHeight / 16)
        }


        // light grey
        dashEffect = DashPathEffect(
            floatArrayOf(unit, (TWO_PI * r1 / 40 - unit).toFloat()),
            0f
        )
        layoutHolder.findView<CircleView>(R.id.compass_circle_small).run {
            setArgbColor(255, 200, 200, 200)
            setCircleRadius(r1)
            setStrokeWidth(needleHeight / 16)
            setDash(dashEffect)
        }

        // white
        dashEffect = DashPathEffect(
            floatArrayOf(unit, (TWO_PI * r2 / 8 - unit).toFloat()),
            0f
        )
        layoutHolder.findView<CircleView>(R.id.compass_circle_middle).run {
            setArgbColor(255, 255, 255, 255)
            setCircleRadius(r2)
            setStrokeWidth(needleHeight / 11)
            setDash(dashEffect)
        }

        //white big
        dashEffect = DashPathEffect(
            floatArrayOf(unit, (TWO_PI * needleHeight / 4 - unit).toFloat()),
            0f
        )
        layoutHolder.findView<CircleView>(R.id.compass_circle_big).run {
            setArgbColor(255, 255, 255, 255)
            setCircleRadius(needleHeight)
            setStrokeWidth(needleHeight / 8)
            setDash(dashEffect)
        }

        degreeLabel = layoutHolder.findView<TextView>(R.id.compass_degree_label)
        altitudeLabel = layoutHolder.findView<TextView>(R.id.location_altitude)
        addressLabel = layoutHolder.findView<TextView>(R.id.location_address)
        accuracyLabel = layoutHolder.findView<TextView>(R.id.location_accuracy)
        coordinatesLabel = layoutHolder.findView<TextView>(R.id.location_coordinates)
        shareButton = layoutHolder.findView<StandardButton>(R.id.location_btn_share)

        cardinalViews = arrayListOf(
            layoutHolder.findView(R.id.compass_north),
            layoutHolder.findView(R.id.compass_east),
            layoutHolder.findView(R.id.compass_south),
            layoutHolder.findView(R.id.compass_west),
            layoutHolder.findView(R.id.compass_degree_0),
            layoutHolder.findView(R.id.compass_degree_45),
            layoutHolder.findView(R.id.compass_degree_90),
            layoutHolder.findView(R.id.compass_degree_135),
            layoutHolder.findView(R.id.compass_degree_180),
            layoutHolder.findView(R.id.compass_degree_225),
            layoutHolder.findView(R.id.compass_degree_270),
            layoutHolder.findView(R.id.compass_degree_315)
        )

        // This listener returns true, so the overlay swallows every touch and nothing reaches the
        // views underneath.
        layoutHolder.findView<View>(R.id.view_touch_guard).apply {

            setOnTouchListener { view, motionEvent -> consumeTouchEvent(view, motionEvent) }
        }

        closeButton = layoutHolder.findView<ImageButton>(R.id.button_close)?.apply {
            setOnClickListener {
                onCloseClick(it)
            }
        }


        return layoutHolder.view
    }

    private fun onCloseClick(view: View) {
        hostCallbacks.navigateBack()
    }

    /**
     * Returning true marks the back press as handled after navigating back.
     */
    override fun onBackPressed(): Boolean {
        hostCallbacks.navigateBack()
        return true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Permission results for this registration come back through onRequestPermissionsResult,
        // which forwards them to LocationProvider.
        LocationProvider.register(this)

        // Observing through lifecycleOwner means updates stop when that owner is destroyed.
        viewModel.getLocationInfo().observe(lifecycleOwner, Observer {
            updateLocation(it)
        })
    }

    private fun updateLocation(locationInfo: LocationInfoViewModel.LocationInfo2?) {
        // A null value leaves the labels as they were.
        if (locationInfo == null) return

        val loc = locationInfo.location
        // The resource is nested: the meters-above-sea-level text is filled with the formatted
        // altitude and then put into the position text. A dash is used when the fix has no
        // altitude.
        altitudeLabel?.let { label ->
            label.text = PlaceholderBuilder.ofResource(requireContext(), R.string.my_position)
                .putValue(
                    if (loc.hasAltitude()) PlaceholderBuilder.ofResource(
                        requireContext(),
                        R.string.meter_above_sealevel
                    )
                        .putValue(altitudeFormatter.formatAltitudeAs(loc.altitude))
                        .text
                    else
                        getString(R.string.text_dash)
                )
                .text
        }

        accuracyLabel?.let { label ->
            label.text = if (loc.hasAccuracy() && loc.accuracy < 1000) {
                PlaceholderBuilder.ofResource(requireContext(), R.string.gps_accuracy_info)
                    .putValue(String.format(lengthFormatter.formatValue(loc.accuracy.toDouble())))
                    .text
            } else {
                getString(R.string.text_dash)
            }
        }

        // This is a var because pro users get extra location details appended inside the
        // membership callback.
        var coordinatesInfo: String =
            locationInfo.coordinates.joinToString("\n") { "${it.title} ${it.value}" }

        // Everything below runs inside the membership callback, so the coordinates, address and
        // share action appear only once user state is delivered. A null user or membership counts
        // as non-pro.
        MembershipGate.observeUser(this) { user ->
            if (user?.membership?.isProUser == true) {
                coordinatesInfo = CoordinateHelper.appendLocationInfo(
                    requireContext(),
                    coordinatesInfo,
                    loc
                )
            }

            coordinatesLabel?.text = coordinatesInfo
            // Screen readers get a geographic-format description built from the raw latitude and
            // longitude, not the visible multi-line text.
            coordinatesLabel?.contentDescription = coordinateFormatter
                .withCoordinates(loc.latitude, loc.longitude)
                .withType(CoordinateFormat.GEOGRAPHIC)
                .formatAccessible()

            // The label is hidden first and shown again only when the formatted address is
            // non-blank. The added trailing newline separates the address from the coordinates in
            // the shared text.
            addressLabel?.visibility = View.INVISIBLE
            val address = locationInfo.address
            val addressInfo = address?.formatAddress("\n", true, true)?.plus("\n")
            if (!addressInfo.isNullOrBlank()) {
                addressLabel?.visibility = View.VISIBLE
                addressLabel?.text = addressInfo
            }


            AnalyticsFacade.trackCampaign()
            // The shared text is the address, or an empty string when there is none, followed by
            // the coordinate lines.
            shareButton?.setOnClickListener {
                AnalyticsFacade.trackWidget()
                startActivity(
                    IntentFactory.createShareTextIntent(
                        requireContext(), (addressInfo
                            ?: "") + coordinatesInfo, getString(com.zendelix.skyline.R.string.coordinates)
                    )
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The listener is added here and removed in onStop, so readings arrive only while the
        // fragment is started.
        compassSensor.addListener(this)
    }

    override fun onStop() {
        compassSensor.removeListener(this)
        super.onStop()
    }

    /**
     * For a heading of 90, the dial turns to -90, each label turns to +90 and the red arc ends at
     * 90.
     */
    override fun onCompassChanged(degrees: Int, sinusus: Float, cosinus: Float, accuracy: Int) {
        compassRotateLayout?.rotation = (-degrees).toFloat()
        cardinalViews?.forEach {
            it.rotation = degrees.toFloat()
        }

        degreeLabel?.text = directionFormatter.withDegrees(degrees).formatBearing()

        // The visible text and the accessibility label both come from the same degrees, so they
        // always agree.
        degreeLabel?.contentDescription = directionFormatter.withDegrees(degrees).formatBearing(OutputFormat.ACCESSIBILITY_LABEL)

        redCircle?.run {
            setCircleEnd(degrees.toFloat())
            // Invalidating forces a redraw, so the new end angle appears at once.
            invalidate()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        LocationProvider.handlePermissionsResult(
            requireContext(),
            requestCode,
            permissions,
            grantResults
        )
    }

    companion object {
        @JvmStatic
        fun newInstance() = LocationCompassFragment()

        private const val TWO_PI = Math.PI * 2
    }

    /**
     * This always returns true, which marks each event as consumed.
     */
    private fun consumeTouchEvent(view: View, motionEvent: MotionEvent): Boolean {
        // consume all touch events
        return true
    }
}
