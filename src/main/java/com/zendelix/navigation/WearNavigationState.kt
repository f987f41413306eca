/*
 * Turns one RouteCourse snapshot into a dashboard state id and a DashboardTexts object for the
 * watch. The init block runs calculate once. It tests conditions in a fixed priority order:
 * finish, never on route, going or gone off route, wrong direction, direction recovered, crossing
 * announcements, and finally plain on-route. The result is stored through one of the setState
 * overloads. The chosen DashboardTexts subclass then refreshes its upper and lower text, image and
 * color whenever update is called with the live next crossing and distances. The companion's
 * notificationNeeded compares an old and a new state id to decide whether a change should be
 * notified.
 */
package com.zendelix.navigation

import android.content.Context
import com.zendelix.erzgebirge.R
import com.zendelix.format.Formatter
import com.zendelix.sdk.objects.navigation.OutputChannel

/**
 * State needed for dashboard.
 */
internal class WearNavigationState(
    val context: Context,
    routeCourse: RouteCourse
) {

    val formatter: Formatter = Formatter.create(context)

    var dashboardTexts: DashboardTexts? = null

    var text: String? = null

    /**
     * Every path through calculate ends in setState, so this default is always replaced before the
     * constructor returns.
     */
    var id: Int = STATE_NONE

    init {
        // This block must stay below the property initializers: Kotlin runs them in declaration
        // order, and an initializer placed after it would reset id or dashboardTexts.
        calculate(routeCourse)
    }

    /**
     * Some states are automatically associated with texts. Other states need specific texts that are
     * passed in by [calculate].
     *
     * @param id State id.
     * @param text Texts for the text view.
     */
    private fun setState(id: Int, text: String? = null) {
        // An explicit text wins over the id-based default. For any other id without text,
        // dashboardTexts keeps its previous value.
        this.id = id
        if (text != null) {
            dashboardTexts = PlainDashboardTexts(text)
        } else if (id == STATE_FINISHED) {
            dashboardTexts = PlainDashboardTexts(context.getString(R.string.wear_success_title))
        } else if (id == STATE_BACK_ON_ROUTE) {
            dashboardTexts = PlainDashboardTexts(context.getString(R.string.backOnTheTrack))
        } else if (id == STATE_NONE) {
            dashboardTexts = PlainDashboardTexts(context.getString(R.string.pleaseWait))
        }
    }

    /**
     * Replaces the texts outright, even with null. The named-argument calls in calculate select
     * this overload.
     */
    private fun setState(id: Int, dashboardTexts: DashboardTexts?) {
        this.id = id
        this.dashboardTexts = dashboardTexts
    }

    /**
     * Checks the new state. Essentially this class translates most [RouteCourse] states into states
     * needed in the dashboard. Each of these states has its message and/or image.
     */
    @Suppress("ReturnCount", "ComplexMethod", "LongMethod")
    private fun calculate(routeCourse: RouteCourse) {
        val nextCrossing = routeCourse.nextCrossing(OutputChannel.WATCH)
        val finish = routeCourse.finishCrossing
        val finished = routeCourse.finishReached

        // Check finish
        if (finished) {
            setState(STATE_FINISHED)
            return
        }

        // If the user has not yet been on the route, there is still no real match, so the user is
        // treated as gone off route.
        if (!routeCourse.wasEverOnRouteBefore) {
            setState(STATE_GONE_OFF_ROUTE, OffRouteDashboardTexts(STATE_GONE_OFF_ROUTE))
            return
        }

        // Check off-route
        if (routeCourse.previousMatchWasOnRoute && !routeCourse.onRoute) {
            setState(STATE_GOING_OFF_ROUTE, OffRouteDashboardTexts(STATE_GOING_OFF_ROUTE))
            return
        }
        if (!routeCourse.onRoute && routeCourse.offRouteMillis > 15_000) {
            setState(STATE_GONE_OFF_ROUTE, OffRouteDashboardTexts(STATE_GONE_OFF_ROUTE))
            return
        }

        // Check direction
        if (routeCourse.wrongDirection) {
            setState(STATE_WRONG_DIRECTION, OffRouteDashboardTexts(STATE_WRONG_DIRECTION))
            return
        }
        // Fires only on the first match after a wrong-direction match; later matches fall through
        // to the crossing and on-route checks.
        if (routeCourse.previousMatchWasWrongDirection && !routeCourse.wrongDirection) {
            setState(
                STATE_RIGHT_DIRECTION_AGAIN, NavigationUtils.getMetaText(
                    context,
                    routeCourse.route,
                    NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK
                )
            )
            return
        }

        // Here can be decided whether we are at crossing or not. If at crossing, some texts can be added.
        if (nextCrossing != null &&
            routeCourse.onRoute &&
            !routeCourse.wrongDirection &&
            ((finish == null) || (nextCrossing.featureIndex != finish.featureIndex))
        ) {
            val crossing = nextCrossing
            val speech = crossing.crossing.announcement.speech
            if (speech != null) {
                // The at-crossing announcement is checked first, so it wins when both
                // announcements are due.
                if (routeCourse.shouldAnnounceAtCrossing(crossing)) {
                    // Yields either "atCrossing" alone or "atCrossing <clause linkage>
                    // afterCrossing", joined with single spaces.
                    val text = buildString {
                        append(speech.atCrossing)
                        speech.afterCrossing?.let {
                            append(" ")
                            append(
                                NavigationUtils.getMetaText(
                                    context, routeCourse.route,
                                    NavigationUtils.MetaTextKey.CLAUSE_LINKAGE
                                )
                            )
                            append(" ")
                            append(it)
                        }
                    }
                    // A duration of 0 leaves showUntil at -1, so this text has no time limit.
                    setState(
                        id = STATE_AT_CROSSING,
                        dashboardTexts = CrossingDashboardTexts(crossing, text, 0L)
                    )
                    return
                }
                val beforeCrossing = speech.beforeCrossing
                if (beforeCrossing != null && routeCourse.shouldAnnounceBeforeCrossing(crossing)) {
                    // Example: an approximation of 30 000 ms gives 20 000, then a duration of 25
                    // 000 ms. If no approximation is available, the duration is 5 000. With an
                    // approximation of 4 000 the duration is -1 000, which is not positive, so
                    // showUntil stays unlimited.
                    val millisToCrossing = routeCourse.approximatedMillisTo(crossing)?.let { it - 10_000L } ?: 0L
                    setState(
                        id = STATE_BEFORE_CROSSING,
                        dashboardTexts = CrossingDashboardTexts(
                            crossing = crossing,
                            text = beforeCrossing,
                            duration = millisToCrossing + 5_000L
                        )
                    )
                    return
                }
            }
        }

        // If we are on the route, we want to show the route view anyway
        setState(STATE_ON_ROUTE, OnRouteDashboardTexts(nextCrossing, finish?.featureIndex == nextCrossing?.featureIndex), )
    }

    /**
     * Shows the sign image, the distance to the crossing captured at calculation and the sign
     * text, but only while that crossing is still the next one. Otherwise the earlier texts and
     * image stay as they were.
     */
    inner class OnRouteDashboardTexts(
        val crossing: RouteCourse.RouteCrossing?,
        private val isFinish: Boolean
    ) : DashboardTexts() {

        override fun update(nextCrossing: RouteCourse.RouteCrossing?, remainingDistance: Float, distanceToRoute: Float) {

            // Texts
            if (nextCrossing == null) {
                upperText = null
                lowerText = null
            } else {
                // Only update if the crossing is still the next one.
                if (crossing != null
                    && nextCrossing.featureIndex == crossing.featureIndex
                    && nextCrossing.featureIndex == crossing.featureIndex
                ) {
                    // The announcement is read with a safe call here, while calculate reads it
                    // directly.
                    val sign = nextCrossing.crossing.announcement?.sign

                    // Image
                    val signCode = sign?.alternateCode ?: sign?.code
                    // When the sign has neither code, there is no image.
                    image = signCode?.toString()

                    // Distance to the crossing, or "now" when close to it
                    val distance = nextCrossing.distance.toDouble()
                    // Any distance above 5 is formatted as a distance; 5 or less shows the "now"
                    // string.
                    upperText = if (distance > 5.0)
                        NavigationUtils.formatDistance(
                            formatter,
                            distance
                        )
                    else context.getString(R.string.nav_now)

                    // At the finish crossing only the distance is shown, with no sign text below
                    // it.
                    lowerText =
                        if (isFinish) null else sign?.text
                }
            }

            // Colors
            color = COLOR_NORMAL
        }
    }

    @Suppress("MagicNumber")
    inner class OffRouteDashboardTexts(val state: Int) : DashboardTexts() {

        /**
         * Wrong direction wins regardless of distance. Otherwise a distanceToRoute above 2.5 shows
         * the formatted distance and a "to route" hint, for example 10.0 gives two lines. At 2.5
         * or less only the not-on-route message appears.
         */
        override fun update(nextCrossing: RouteCourse.RouteCrossing?, remainingDistance: Float, distanceToRoute: Float) {

            if (state == STATE_WRONG_DIRECTION) {
                upperText = null
                lowerText = context.getString(R.string.route_navigation_wrong_way)
            } else if (distanceToRoute > 2.5) {
                // Away from track, show distance.
                upperText =
                    NavigationUtils.formatDistance(formatter, distanceToRoute.toDouble())
                lowerText = context.getString(R.string.nav_dashboard_toroute)
            } else {
                // Near the track, only show the off-route message
                upperText = null
                lowerText = context.getString(R.string.nav_dashboard_notonroute)
            }

            // GONE_OFF_ROUTE is drawn as danger; GOING_OFF_ROUTE and WRONG_DIRECTION are drawn as
            // warning.
            color = if (state == STATE_GONE_OFF_ROUTE) COLOR_DANGER else COLOR_WARNING
        }
    }

    /**
     * Holds one announcement text for a single crossing and fills the lower line with that text,
     * formatted with the live distance to the crossing.
     */
    inner class CrossingDashboardTexts(
        val crossing: RouteCourse.RouteCrossing,
        val text: String,
        val duration: Long
    ) : DashboardTexts() {

        init {
            // A duration of zero or less keeps showUntil at -1, meaning unlimited.
            if (duration > 0) {
                showUntil = System.currentTimeMillis() + duration
            }
        }

        override fun update(nextCrossing: RouteCourse.RouteCrossing?, remainingDistance: Float, distanceToRoute: Float) {

            // Texts
            if (nextCrossing != null) {
                // When a different crossing has become the next one, the last formatted text is
                // kept unchanged, but the color is still reset below.
                if (nextCrossing.featureIndex == crossing.featureIndex) {
                    lowerText = NavigationUtils.formatTextWithDistanceValue(
                        formatter,
                        text,
                        nextCrossing.distance.toDouble()
                    )
                    upperText = null
                    image = null
                }
            }

            // Colors
            color = COLOR_NORMAL
        }
    }

    /**
     * The text is fixed at construction and update does nothing, so the color stays COLOR_NORMAL
     * and no image is ever set.
     */
    inner class PlainDashboardTexts(val text: String) : DashboardTexts() {

        init {
            upperText = null
            lowerText = text
        }

        override fun update(nextCrossing: RouteCourse.RouteCrossing?, remainingDistance: Float, distanceToRoute: Float) = Unit
    }

    /**
     * Mutable display model for one dashboard state: subclasses write upperText, lowerText, image
     * and color in update, and message combines the two texts.
     */
    abstract class DashboardTexts {

        var upperText: String? = null

        var lowerText: String? = null

        // Time in millis until which the texts are shown, -1 if unlimited.
        var showUntil: Long = -1

        /**
         * Joins the non-null texts with one space between them. For example, "120 m" and "Turn
         * left" give "120 m Turn left"; with both texts null the result is "".
         */
        val message: String
            get() {
                return buildString {
                    // Copying into locals allows smart casts, which mutable properties would not
                    // allow.
                    val upperText = upperText
                    val lowerText = lowerText
                    if (upperText != null) {
                        append(upperText)
                    }
                    if (lowerText != null) {
                        if (length > 0) {
                            append(" ")
                        }
                        append(lowerText)
                    }
                }
            }

        /**
         * Update states based on calculations or current information.
         */
        abstract fun update(nextCrossing: RouteCourse.RouteCrossing?, remainingDistance: Float, distanceToRoute: Float)

        var image: String? = null

        var color: Int = COLOR_NORMAL
    }

    companion object {

        const val STATE_NONE = 0

        const val STATE_ON_ROUTE = 9

        const val STATE_BACK_ON_ROUTE = 10

        const val STATE_BEFORE_CROSSING = 11

        const val STATE_AT_CROSSING = 3

        const val STATE_GONE_OFF_ROUTE = 5

        const val STATE_GOING_OFF_ROUTE = 4

        const val STATE_WRONG_DIRECTION = 6

        const val STATE_RIGHT_DIRECTION_AGAIN = 7

        const val STATE_FINISHED = 8

        const val COLOR_NORMAL = 0

        const val COLOR_WARNING = 1

        const val COLOR_DANGER = 2

        /**
         * Determines whether a state has changed and should be notified.
         *
         * @implNote Add new states here. It depends on whether a notification makes sense or not.
         */
        @Suppress("ReturnCount")
        fun notificationNeeded(oldStateId: Int?, newStateId: Int): Boolean {
            // Returns true only when the new id is BEFORE_CROSSING, AT_CROSSING, GONE_OFF_ROUTE or
            // FINISHED and differs from the old id, which counts as different when the old id is
            // null. Repeating the same state returns false, and every other state, such as
            // GOING_OFF_ROUTE, always returns false.
            when (newStateId) {
                STATE_BEFORE_CROSSING -> if (oldStateId == null || oldStateId != newStateId) {
                    return true
                }
                STATE_AT_CROSSING -> if (oldStateId == null || oldStateId != newStateId) {
                    return true
                }
                STATE_GONE_OFF_ROUTE -> if (oldStateId == null || oldStateId != newStateId) {
                    return true
                }
                STATE_FINISHED -> if (oldStateId == null || oldStateId != newStateId) {
                    return true
                }
            }
            return false
        }
    }
}
