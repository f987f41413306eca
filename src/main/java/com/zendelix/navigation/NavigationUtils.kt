/*
 * Stateless helpers for turn-by-turn navigation. Distances are formatted with a rounding step
 * chosen from their size, and "{value}" placeholders in texts are replaced with a spoken distance.
 * Signs are mapped to drawables, strings and a flip flag, always preferring a sign's alternate
 * code. Crossing features and route-supplied meta texts are read from GeoJSON properties, with
 * string resources as fallback. sendDebugReport writes the route course as pretty JSON, plus an
 * optional PNG, into the app's external "logs" folder and hands the written files to the callback.
 */
package com.zendelix.navigation

import android.content.Context
import android.graphics.Bitmap
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.converter.ConverterFactory
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.sdk.objects.navigation.Sign
import com.zendelix.units.CompassDirection
import com.zendelix.units.OutputFormat
import com.zendelix.units2.UnitFormat
import com.zendelix.units2.UnitSystem
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object NavigationUtils {

    const val MIN_TIME_TO_CROSSING_FOR_SPEAK_BEFORE = 10_000L
    const val MAX_TIME_TO_CROSSING_FOR_SPEAK_BEFORE = 15_000L
    const val TIME_TO_CROSSING_FOR_SPEAK_AT = 3_500L
    const val MAX_TIME_TO_CROSSING_FOR_SCHEDULING_SPEAK_AT = 10_000L

    const val MIN_MILLIS_TO_BE_CONSIDERED_BACK_ON_ROUTE = 5_000L
    const val MIN_MILLIS_TO_BE_CONSIDERED_WRONG_DIRECTION = 10_000L
    /**
     * Public tuning values that are not read within this object, except
     * MIN_ANGLE_TO_BE_CONSIDERED_WRONG_DIRECTION. getMetaTextKeyFromAngle uses that one
     * symmetrically, so both +135 and -135 degrees count as behind.
     */
    const val MAX_DISTANCE_TO_MATCH_ON_ROUTE = 30
    const val MIN_ANGLE_TO_BE_CONSIDERED_WRONG_DIRECTION = 135

    /**
     * Rounding steps in meters passed as the formatter's precision argument; precisionFor picks
     * one by distance.
     */
    private const val SHORT_DISTANCE_PRECISION = 5.0
    private const val MEDIUM_DISTANCE_PRECISION = 10.0
    private const val LONG_DISTANCE_PRECISION = 50.0

    val ENDED_NAVIGATION_HEAD_RES_ID = R.string.nav_ended
    val ENDED_NAVIGATION_TEXT_RES_ID = R.string.nav_proceed_recording
    val ENDED_DESTINATION_REACHED_NAVIGATION_HEAD_RES_ID = R.string.nav_reached_destination
    val PROCEED_TEXT_RES_ID = R.string.nav_proceed
    val STOP_TEXT_RES_ID = R.string.nav_stop_recording

    /**
     * Thresholds are inclusive at the lower end: 80 m gives 5.0, 100 m and 249.9 m give 10.0, and
     * 250 m or more gives 50.0. A null distance falls back to the medium step, and negative values
     * fall through to the short step.
     */
    private fun precisionFor(meters: Double?) = when {
        meters == null -> MEDIUM_DISTANCE_PRECISION
        meters >= 250 -> LONG_DISTANCE_PRECISION
        meters >= 100 -> MEDIUM_DISTANCE_PRECISION
        else -> SHORT_DISTANCE_PRECISION
    }

    /**
     * Takes the first entry of the supported map languages array as the fallback, so the array's
     * order matters. An empty array makes first() throw NoSuchElementException.
     */
    @JvmStatic
    fun fallbackLanguage(context: Context) = BaseApi.getLanguageFromLocale(Locale(
        context.resources.getStringArray(R.array.shared__settings__supported_map_languages)
            .first()))

    /**
     * Maps the formatter's resolved unit system onto the query's quantity format. DEFAULT yields
     * null, which leaves the format unset rather than forcing metric or imperial.
     */
    @JvmStatic
    fun navigationQuantityFormat(context: Context) = when (FormatterFactory.FACTORY.create(context).resolveUnitSystem()) {
        UnitSystem.METRIC -> FilterQuery.QuantityFormat.METRIC
        UnitSystem.IMPERIAL -> FilterQuery.QuantityFormat.IMPERIAL
        UnitSystem.DEFAULT -> null
    }

    /**
     * Widens the Float and delegates. The default precision is still derived from the value
     * itself, so Float and Double callers round identically.
     */
    @JvmStatic
    @JvmOverloads
    fun formatDistance(formatter: FormatterFactory, value: Float, precision: Double = precisionFor(value.toDouble())) =
        formatDistance(formatter, value.toDouble(), precision)

    /**
     * Uses the STANDARD output format, unlike formatTextWithDistanceValue, which uses the
     * accessibility label form.
     */
    @JvmStatic
    @JvmOverloads
    fun formatDistance(formatter: FormatterFactory, value: Double, precision: Double = precisionFor(value)) =
        formatter.createDistanceFormatter().formatValue(value, OutputFormat.STANDARD, precision)

    @JvmStatic
    @JvmOverloads
    fun formatTextWithDistanceValue(formatter: FormatterFactory, text: String?, value: Double?, precision: Double = precisionFor(value)): String? {
        // A null text or value, or a text without the exact "{value}" token, is returned
        // unchanged, so callers can pass any announcement text through here.
        if (text == null || value == null || !text.contains("{value}")) {
            return text
        }
        // Only the language is compared, so any German locale qualifies, not just Germany. The
        // phrase must literally contain "in {value}" for the flexed distance form to be requested.
        val unitRules: List<UnitFormat.UnitRule> = if (formatter.locale.language == Locale.GERMANY.language &&
            text.contains("in {value}")
        ) {
            listOf(UnitFormat.UnitRule.FLEXED_FORM_FOR_DISTANCES_IN_GERMAN)
        } else {
            listOf()
        }
        // Every "{value}" occurrence is replaced with the same accessibility-label string. The
        // match is case-sensitive, so "{Value}" stays as written.
        return text.replace("{value}", formatter.createDistanceFormatter().formatValue(value, OutputFormat.ACCESSIBILITY_LABEL, precision, unitRules), ignoreCase = false)
    }

    @JvmStatic
    fun announcementResourceFor(turnDirection: Float): Int {
        // The bearing is rounded to a whole degree before lookup, e.g. 44.6 becomes 45. The when
        // must stay exhaustive over the eight compass directions because it has no else branch.
        return when (CompassDirection.fromBearing(turnDirection.roundToInt())) {
            CompassDirection.NORTH -> R.string.turnDirectionNorth
            CompassDirection.SOUTH -> R.string.turnDirectionSouth
            CompassDirection.EAST -> R.string.turnDirectionEast
            CompassDirection.WEST -> R.string.turnDirectionWest
            CompassDirection.NORTH_EAST -> R.string.turnDirectionNorthEast
            CompassDirection.SOUTH_EAST -> R.string.turnDirectionSouthEast
            CompassDirection.NORTH_WEST -> R.string.turnDirectionNorthWest
            CompassDirection.SOUTH_WEST -> R.string.turnDirectionSouthWest
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun sendDebugReport(
        context: Context,
        routeCourse: RouteCourse,
        callback: ResultListener<List<File>>
    ) {
        sendDebugReport(
            context = context,
            routeCourse = routeCourse,
            screenshot = null,
            callback = callback
        )
    }

    @JvmStatic
    @Throws(IOException::class)
    fun sendDebugReport(
        context: Context,
        routeCourse: RouteCourse,
        screenshot: Bitmap? = null,
        callback: ResultListener<List<File>>
    ) {
        // Reports go under the app-specific external files directory in a "logs" subfolder.
        val debugFolder = File(context.getExternalFilesDir(null), "logs")
        // If the folder is missing and cannot be created, the callback gets an empty list and
        // nothing is written. In every branch the callback runs synchronously on the calling
        // thread.
        if (!debugFolder.exists() && !debugFolder.mkdirs()) {
            callback.onResult(emptyList())
        } else {
            // One timestamp names both the JSON and the PNG, so the pair from a single report can
            // be matched.
            val timestamp = System.currentTimeMillis()
            val file = File(debugFolder, "route_course_log_$timestamp.json")
            // Converted into a mutable tree so sections can be added and fields moved before
            // writing.
            val routeCourseNode = ObjectMappers.getSharedMapper().convertValue(routeCourse, ObjectNode::class.java)
            // The route section is added only when the location is matched to a feature.
            val currentFeatureIndex = routeCourse.locationMatch.featureIndex
            if (currentFeatureIndex != null) {
                // Window of up to five features: two before the current one, the current one, and
                // two after, clipped to the list bounds. With 10 features, index 1 gives
                // subList(0, 4), i.e. indices 0 to 3, and index 9 gives subList(7, 10).
                val near = routeCourse.route.features.subList(
                    max(0, currentFeatureIndex - 2), min(currentFeatureIndex + 3, routeCourse.route.features.size))
                routeCourseNode.putPOJO("routeSection", GeoJsonFeatureCollection.builder()
                    .features(near)
                    .build())
            }

            // Move inputRoute to root
            val routeNode = routeCourseNode.path("route") as ObjectNode
            // The cast requires the serialized course to have an object under "route"; otherwise
            // it throws ClassCastException. remove returns null for a missing field. Jackson's set
            // then stores a JSON null, so all four keys always appear at the root.
            val inputRoute = routeNode.remove("inputRoute")
            val inputSources = routeNode.remove("inputSources")
            val inputProfile = routeNode.remove("inputProfile")
            val inputSpeed = routeNode.remove("inputSpeed")
            routeCourseNode.set<JsonNode>("inputRoute", inputRoute)
            routeCourseNode.set<JsonNode>("inputSources", inputSources)
            routeCourseNode.set<JsonNode>("inputProfile", inputProfile)
            routeCourseNode.set<JsonNode>("inputSpeed", inputSpeed)

            // Written with a copy of the shared mapper, so enabling indentation does not change
            // the shared instance. The finally block closes the stream even if writing throws. In
            // that case the IOException propagates and the callback is never called.
            val fos = FileOutputStream(file)
            try {
                val writer: BufferedWriter = fos.bufferedWriter()
                writer.write(ObjectMappers.getSharedMapper().copy().enable(SerializationFeature.INDENT_OUTPUT)
                    .writeValueAsString(routeCourseNode))
                writer.flush()
            } finally {
                fos.close()
            }
            // The JSON file is always first in the list; the screenshot, if any, follows it.
            val files = mutableListOf(file)

            if (screenshot != null) {
                // The file is named ".png" and the bitmap is compressed as PNG.
                val screenshotFile = File(debugFolder, "route_course_map_$timestamp.png")
                val fos = FileOutputStream(screenshotFile)
                // PNG is lossless, so Android ignores the quality value of 100.
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
                fos.close()
                files += screenshotFile
            }
            callback.onResult(files)
        }
    }


    /**
     * Convenience overload for Java, equivalent to checking only the feature type.
     */
    @JvmStatic
    fun isCrossingFeature(feature: GeoJsonFeature): Boolean {
        return isCrossingFeature(feature, null, null)
    }

    /**
     * Java overload that adds the output channel check but skips the sign code check.
     */
    @JvmStatic
    fun isCrossingFeature(feature: GeoJsonFeature, outputChannel: OutputChannel?): Boolean {
        return isCrossingFeature(feature, outputChannel, null)
    }

    @JvmStatic
    fun isCrossingFeature(
        feature: GeoJsonFeature,
        outputChannel: OutputChannel? = null,
        signCode: Sign.Code? = null
    ): Boolean {
        // Null properties make the left side null, which is not equal to "crossing", so such
        // features are rejected. The type must match "crossing" exactly.
        if (feature.properties?.path("type")?.asText("") != "crossing") {
            return false
        }
        if (outputChannel != null) {
            // Check that the correct output channel is used
            val outputChannels = feature.properties.path("announcement").path("outputChannels")
            // The announcement's outputChannels must be a JSON array holding a text node equal to
            // the channel's raw value. A missing path yields an empty node, so the check fails.
            if (!outputChannels.contains(JsonNodeFactory.instance.textNode(outputChannel.mRawValue))) {
                return false
            }
        }
        // The sign check applies only when a code is given. A missing sign code reads as an empty
        // string and is compared to the raw value as text.
        return signCode == null || feature.properties.path("announcement").path("sign").path("code").asText("") == signCode.mRawValue
    }

    /**
     * Counts any crossing, whatever its channel or sign. Non-collections and empty collections
     * return false.
     */
    @JvmStatic
    fun containsCrossingFeatures(geoJson: GeoJson): Boolean {
        if (geoJson.type != GeoJson.Type.FEATURE_COLLECTION) {
            return false
        }
        return (geoJson as? GeoJsonFeatureCollection)
            ?.features
            ?.firstOrNull { isCrossingFeature(it) } != null
    }

    /**
     * The alternate code wins over the primary code. A null sign or an unmapped code returns 0,
     * meaning no drawable. Left and right roundabout codes share icons by exit count: 45 and 90
     * degrees use the first-exit icon, 270 and 315 the fifth. shouldFlipSign returns true for the
     * left ones.
     */
    @JvmStatic
    fun drawableForSign(sign: Sign?): Int {
        return when (sign?.alternateCode ?: sign?.code) {
            Sign.Code.FOLLOW -> R.drawable.ic_sign_up
            Sign.Code.STRAIGHT_AHEAD -> R.drawable.ic_sign_up
            Sign.Code.TURNAROUND -> R.drawable.ic_sign_turnaround
            Sign.Code.FINISH -> R.drawable.ic_sign_finish
            Sign.Code.START -> R.drawable.ic_sign_start
            Sign.Code.RIGHT_90 -> R.drawable.ic_sign_90_right
            Sign.Code.RIGHT_45 -> R.drawable.ic_sign_45_right
            Sign.Code.RIGHT_135 -> R.drawable.ic_sign_135_right
            Sign.Code.LEFT_90 -> R.drawable.ic_sign_90_left
            Sign.Code.LEFT_45 -> R.drawable.ic_sign_45_left
            Sign.Code.LEFT_135 -> R.drawable.ic_sign_135_left

            Sign.Code.KEEP_RIGHT -> R.drawable.ic_sign_keep_right
            Sign.Code.KEEP_LEFT -> R.drawable.ic_sign_keep_left

            Sign.Code.ROUNDABOUT_ENTER -> R.drawable.ic_sign_roundabout_enter
            Sign.Code.ROUNDABOUT_EXIT -> R.drawable.ic_sign_roundabout_enter
            Sign.Code.ROUNDABOUT_IN -> R.drawable.ic_sign_roundabout_enter

            Sign.Code.ROUNDABOUT_LEFT_45 -> R.drawable.ic_sign_roundabout_1_exit
            Sign.Code.ROUNDABOUT_LEFT_90 -> R.drawable.ic_sign_roundabout_1_exit
            Sign.Code.ROUNDABOUT_LEFT_135 -> R.drawable.ic_sign_roundabout_2_exit
            Sign.Code.ROUNDABOUT_LEFT_180 -> R.drawable.ic_sign_roundabout_3_exit
            Sign.Code.ROUNDABOUT_LEFT_225 -> R.drawable.ic_sign_roundabout_4_exit
            Sign.Code.ROUNDABOUT_LEFT_270 -> R.drawable.ic_sign_roundabout_5_exit
            Sign.Code.ROUNDABOUT_LEFT_315 -> R.drawable.ic_sign_roundabout_5_exit
            Sign.Code.ROUNDABOUT_RIGHT_45 -> R.drawable.ic_sign_roundabout_1_exit
            Sign.Code.ROUNDABOUT_RIGHT_90 -> R.drawable.ic_sign_roundabout_1_exit
            Sign.Code.ROUNDABOUT_RIGHT_135 -> R.drawable.ic_sign_roundabout_2_exit
            Sign.Code.ROUNDABOUT_RIGHT_180 -> R.drawable.ic_sign_roundabout_3_exit
            Sign.Code.ROUNDABOUT_RIGHT_225 -> R.drawable.ic_sign_roundabout_4_exit
            Sign.Code.ROUNDABOUT_RIGHT_270 -> R.drawable.ic_sign_roundabout_5_exit
            Sign.Code.ROUNDABOUT_RIGHT_315 -> R.drawable.ic_sign_roundabout_5_exit

            Sign.Code.STREET_CROSSING -> R.drawable.ic_sign_street_crossing
            Sign.Code.TUNNEL -> R.drawable.ic_sign_tunnel
            Sign.Code.BRIDGE -> R.drawable.ic_sign_bridge
            Sign.Code.FERRY -> R.drawable.ic_sign_ferry
            Sign.Code.FOLLOW_KEEP_LEFT -> R.drawable.ic_sign_follow_keep_left
            Sign.Code.FOLLOW_KEEP_RIGHT -> R.drawable.ic_sign_follow_keep_right
            Sign.Code.VIA_FERRATA -> R.drawable.ic_sign_via_ferrata

            else -> 0
        }
    }

    /**
     * Uses the same alternate-before-primary precedence as drawableForSign and returns 0 when
     * nothing maps. ROUNDABOUT_IN and every numbered roundabout code share the enter text; only
     * ROUNDABOUT_EXIT has its own.
     */
    @JvmStatic
    fun stringResForSign(sign: Sign?): Int {
        return when (sign?.alternateCode ?: sign?.code) {
            Sign.Code.FOLLOW -> R.string.turnDirectionFollowAtStreet
            Sign.Code.FOLLOW_KEEP_LEFT -> R.string.turnDirectionKeepLeftAt
            Sign.Code.FOLLOW_KEEP_RIGHT -> R.string.turnDirectionKeepRightAt
            Sign.Code.STRAIGHT_AHEAD -> R.string.turnDirectionStraightAheadAt
            Sign.Code.TURNAROUND -> R.string.turnDirectionTurnaroundAt
            Sign.Code.FINISH -> R.string.nav_reached_destination
            Sign.Code.START -> R.string.start
            Sign.Code.RIGHT_90 -> R.string.turnDirectionRightAt
            Sign.Code.RIGHT_45 -> R.string.turnDirectionSlighlyRightAt
            Sign.Code.RIGHT_135 -> R.string.turnDirectionSharpRightAt
            Sign.Code.LEFT_90 -> R.string.turnDirectionLeftAt
            Sign.Code.LEFT_45 -> R.string.turnDirectionSlighlyLeftAt
            Sign.Code.LEFT_135 -> R.string.turnDirectionSharpLeftAt

            Sign.Code.KEEP_RIGHT -> R.string.turnDirectionKeepRightAt
            Sign.Code.KEEP_LEFT -> R.string.turnDirectionKeepLeftAt

            Sign.Code.ROUNDABOUT_ENTER -> R.string.turnDirectionRoundaboutAtEnter
            Sign.Code.ROUNDABOUT_EXIT -> R.string.turnDirectionRoundaboutAtExit
            Sign.Code.ROUNDABOUT_IN,
            Sign.Code.ROUNDABOUT_LEFT_45,
            Sign.Code.ROUNDABOUT_LEFT_90,
            Sign.Code.ROUNDABOUT_LEFT_135,
            Sign.Code.ROUNDABOUT_LEFT_180,
            Sign.Code.ROUNDABOUT_LEFT_225,
            Sign.Code.ROUNDABOUT_LEFT_270,
            Sign.Code.ROUNDABOUT_LEFT_315,
            Sign.Code.ROUNDABOUT_RIGHT_45,
            Sign.Code.ROUNDABOUT_RIGHT_90,
            Sign.Code.ROUNDABOUT_RIGHT_135,
            Sign.Code.ROUNDABOUT_RIGHT_180,
            Sign.Code.ROUNDABOUT_RIGHT_225,
            Sign.Code.ROUNDABOUT_RIGHT_270,
            Sign.Code.ROUNDABOUT_RIGHT_315,
            -> {
                R.string.turnDirectionRoundaboutAtEnter
            }

            // A street crossing is announced with the straight-ahead text, while its icon stays
            // distinct.
            Sign.Code.STREET_CROSSING -> R.string.turnDirectionStraightAheadAt
            Sign.Code.TUNNEL -> R.string.turnDirectionTunnelAt
            Sign.Code.BRIDGE -> R.string.turnDirectionBridgeAt
            Sign.Code.FERRY -> R.string.turnDirectionRoadTypeFerry
            Sign.Code.VIA_FERRATA -> R.string.turnDirectionRoadTypeViaFerrata


            else -> 0
        }
    }

    /**
     * True only for the numbered left-roundabout codes, which reuse the icons listed for the right
     * variants. ENTER, EXIT and IN are never flipped, and a null sign gives false.
     */
    fun shouldFlipSign(sign: Sign?): Boolean {
        return when (sign?.alternateCode ?: sign?.code) {
            Sign.Code.ROUNDABOUT_LEFT_45,
            Sign.Code.ROUNDABOUT_LEFT_90,
            Sign.Code.ROUNDABOUT_LEFT_135,
            Sign.Code.ROUNDABOUT_LEFT_180,
            Sign.Code.ROUNDABOUT_LEFT_225,
            Sign.Code.ROUNDABOUT_LEFT_270,
            Sign.Code.ROUNDABOUT_LEFT_315,
            -> {
                true
            }

            else -> false
        }
    }

    /**
     * Each rawValue is the key getMetaText looks up in the route's meta.texts map.
     */
    enum class MetaTextKey(val rawValue: String) {
        CLAUSE_LINKAGE("clauseLinkage"),
        BESIDE_THE_TRACK("besideTheTrack"),
        FAR_OFF_THE_TRACK("farOffTheTrack"),
        BACK_ON_THE_TRACK("backOnTheTrack"),

        WRONG_DIRECTION("wrongDirection"),
        TRACK_IS_BEHIND("trackIsBehind"),
        TRACK_IS_IN_FRONT("trackIsInFront"),
        TRACK_IS_LEFT("trackIsLeft"),
        TRACK_IS_RIGHT("trackIsRight"),
    }

    /**
     * The angle is first passed through RouteMatching.trueNorthBearing. The checks below test both
     * signs, so they rely on that value being signed around zero. Examples: 150 or -140 is behind,
     * -100 is left, 30 is in front, 60 is right.
     */
    fun getMetaTextKeyFromAngle(angle: Float): MetaTextKey {
        val normalizedAngle = RouteMatching.trueNorthBearing(angle)
        if (normalizedAngle <= -MIN_ANGLE_TO_BE_CONSIDERED_WRONG_DIRECTION ||
            normalizedAngle >= MIN_ANGLE_TO_BE_CONSIDERED_WRONG_DIRECTION) {
            // The route is behind the user
            return MetaTextKey.TRACK_IS_BEHIND
        } else {
            return when {
                // Exactly -45 counts as in front and exactly 45 as right, because both tests are
                // strict less-than.
                normalizedAngle < -45 -> MetaTextKey.TRACK_IS_LEFT
                normalizedAngle < 45 -> MetaTextKey.TRACK_IS_IN_FRONT
                else -> MetaTextKey.TRACK_IS_RIGHT
            }
        }
    }

    @JvmStatic
    fun getMetaText(context: Context, featureCollection: GeoJsonFeatureCollection, metaTextKey: MetaTextKey): String? {
        // Each level is cast safely, so a missing or non-map "meta" or "texts" entry yields null
        // rather than an exception.
        val meta = featureCollection.get("meta") as? Map<*, *>
        val texts = meta?.get("texts") as? Map<*, *>
        // A route-supplied text is used only when it is a String; anything else falls back to the
        // localized resource. WRONG_DIRECTION always falls back to the walking variant of the
        // string.
        return when (metaTextKey) {
            MetaTextKey.CLAUSE_LINKAGE -> texts?.get(MetaTextKey.CLAUSE_LINKAGE.rawValue) as? String ?: context.getString(R.string.clauseLinkage)
            MetaTextKey.BESIDE_THE_TRACK -> texts?.get(MetaTextKey.BESIDE_THE_TRACK.rawValue) as? String ?: context.getString(R.string.besideTheTrack)
            MetaTextKey.FAR_OFF_THE_TRACK -> texts?.get(MetaTextKey.FAR_OFF_THE_TRACK.rawValue) as? String ?: context.getString(R.string.farOffTheTrack)
            MetaTextKey.BACK_ON_THE_TRACK -> texts?.get(MetaTextKey.BACK_ON_THE_TRACK.rawValue) as? String ?: context.getString(R.string.backOnTheTrack)
            MetaTextKey.WRONG_DIRECTION -> texts?.get(MetaTextKey.WRONG_DIRECTION.rawValue) as? String ?: context.getString(R.string.wrongDirectionWalking)
            MetaTextKey.TRACK_IS_BEHIND -> texts?.get(MetaTextKey.TRACK_IS_BEHIND.rawValue) as? String ?: context.getString(R.string.trackIsBehind)
            MetaTextKey.TRACK_IS_IN_FRONT -> texts?.get(MetaTextKey.TRACK_IS_IN_FRONT.rawValue) as? String ?: context.getString(R.string.trackIsInFront)
            MetaTextKey.TRACK_IS_LEFT -> texts?.get(MetaTextKey.TRACK_IS_LEFT.rawValue) as? String ?: context.getString(R.string.trackIsLeft)
            MetaTextKey.TRACK_IS_RIGHT -> texts?.get(MetaTextKey.TRACK_IS_RIGHT.rawValue) as? String ?: context.getString(R.string.trackIsRight)
        }
    }

    @JvmStatic
    fun getDefaultSpeed(featureCollection: GeoJsonFeatureCollection): Double? {
        // Reads settings.speed from the collection. The value is treated as km/h and converted to
        // m/s.
        val settings = featureCollection.get("settings") as? Map<*, *>
        // Only a Double passes the safe cast. A missing value, or one stored as another number
        // type such as an Integer, returns null.
        return (settings?.get("speed") as? Double)?.let { ConverterFactory.speedConverter.kilometersPerHourToMetersPerSecond(it) }
    }
}
