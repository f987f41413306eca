/*
 * Adds Kotlin extensions over the SDK's outdoor-object types. They turn snippets into authors and
 * related entries and read type-specific fields from detailed objects by checking their type. They
 * also cover sync flags, address fields stored by key, avalanche danger selection, tour path
 * metrics and re-applying routing to every segment of a tour path. None of the members hold state;
 * each reads its receiver and hands off to SDK builders or utilities. The file-level JVM name
 * gives Java callers the class OoiExtensionsKt, and several getters have function twins under
 * their own JVM names so the generated static methods do not clash.
 */
@file:JvmName("OoiExtensionsKt")

package com.zendelix.showcase.framework.extensions

import com.zendelix.erzgebirge.R
import com.zendelix.geo.GeocodedAddress
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.Danger
import com.zendelix.sdk.objects.ooi.Daytime
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.MapContentOption
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.content.verbose.OoiDetailedUtils
import com.zendelix.showcase.content.verbose.views.OoiAccessibilityView.ImpairmentType
import com.zendelix.showcase.tourplanner.WayTypes
import kotlin.math.roundToInt

/**
 * Copies id, title (as the name), primary image id, labels and the meta workflow into a new
 * Author; a missing image or meta leaves those fields null.
 */
fun UserSnippet.toAuthor(): Author {
    return Author.builder()
        .id(id)
        .name(title)
        .profileImageId(primaryImage?.id).labels(labels)
        .workflow(meta?.workflow)
        .build()
}

fun OoiSnippet.toRelatedOoi(): RelatedOoi {
    return RelatedOoi.builder()
        .id(id)
        .category(category)
        .point(point)
        .title(title)
        .type(type)
        .build()
}

/**
 * True only for the five place types; the array is built again on every read.
 */
val OoiSnippet.isPlaceType: Boolean
    get() = type in arrayOf(OoiType.POI, OoiType.GASTRONOMY, OoiType.HUT, OoiType.LODGING, OoiType.FACILITY)

/**
 * Dispatches on the type field, then safe-casts, so an object whose class does not match its type
 * yields null instead of throwing; FACILITY and all other types also yield null.
 */
val OoiDetailed.contact: Contact?
    get() = when (type) {
        OoiType.POI -> (this as? Poi)?.contact
        OoiType.GASTRONOMY -> (this as? Gastronomy)?.contact
        OoiType.HUT -> (this as? Hut)?.contact
        OoiType.LODGING -> (this as? Lodging)?.contact
        else -> null
    }

/**
 * Checks the runtime snippet class rather than the type field, and is true only for the five place
 * snippet classes that carry the classified label.
 */
val OoiSnippet.isClassifiedPoi: Boolean
    get() {
        return if (this is HutSnippet && this.hasLabel(Label.CLASSIFIED_POI)
            || this is LodgingSnippet && this.hasLabel(Label.CLASSIFIED_POI)
            || this is GastronomySnippet && this.hasLabel(Label.CLASSIFIED_POI)
            || this is FacilitySnippet && this.hasLabel(Label.CLASSIFIED_POI)
            || this is PoiSnippet && this.hasLabel(Label.CLASSIFIED_POI)
        ) true else false
    }

/**
 * Not the negation of isClassifiedPoi: for a snippet outside the five place classes, such as a
 * tour, both properties are false.
 */
val OoiSnippet.isNotClassifiedPoi: Boolean
    get() {
        return if (this is HutSnippet && !this.hasLabel(Label.CLASSIFIED_POI)
            || this is LodgingSnippet && !this.hasLabel(Label.CLASSIFIED_POI)
            || this is GastronomySnippet && !this.hasLabel(Label.CLASSIFIED_POI)
            || this is FacilitySnippet && !this.hasLabel(Label.CLASSIFIED_POI)
            || this is PoiSnippet && !this.hasLabel(Label.CLASSIFIED_POI)
        ) true else false
    }

/**
 * Like contact, but FACILITY is included and every miss yields an empty list instead of null.
 */
val OoiDetailed.mapContentOptions: List<MapContentOption>
    get() {
        return when (type) {
            OoiType.POI -> (this as? Poi)?.mapContentOptions ?: listOf()
            OoiType.GASTRONOMY -> (this as? Gastronomy)?.mapContentOptions ?: listOf()
            OoiType.HUT -> (this as? Hut)?.mapContentOptions ?: listOf()
            OoiType.LODGING -> (this as? Lodging)?.mapContentOptions ?: listOf()
            OoiType.FACILITY -> (this as? Facility)?.mapContentOptions ?: listOf()
            else -> listOf()
        }
    }

/**
 * Unlike contact, these are hard casts, so a type field that disagrees with the snippet class
 * throws ClassCastException.
 */
val OoiSnippet.notificationDistance: Long
    get() {
        val distance = when (type) {
            OoiType.POI -> (this as PoiSnippet).notificationDistance
            OoiType.GASTRONOMY -> (this as GastronomySnippet).notificationDistance
            OoiType.HUT -> (this as HutSnippet).notificationDistance
            OoiType.LODGING -> (this as LodgingSnippet).notificationDistance
            OoiType.FACILITY -> (this as FacilitySnippet).notificationDistance
            else -> 0.0
        }
        // NaN or zero falls back to 50; otherwise toLong truncates, so 120.7 becomes 120. Negative
        // values pass through unchanged.
        return if (distance.isNaN() || distance == 0.0) 50L else distance.toLong()
    }

/**
 * Same 50 fallback as notificationDistance, but kept as a Double and read through
 * OoiDetailedUtils.
 */
fun OoiDetailed.getRadiusOrDefault(): Double {
    val notificationRadius = OoiDetailedUtils.getNotificationDistance(this)
    return if (notificationRadius.isNaN() || notificationRadius == 0.0) {
        50.0
    } else {
        notificationRadius
    }
}

/**
 * Returns drawable resource ids. Only tags named fullyAccessible or partiallyAccessible produce
 * icons: two each for hearing, visual and walking impairment, and one for cognitive. Any other tag
 * name gives an empty list.
 */
internal fun Tag.getAccessibilityIcons(impairmentType: ImpairmentType): List<Int> {
    return mutableListOf<Int>().apply {
        when (impairmentType) {
            ImpairmentType.HEARINGIMPAIRMENT -> {
                if (this@getAccessibilityIcons.name == "fullyAccessible" || this@getAccessibilityIcons.name == "partiallyAccessible") {
                    add(R.drawable.hearingimpairment)
                    add(R.drawable.deafpeople)
                }
            }

            ImpairmentType.VISUALIMPAIRMENT -> {
                if (this@getAccessibilityIcons.name == "fullyAccessible" || this@getAccessibilityIcons.name == "partiallyAccessible") {
                    add(R.drawable.visualimpairment)
                    add(R.drawable.blindpeople)
                }
            }

            ImpairmentType.WALKINGDISABILITY -> {
                if (this@getAccessibilityIcons.name == "fullyAccessible" || this@getAccessibilityIcons.name == "partiallyAccessible") {
                    add(R.drawable.mobilityproblems)
                    add(R.drawable.wheelchairusers)
                }
            }

            ImpairmentType.COGNITIVDISABILITY -> {
                if (this@getAccessibilityIcons.name == "fullyAccessible" || this@getAccessibilityIcons.name == "partiallyAccessible") {
                    add(R.drawable.cognitiveimpairment)
                }
            }
        }
    }
}

/**
 * Delegates to SyncUtils and returns the builder it gets back, so the call can sit in a builder
 * chain.
 */
fun Tour.Builder.setSyncAllowed(allowed: Boolean): Tour.Builder = SyncUtils.setIsAllowedToSync(this, allowed)

fun TrackSnippet.isSyncAllowed(): Boolean {
    return SyncUtils.isAllowedToSync(this)
}

/** The same, in the property form the navigation reads. */
val TrackSnippet.isSyncAllowed: Boolean
    /**
     * The property's default getter would compile to isSyncAllowed(TrackSnippet), the same
     * signature as the function above, so the getter is renamed.
     */
    @JvmName("isTrackSyncAllowed") get() = SyncUtils.isAllowedToSync(this)

fun Track.Builder.setSyncAllowed(allowed: Boolean): Track.Builder = SyncUtils.setIsAllowedToSync(this, allowed)

/**
 * Here the property keeps the default getter name and the function twin below is renamed instead.
 */
val TourSnippet.isSyncAllowed: Boolean
    get() = SyncUtils.isAllowedToSync(this)

/** The same, in the function form the tour editor calls. */
@JvmName("isTourSyncAllowed")
fun TourSnippet.isSyncAllowed(): Boolean = SyncUtils.isAllowedToSync(this)

/**
 * Compares the category id with a fixed id string; a null category gives false.
 */
val ConditionSnippet.isConditionCategory: Boolean
    get() = category?.id == "8504"

val RegionSnippet.isRegionCategory: Boolean
    get() = category?.id == "3125"

/**
 * A null or empty inspection date gives false.
 */
val TaskSnippet.hasInspectionDate: Boolean
    get() {
        return dateOfInspection?.isNotEmpty() == true
    }

/**
 * Requires both the OTHER type field and the OtherSnippet class; null data gives false.
 */
fun OoiSnippet.isOtherOfType(type: OtherSnippetData.Type): Boolean {
    return this.type == OoiType.OTHER && this is OtherSnippet && this.data?.type == type
}

/**
 * These fields live in the address's key-value storage; the safe cast yields null when the key is
 * absent or holds a non-string.
 */
val Address.state: String?
    get() = get("state") as? String?
fun Address.Builder.setState(state: String?): Address.Builder = set("state", state)

val Address.county: String?
    get() = get("county") as? String?
fun Address.Builder.setCounty(county: String?): Address.Builder = set("county", county)

val Address.title: String?
    get() = get("title") as? String?
fun Address.Builder.setTitle(title: String?): Address.Builder = set("title", title)

/**
 * JvmOverloads generates Java overloads for the defaulted parameters.
 */
@JvmOverloads
fun Address.formatAddress(
    separator: String = "\n",
    excludeAdminAreas: Boolean = false,
    excludeCountry: Boolean = false
): String {
    // With street "Main St" and housenumber "12" this gives "Main St 12". A null street stays null
    // even when a house number exists, so the number is dropped.
    val street = if (housenumber.isNullOrBlank()) street else street?.plus(" ")?.plus(housenumber)
    // Zipcode "12345" and town "Town" give "12345 Town". A zipcode with a null town gives "12345
    // ", which the trim below turns into "12345".
    val areaSub = if (zipcode.isNullOrBlank()) town else zipcode?.plus(" ")?.plus(town.orEmpty())
    // Order is street, zip and town, county, state, country. Null and blank parts are dropped
    // before joining, so "Main St 12", "12345 Town", country "DE" with the default separator yield
    // three lines.
    return listOf(
        street,
        areaSub,
        if (!excludeAdminAreas) county else null,
        if (!excludeAdminAreas) state else null,
        if (!excludeCountry) country else null)
        .filterNotNull()
        .filter { it.isNotBlank() }
        .map { it.trim() }
        .let { tokens ->
            UriBuilder.joinTokens(separator, tokens)
        }
}

/**
 * Has no JvmOverloads, so Java callers must pass all three arguments; the address is converted
 * first and formatted by the Address version.
 */
fun GeocodedAddress.formatAddress(
    separator: String = "\n",
    excludeAdminAreas: Boolean = false,
    excludeCountry: Boolean = false): String {
    return toAddress().formatAddress(separator, excludeAdminAreas, excludeCountry)
}

val AvalancheReportSnippet.mainDanger: Danger?
    get() = report?.mainDanger

val Report.mainDanger: Danger?
    get() {
        // An ALLDAY danger wins outright. Otherwise each danger scores the higher of its bottom
        // and top levels, and the highest score wins: (bottom 2, top 3) scores 3, and (4, 1)
        // scores 4, so the second is chosen. Null dangers give null, and so does an empty list.
        return dangers?.firstOrNull { it.daytime == Daytime.ALLDAY } ?: dangers?.map { danger ->
            danger to danger.dangerLevels.bottom.coerceAtLeast(danger.dangerLevels.top)
        }?.maxByOrNull { it.second }?.first
    }

/**
 * True when the report has texts or at least one danger; a null report gives false.
 */
val AvalancheReportSnippet.hasReportContent: Boolean
    get() = report?.texts != null || !report?.dangers.isNullOrEmpty()

/**
 * Scans the segments for either the segment's ID or the ID of its OOI and returns
 * the index of the first match if any or -1 if there was no match.
 */
fun TourPath.indexOfSegment(id: String): Int {
    for ((index, segment) in segments.withIndex()) {
        // Both ids are tested on each segment in order, so the first segment matching either one
        // wins.
        if (segment.id == id || segment.meta?.ooi?.id == id) {
            return index
        }
    }
    return -1
}

/**
 * With useTrackDistance the length comes from trackDistance instead of length. Distances and
 * elevations are rounded to whole numbers, missing altitudes become 0, and the duration is passed
 * through unrounded.
 */
fun TourPath.toMetrics(useTrackDistance: Boolean = false): Metrics? {
    val summary = meta?.summary
    // It might not be available.
    if (summary == null) {
        return null
    }
    return Metrics.builder()
        .length(if (useTrackDistance) summary.trackDistance.roundToInt() else summary.length.roundToInt())
        .elevation(
            Elevation.builder()
                .ascent(summary.ascent.roundToInt())
                .descent(summary.descent.roundToInt())
                .minAltitude(summary.minAltitude?.roundToInt() ?: 0)
                .maxAltitude(summary.maxAltitude?.roundToInt() ?: 0)
                .build()
        )
        .duration(
            Duration.builder()
                .minimal(summary.duration)
                .build()
        )
        .build()
}

/**
 * True only when the segment has meta and that meta has a waypoint icon.
 */
fun Segment.hasWaypointIcon(): Boolean = this.meta?.waypointIcon != null

/**
 * The receiver may be null; its segment list is then empty. When the category gives no default
 * speed, the speed comes from RoutingModule.DEFAULT_ROUTING. Every segment is rerouted with the
 * same category and speed, and the path's routing meta gets the same category name and speed,
 * built from the existing routing through orNewBuilder.
 */
fun TourPath?.applyRouting(
    routingCategory: CategoryTree,
    speed: Double = routingCategory.routing?.speed?.default ?: RoutingModule.DEFAULT_ROUTING.speed.default
): TourPath =
    orNewBuilder(this)
        .segments(
            this?.segments.orEmpty().map { segments ->
                segments.applyRouting(routingCategory, speed)
            }
        )
        .meta(
            orNewBuilder(this?.meta)
                .routing(
                    orNewBuilder(this?.meta?.routing)
                        .categoryName(routingCategory.routing?.categoryName ?: RoutingModule.DEFAULT_ROUTING.categoryName)
                        .speed(speed)
                        .build()
                )
                .build()
        )
        .build()

/**
 * Merges all main features into one, recomputes way-type statistics for the given speed and
 * category, and loads the result into the segment's builder. A segment without main features
 * merges an empty list.
 */
private fun Segment.applyRouting(routingCategory: CategoryTree, speed: Double): Segment =
    this.newBuilder()
        .from(WayTypes.withStatistics(GeoJsonUtils.merge(this.main?.features ?: listOf()), speed, routingCategory))
        .apply {
            // Only segments entered by routing get their routing meta rewritten; other segments
            // keep their meta as it was.
            if (this@applyRouting.meta?.inputType == InputType.ROUTING) {
                meta(
                    orNewBuilder(this@applyRouting.meta)
                        .routing(
                            orNewBuilder(this@applyRouting.meta?.routing)
                                .categoryName(routingCategory.routing?.categoryName ?: RoutingModule.DEFAULT_ROUTING.categoryName)
                                .speed(speed)
                                .build()
                        )
                        .build()
                )
            }
        }
        .build()

// The getter names that callers call as functions

@JvmName("titleOf")
fun Address.getTitle(): String? = title

/**
 * As with getTitle above, the property getter already compiles to getCounty(Address), so this
 * function needs its own JVM name.
 */
@JvmName("countyOf")
fun Address.getCounty(): String? = county

/**
 * The contact property's getter compiles to getContact(OoiDetailed), the same signature as this
 * function, so the JVM name is required.
 */
@JvmName("contactOf")
fun getContact(ooi: OoiDetailed): Contact? = ooi.contact

/**
 * Both getMainDanger functions clash with the mainDanger getters for the same receiver types, so
 * each gets its own JVM name; a null argument returns null.
 */
@JvmName("mainDangerOf")
fun getMainDanger(report: AvalancheReportSnippet?): Danger? = report?.mainDanger

@JvmName("mainDangerOfReport")
fun getMainDanger(report: Report?): Danger? = report?.mainDanger

/**
 * Needs no JVM name because the extension it wraps is named toRelatedOoi, so no signatures
 * collide.
 */
fun getRelatedOoi(item: OoiSnippet): RelatedOoi = item.toRelatedOoi()
