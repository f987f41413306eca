/*
 * Draws the next-manoeuvre panel, made of an icon, an upper text line and a lower text line that
 * share one colour. Construction inflates the layout and shows a location-searching placeholder.
 * Each update then picks one of three states from the route course: off route, on route but facing
 * the wrong way, or on route with a next crossing. setUpperText and setLowerText hide a line whose
 * text is null or blank, and setColor tints both lines and the icon from CrossingColor.
 */
package com.zendelix.showcase.routecourse

import android.content.Context
import android.graphics.PorterDuff
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.navigation.OutputChannel

class RouteCourseCrossingView @JvmOverloads constructor(
        context: Context) : LinearLayout(context), RouteCourseView {

    /**
     * initView assigns these, and init calls it, so they are set before any update runs.
     */
    private lateinit var imageCrossing: ImageView
    private lateinit var upperTextView: TextView
    private lateinit var lowerTextView: TextView

    init {
        initView(context)
    }

    fun initView(context: Context) {
        inflate(context, R.layout.view_route_course_crossing, this)
        orientation = VERTICAL
        gravity = Gravity.CENTER
        imageCrossing = findViewById(R.id.image_crossing)
        upperTextView = findViewById(R.id.route_course_crossing_view_upper_text)
        lowerTextView = findViewById(R.id.route_course_crossing_view_lower_text)

        // This placeholder stays until the first update: a searching icon, a hidden upper line,
        // and a lower line about finding the location.
        imageCrossing.setImageResource(R.drawable.ic_location_searching_24dp)
        upperTextView.text = ""
        upperTextView.visibility = View.GONE
        lowerTextView.setText(R.string.nav_dashboard_searchlocation)
    }

    override fun update(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, routeCourse: RouteCourse) {
        if (routeCourse.onRoute) {
            // A wrong-direction warning shows the attention icon, hides the upper line and puts
            // the route's meta text in the lower line, in the warning colour.
            if (routeCourse.wrongDirection) {
                imageCrossing.setImageResource(R.drawable.ic_sign_attention)
                setUpperText(null)
                lowerTextView.text = NavigationUtils.getMetaText(context, routeCourse.route, NavigationUtils.MetaTextKey.WRONG_DIRECTION)
                setColor(CrossingColor.WARNING)
            } else {
                val crossing = routeCourse.nextCrossing(OutputChannel.UI)
                val sign = crossing?.crossing?.announcement?.sign
                imageCrossing.setImageResource(NavigationUtils.drawableForSign(sign))
                // When shouldFlipSign asks for it, the same drawable is mirrored. Otherwise the
                // scale is set back to 1 so an earlier flip does not carry over.
                imageCrossing.scaleX = if (NavigationUtils.shouldFlipSign(sign)) -1f else 1f

                // If there is no next crossing for the UI channel, the remaining route distance is
                // used. For example, 4.2 shows the "now" string and 12.0 shows the formatted
                // distance.
                val distance = (crossing?.distance
                        ?: routeCourse.remainingDistance)
                // Very close to the crossing "now" is shown instead of a distance
                val formattedDistance =
                        if (distance > 5.0) NavigationUtils.formatDistance(formatter, distance) else resources.getString(R.string.nav_now)

                // If the sign has text, it takes the lower line and the distance moves to the
                // upper line. With no sign text, the upper line is hidden and the distance goes in
                // the lower line.
                if (setLowerText(sign?.text))
                    setUpperText(formattedDistance)
                else {
                    setUpperText(null)
                    setLowerText(formattedDistance)
                }

                setColor(CrossingColor.BLACK)
            }
        } else {
            imageCrossing.setImageResource(R.drawable.ic_sign_attention)
            val distance = routeCourse.locationMatch.distanceToRoute

            // Off route, a distance above 2.5 shows the formatted distance back to the route over
            // a "to route" prompt; 3.0, for example, takes this path. At 2.5 or less, only the
            // "not on route" text appears.
            if (distance > 2.5) {
                setUpperText(NavigationUtils.formatDistance(formatter, distance))
                lowerTextView.setText(R.string.nav_dashboard_toroute)
            } else {
                setUpperText(null)
                lowerTextView.setText(R.string.nav_dashboard_notonroute)
            }
            setColor(CrossingColor.DANGER)
        }
    }

    /**
     * Returns whether the line is shown, which update uses to decide where the distance goes;
     * blank text counts as no text.
     */
    private fun setUpperText(text: String?): Boolean {
        return if (text.isNullOrBlank()) {
            upperTextView.text = ""
            upperTextView.visibility = View.GONE
            false
        } else {
            upperTextView.text = text
            upperTextView.visibility = View.VISIBLE
            true
        }
    }

    private fun setLowerText(text: String?): Boolean {
        return if (text.isNullOrBlank()) {
            lowerTextView.text = ""
            lowerTextView.visibility = View.GONE
            false
        } else {
            lowerTextView.text = text
            lowerTextView.visibility = View.VISIBLE
            true
        }
    }

    private fun setColor(color: CrossingColor) {
        val colorInt = ContextCompat.getColor(context, color.textColor)
        upperTextView.setTextColor(colorInt)
        lowerTextView.setTextColor(colorInt)
        // SRC_ATOP keeps the icon's shape and transparency and replaces its colours with the tint.
        imageCrossing.setColorFilter(colorInt, PorterDuff.Mode.SRC_ATOP)
    }

    enum class CrossingColor(@ColorRes val textColor: Int) {
        BLACK(R.color.oa_black),
        WHITE(R.color.oa_white),
        WARNING(R.color.oa_navigation_warning),
        DANGER(R.color.oa_navigation_danger)
    }

}
