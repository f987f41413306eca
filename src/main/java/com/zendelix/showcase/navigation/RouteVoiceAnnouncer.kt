/*
 * Speaks navigation prompts through text-to-speech as route course updates arrive: a start
 * announcement, messages for leaving, rejoining or reversing on the route, and prompts before and
 * at each crossing. Three sets remember what was already said, so each prompt plays once until a
 * state change re-arms it. Crossing prompts timed to arrival are posted to a Handler, and every
 * update cancels them before deciding again. A route change clears all remembered state, and
 * releaseTts shuts the engine down and drops pending posts. The DataCollector callbacks are empty.
 */
package com.zendelix.showcase.navigation

import android.content.Context
import android.location.Location
import android.os.Handler
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.TTS
import com.zendelix.navigation.getTrueNorthBearing
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.showcase.trackrecorder.TrackingSettings
import com.zendelix.units.PlaceholderBuilder
import kotlin.math.abs
import kotlin.math.max

class RouteVoiceAnnouncer(val context: Context) : DataCollector.DataCollectorListener, RouteCourseManager.Listener {
    private val tts: TTS = TTS(context)
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so delayed crossing
     * announcements run on that thread.
     */
    private val handler: Handler = Handler()
    private val unitFormatter: FormatterFactory = FormatterFactory.FACTORY.create(context)
    private var trackRecorder: TrackingSettings = TrackingSettings(context)

    /**
     * Feature indices of crossings whose at-crossing speech has run or is deliberately skipped.
     */
    private val spokenCrossings: MutableSet<Int> = mutableSetOf()

    /**
     * Feature indices of crossings whose before-crossing distance prompt has been spoken or
     * deliberately skipped.
     */
    private val announcedCrossings: MutableSet<Int> = mutableSetOf()

    /**
     * Meta text keys already spoken, plus the "announcement_start" marker that limits the start
     * announcement to once per route.
     */
    private val spokenMessages: MutableSet<String> = mutableSetOf()

    fun initializeTts() {
        tts.initialize()
    }

    fun releaseTts() {
        tts.shutdown()
        // A null token matches every pending callback, so no delayed crossing announcement fires
        // after shutdown.
        handler.removeCallbacksAndMessages(null)
    }

    // region DataCollector.DataCollectorListener
    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        // NOP
    }

    override fun onDataUpdated(data: DataCollectorBundle) {
        // NOP
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        // NOP
    }

    override fun onStateChanged(previous: DataCollector.TrackingState, current: DataCollector.TrackingState) {
        // NOP
    }
    // endregion

    // region RouteCourseManager.Listener
    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        if (!NavigationSupport.isNavigationEnabled(context)) {
            return
        }

        // Clearing everything lets the next route start with a fresh start announcement and
        // announce its crossings again.
        spokenMessages.clear()
        announcedCrossings.clear()
        spokenCrossings.clear()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        // Flags are re-armed before the TTS and navigating check, so they follow the route state
        // even while speech is off. Removing callbacks here means a scheduled crossing prompt
        // survives only until the next update, which may schedule it again.
        resetMessageFlags(routeCourse)
        handler.removeCallbacksAndMessages(null)

        if (!trackRecorder.isTtsEnabled() || !trackRecorder.isNavigating()) {
            return
        }

        // Uses the speech channel's next crossing, which may differ from the one the notification
        // shows.
        val upcomingCrossing = routeCourse.nextCrossing(OutputChannel.SPEECH)

        // Only the first matching case of this chain speaks, and each case returns, so a status
        // message never shares an update with crossing prompts.
        if (routeCourse.wasEverOnRouteBefore) {
            // Handle ongoing route course

            if (routeCourse.previousMatchWasOnRoute && !routeCourse.onRoute && !spokenMessages.contains(NavigationUtils.MetaTextKey.BESIDE_THE_TRACK.rawValue)) {
                // We just walked beside the route

                tts.speak(
                    NavigationUtils.getMetaText(
                        context,
                        routeCourse.route,
                        NavigationUtils.MetaTextKey.BESIDE_THE_TRACK
                    )
                )

                announceBearingToRoute(routeCourse)

                spokenMessages.add(NavigationUtils.MetaTextKey.BESIDE_THE_TRACK.rawValue)
                // The message stays in spokenMessages until resetMessageFlags sees the user on the
                // route again.
                return

            } else if (!routeCourse.onRoute && routeCourse.offRouteMillis > 15_000 && !spokenMessages.contains(NavigationUtils.MetaTextKey.FAR_OFF_THE_TRACK.rawValue)) {
                // We just walked very far off the route
                tts.speak(
                    NavigationUtils.getMetaText(
                        context,
                        routeCourse.route,
                        NavigationUtils.MetaTextKey.FAR_OFF_THE_TRACK
                    )
                )

                // FAR_OFF_THE_TRACK needs more than 15 000 ms off route and plays once per
                // off-route stretch. The bearing hint follows it.
                announceBearingToRoute(routeCourse)

                spokenMessages.add(NavigationUtils.MetaTextKey.FAR_OFF_THE_TRACK.rawValue)
                return

            } else if (!routeCourse.previousMatchWasOnRoute && routeCourse.onRoute) {
                // We had a trail break but we are are back on on track
                if (!spokenMessages.contains(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)) {
                    // Rejoining after leaving the route. The message is skipped if it was already
                    // spoken, but the rest of this case still runs.
                    tts.speak(
                        NavigationUtils.getMetaText(
                            context,
                            routeCourse.route,
                            NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK
                        )
                    )

                    spokenMessages.add(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)
                }
                if (upcomingCrossing != null && routeCourse.shouldAnnounceAtCrossing(upcomingCrossing)) {
                    // Marking the crossing at hand as spoken and announced stops its prompts from
                    // playing right after the rejoin message.
                    spokenCrossings.add(upcomingCrossing.featureIndex)
                    announcedCrossings.add(upcomingCrossing.featureIndex)
                }

                return
            } else if (routeCourse.wrongDirection && !spokenMessages.contains(NavigationUtils.MetaTextKey.WRONG_DIRECTION.rawValue)) {
                // User is walking in the wrong direction
                tts.speak(
                    NavigationUtils.getMetaText(
                        context,
                        routeCourse.route,
                        NavigationUtils.MetaTextKey.WRONG_DIRECTION
                    )
                )

                // WRONG_DIRECTION stays blocked until resetMessageFlags sees the direction
                // corrected.
                spokenMessages.add(NavigationUtils.MetaTextKey.WRONG_DIRECTION.rawValue)
                return
            } else if (routeCourse.previousMatchWasWrongDirection
                && !routeCourse.wrongDirection
                && !spokenMessages.contains(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)
            ) {
                // User is now walking in the correct direction again
                tts.speak(
                    NavigationUtils.getMetaText(
                        context,
                        routeCourse.route,
                        NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK
                    )
                )

                // This case shares the BACK_ON_THE_TRACK key with the rejoin case, so only one of
                // them speaks before the flag is re-armed.
                spokenMessages.add(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)
                return
            }

        } else {
            // Handle start of route course
            if (!spokenMessages.contains("announcement_start")) {
                // Start of a route that was never matched yet; this part runs once per route
                // because of the marker added below.
                tts.speak(R.string.navigation_lets_go)

                val startCrossing = routeCourse.startCrossing

                if (startCrossing != null) {
                    // Off route, the gap to the route is added. For example, 60 m along the route
                    // to the start plus 30 m off gives 90, which is within 100, so the at-crossing
                    // speech is used.
                    var distanceToStart = startCrossing.distance
                    if (!routeCourse.onRoute) {
                        distanceToStart += routeCourse.locationMatch.distanceToRoute
                    }
                    val speech = startCrossing.crossing.announcement.speech
                    if (distanceToStart <= 100 && speech?.atCrossing != null) {
                        // announce start at crossing if we are less than 100 m to the crossing
                        tts.speak(speech.atCrossing)

                        if (speech.afterCrossing != null) {
                            tts.speak(
                                NavigationUtils.getMetaText(
                                    context,
                                    routeCourse.route,
                                    NavigationUtils.MetaTextKey.CLAUSE_LINKAGE
                                )
                            )
                            tts.speak(speech.afterCrossing)
                        }
                    } else if (!routeCourse.onRoute) {
                        // Since distanceToStart already includes distanceToRoute here, this tests
                        // whether the start crossing lies under 100 m along the route. For
                        // example, 40 m along and 200 m off gives 240 − 200 = 40, so the start
                        // announcement uses 240 m.
                        if (abs(distanceToStart - routeCourse.locationMatch.distanceToRoute) < 100) {
                            // User is not on the route but also the distance to start in an estimated path is roughly the same as
                            // to the track
                            val speechDistance = NavigationUtils.formatDistance(
                                unitFormatter,
                                distanceToStart,
                                50.0
                            )
                            // Without a direction to the route, the announcement variant without a
                            // compass word is used.
                            val heading = routeCourse.directionToRoute

                            var speechText: String
                            if (heading != null) {
                                val directionResource = NavigationUtils.announcementResourceFor(heading)
                                val speechCompass = context.resources.getString(directionResource)

                                speechText =
                                    PlaceholderBuilder.ofResource(
                                        context,
                                        R.string.navigation_start_announcement_with_compass_direction
                                    ).putValue(speechDistance).putCompassDirection(speechCompass)
                                        .text
                            } else {
                                speechText =
                                    PlaceholderBuilder.ofResource(
                                        context,
                                        R.string.navigation_start_announcement
                                    )
                                        .putValue(speechDistance).text
                            }

                            tts.speak(speechText)

                        } else {
                            // Announce the distance to the track and compass direction if available
                            val speechDistance = NavigationUtils.formatDistance(
                                unitFormatter,
                                routeCourse.locationMatch.distanceToRoute,
                                50.0
                            )
                            // The start lies far along the route, so only the distance and
                            // direction to the nearest route point are given.
                            val heading = routeCourse.directionToRoute

                            var speechText: String
                            if (heading != null) {
                                val directionResource = NavigationUtils.announcementResourceFor(heading)
                                val speechCompass = context.resources.getString(directionResource)

                                speechText =
                                    PlaceholderBuilder.ofResource(
                                        context,
                                        R.string.navigation_off_route_announcement_with_compass_direction
                                    )
                                        .putValue(speechDistance).putCompassDirection(speechCompass)
                                        .text
                            } else {
                                speechText =
                                    PlaceholderBuilder.ofResource(
                                        context,
                                        R.string.navigation_off_route_announcement
                                    )
                                        .putValue(speechDistance).text
                            }

                            tts.speak(speechText)
                        }
                    }

                    // The start crossing is marked in both sets, so the crossing logic below does
                    // not repeat it.
                    announcedCrossings.add(startCrossing.featureIndex)
                    spokenCrossings.add(startCrossing.featureIndex)
                }

                spokenMessages.add("announcement_start")
            }
        }

        // Crossing prompts need the user on the route and heading the right way.
        if (!routeCourse.onRoute || routeCourse.wrongDirection) {
            return
        }

        val speech = upcomingCrossing?.crossing?.announcement?.speech

        if (upcomingCrossing == null) {
            return
        }

        if (speech == null) {
            return
        }

        if (!spokenCrossings.contains(upcomingCrossing.featureIndex)) {
            val estimatedMillisTo = routeCourse.approximatedMillisTo(upcomingCrossing)
            // An estimate under 10 s posts the prompt to start about 3.5 s early. For example,
            // 8000 ms gives a 4500 ms delay, and 2000 ms gives −1500, which is clamped to 0. A
            // missing or longer estimate falls back to shouldAnnounceAtCrossing.
            if (estimatedMillisTo != null && estimatedMillisTo < 10000) {
                val delay = estimatedMillisTo - 3500
                // The posted lambda keeps this routeCourse, and the next update cancels it at the
                // top of this method.
                handler.postDelayed({ announceCrossing(upcomingCrossing, routeCourse) }, max(0, delay))
            } else if (routeCourse.shouldAnnounceAtCrossing(upcomingCrossing)) {
                announceCrossing(upcomingCrossing, routeCourse)
            }
        }

        val beforeCrossing = speech.beforeCrossing
        // The before-crossing prompt plays once per crossing. If formatting returns null the
        // crossing is not marked, so the next update tries again.
        if (!announcedCrossings.contains(upcomingCrossing.featureIndex)
            && routeCourse.shouldAnnounceBeforeCrossing(upcomingCrossing)
            && beforeCrossing != null
        ) {

            val speechText = NavigationUtils.formatTextWithDistanceValue(
                unitFormatter,
                beforeCrossing,
                upcomingCrossing.distance.toDouble()
            )

            if (speechText != null) {
                tts.speak(speechText)

                announcedCrossings.add(upcomingCrossing.featureIndex)
            }
        }
    }

    /**
     * Restored signal, signal lost with GPS on, and GPS switched off each get their own phrase,
     * but only while speech and navigating are enabled.
     */
    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
        if (trackRecorder.isTtsEnabled() && trackRecorder.isNavigating()) {
            if (!gpsSignalMissing) {
                tts.speak(R.string.tracking_gps_available)
            } else if (gpsEnabled) {
                tts.speak(R.string.tracking_gps_lost)
            } else {
                tts.speak(R.string.tracking_gps_deactivated)
            }
        }
    }
    // endregion RouteCourseManager.Listener

    // region Helpers
    private fun announceCrossing(crossing: RouteCourse.RouteCrossing, course: RouteCourse) {
        if (!trackRecorder.isTtsEnabled()) {
            return
        }

        // Marked before the null-speech return, so a crossing without speech is not retried. With
        // TTS off it is not marked at all.
        spokenCrossings.add(crossing.featureIndex)

        val speech = crossing.crossing.announcement.speech ?: return
        tts.speak(speech.atCrossing)

        if (speech.afterCrossing != null) {
            tts.speak(NavigationUtils.getMetaText(context, course.route, NavigationUtils.MetaTextKey.CLAUSE_LINKAGE))
            tts.speak(speech.afterCrossing)
        }
    }

    /**
     * Speaks which way and how far the route is, relative to the current movement bearing.
     */
    private fun announceBearingToRoute(course: RouteCourse) {
        if (!trackRecorder.isTtsEnabled()) {
            return
        }

        val location = course.locationMatch.rawLocation

        // A location without a bearing gives no reference direction, so nothing is said.
        if (!course.onRoute && location.hasBearing()) {
            val bearingFromCourse = course.directionToRoute ?: return

            val locationBearing: Float = location.getTrueNorthBearing()
            val distanceToTrack = course.locationMatch.distanceToRoute
            // The text key comes from the route direction minus the travel bearing. For example, a
            // route at 90° while moving at 30° passes 60.
            val textKey = NavigationUtils.getMetaTextKeyFromAngle(bearingFromCourse - locationBearing)
            val speechText: String? = NavigationUtils.formatTextWithDistanceValue(
                unitFormatter, NavigationUtils.getMetaText(context, course.route, textKey), distanceToTrack.toDouble()
            )

            if (speechText != null) {
                tts.speak(speechText)
            }
        }
    }

    /**
     * Re-arms messages for the opposite state. While going the wrong way, BACK_ON_THE_TRACK is
     * freed so the correction can be spoken. Back on the route, both off-route messages are freed.
     * Off the route, BACK_ON_THE_TRACK is freed for the next rejoin.
     */
    private fun resetMessageFlags(routeCourse: RouteCourse) {
        if (routeCourse.wrongDirection) {
            spokenMessages.remove(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)
        } else {
            spokenMessages.remove(NavigationUtils.MetaTextKey.WRONG_DIRECTION.rawValue)
        }

        if (routeCourse.onRoute) {
            spokenMessages.remove(NavigationUtils.MetaTextKey.BESIDE_THE_TRACK.rawValue)
            spokenMessages.remove(NavigationUtils.MetaTextKey.FAR_OFF_THE_TRACK.rawValue)
        } else {
            spokenMessages.remove(
                NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue
            )
        }
    }
    // endregion Helpers

    companion object
}
