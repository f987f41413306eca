/*
 * Builds map snippets for items that are not regular content objects: plain locations, search
 * suggestions, route segment waypoints and points along a segment, waypoints, navigation
 * crossings, offline maps and buddy beacons. Each builder starts an OtherSnippet with a type
 * constant, then sets id, point, title, teaser text and a type-specific data object that carries
 * the source item for later use. The object keeps no state, so its methods can be called in any
 * order. Ids come from the source item, from a fresh random UUID, or from the item's position in a
 * list. The functions after the comment near the end only forward their arguments to the builders
 * above them.
 */
package com.zendelix.showcase.framework

import android.content.Context
import androidx.annotation.StringRes
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.geo.GeocodedAddress
import com.zendelix.navigation.NavigationUtils
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.navigation.Crossing
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.Timestamp
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData
import com.zendelix.sdk.objects.ooi.snippet.CrossingSnippetData
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.framework.extensions.formatAddress
import com.zendelix.showcase.framework.extensions.formatCoordinateString
import com.zendelix.showcase.framework.extensions.formatCoordinates
import com.zendelix.showcase.framework.extensions.getCounty
import com.zendelix.showcase.framework.extensions.joinCoordinatesItems
import com.zendelix.showcase.framework.extensions.setTitle
import com.zendelix.showcase.framework.extensions.toAddress
import com.zendelix.showcase.framework.extensions.toLocation
import com.zendelix.showcase.map.coordinates.CoordinateHelper
import com.zendelix.showcase.tourplanner.SegmentSplitter
import com.zendelix.units.PlaceholderBuilder
import java.util.UUID
import kotlin.Pair

/**
 * A factory that creates [OoiSnippet] for non-OOI items such
 * as Waypoint, Geocoded location & co
 */
object OoiSnippetFactory {

    /**
     * Creates an [OoiSnippet] from a location with an optional [GeocodedAddress].
     *
     * @param context Context
     * @param location [ApiLocation]
     * @param geocodedAddress [GeocodedAddress]
     * @param isOwnPosition True if geocodedAddress is own position
     * @return Generated snippet
     */
    @JvmStatic
    @JvmOverloads
    fun createLocationSnippet(
        context: Context,
        location: ApiLocation,
        geocodedAddress: GeocodedAddress? = null,
        isOwnPosition: Boolean = false,
        coordinateItems: List<CoordinatesItem>? = null,
        withPointItems: Boolean = false
    ): OoiSnippet {
        // The title is the geocoded name, else the formatted address, else the manual-waypoint
        // string. For example, name "Summit" gives "Summit", and a null name with address "Main St
        // 1" gives "Main St 1". An empty name is not null, so it skips the address and falls
        // straight to the manual-waypoint string.
        val title = (geocodedAddress?.name ?: geocodedAddress?.formatAddress())
            .let { if (it.isNullOrEmpty()) context.getString(R.string.manually_waypoint) else it }

        // The altitude is copied from the geocoded address only when the location has none and the
        // address has one. A null altitude is stored as NaN, and every other case keeps the
        // caller's location object unchanged.
        val adjustedLocation = if (!location.hasAltitude() && geocodedAddress?.hasAltitude() == true) {
            // Take the altitude from the geocoded address if the location has none
            val altitude = if (location.hasAltitude()) location.altitude else geocodedAddress.altitude
            location.newBuilder()
                .altitude(altitude ?: Double.NaN)
                .build()
        } else {
            location
        }

        // Caller-supplied coordinate items are used as given; otherwise they are formatted from
        // the location. Extra point items are appended only on request, and the resulting list
        // becomes both the teaser (joined with "<br>") and the data's coordinate items.
        var finalCoordinateItems = coordinateItems ?: formatCoordinates(location, context)
        if (withPointItems) {
            finalCoordinateItems = CoordinateHelper.addPointItems(context, finalCoordinateItems, adjustedLocation)
        }

        // The same random id is used for the snippet and its category, so every call gives a new,
        // distinct snippet even for identical input.
        val id = UUID.randomUUID().toString()

        // The last-modified timestamp is set to the current time on each call, and the address is
        // kept in the data only when a geocoded address was supplied.
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(id)
            .point(adjustedLocation)
            .title(title)
            .teaserText(finalCoordinateItems?.joinCoordinatesItems(context, "<br>"))
            .data(
                LocationSnippetData
                    .builder()
                    .address(geocodedAddress?.toAddress())
                    .isOwnPosition(isOwnPosition)
                    .coordinateItems(finalCoordinateItems)
                    .build()
            )
            .meta(Meta.builder().timestamp(Timestamp.builder().lastModifiedAt(TimestampUtils.iso8601Timestamp(true)).build()).build())
            // Default to generic category for locations
            .category(Category.builder().id(id).ooiType(OoiType.OTHER).build())
            .build()
    }

    /**
     * Keeps the suggestion's own id, so the snippet can be matched back to the suggested object;
     * it sets no data, category or meta.
     */
    @JvmStatic
    fun fromOoiSuggestion(ooiSuggestion: OoiSuggestion): OoiSnippet {
        // Uses the LOCATION type even though the source is a content suggestion; only id, point,
        // bounding box and title are copied.
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(ooiSuggestion.id)
            .point(ooiSuggestion.point)
            .bbox(ooiSuggestion.bbox)
            .title(ooiSuggestion.title)
            .build()
    }

    /**
     * Location suggestions have no stable id here, so a random one is generated on each call.
     */
    @JvmStatic
    fun fromLocationSuggestion(locationSuggestion: LocationSuggestion): OoiSnippet {
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(UUID.randomUUID().toString())
            .point(locationSuggestion.point)
            .bbox(locationSuggestion.bbox)
            .title(locationSuggestion.title)
            .build()
    }

    /**
     * Unlike the other suggestion builders, this one also attaches location data whose address
     * title is the suggestion title, so address-based views have text to show.
     */
    @JvmStatic
    fun fromCoordinateSuggestion(coordinateSuggestion: CoordinateSuggestion): OoiSnippet {
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(UUID.randomUUID().toString())
            .point(coordinateSuggestion.point)
            .bbox(coordinateSuggestion.bbox)
            .title(coordinateSuggestion.title)
            .data(LocationSnippetData
                .builder()
                .address(Address.builder().setTitle(coordinateSuggestion.title).build())
                .build()
            )
            .build()
    }

    /**
     * Creates an [OoiSnippet] used to describe a waypoint of a [com.zendelix.sdk.objects.geojson.edit.MultiSegment].
     *
     * Unlike [fromWaypoint], the id is taken from the segment itself.
     *
     * @param segment Segment with all the required data
     * @return A [OoiSnippet] set up for segment waypoints, or null if the segment has no point
     */
    @JvmStatic
    fun fromSegment(context: Context, index: Int, segment: Segment): OoiSnippet? {
        // Segments without a point cannot be placed on the map, so null is returned and callers
        // must handle that.
        val point = segment.point ?: return null

        val meta = segment.meta
        val address = meta?.address

        // The title starts as the meta title, and the teaser starts empty until an address is
        // found.
        var title: String? = meta?.title
        var teaser: String? = null

        // With an address, the formatted address is the teaser; if there is no meta title, the
        // address moves up to become the title and the teaser is cleared.
        if (address != null) {
            teaser = address.formatAddress()
            if (title == null) {
                title = teaser
                teaser = null
            }
        }

        // Worked cases: title "Hut" with an address gives the teaser "address". No title but an
        // address gives the title "address" and the teaser "coordinates". No title and no address
        // gives the title "coordinates" and an empty teaser. An empty meta title counts as missing
        // here.
        if (title.isNullOrEmpty()) {
            title = point.formatCoordinateString(context)
            teaser = ""
        } else when (teaser) {
            null -> teaser = point.formatCoordinateString(context)
        }

        // The segment id serves as snippet, category and region id. The region title is the
        // address county, else its town. A waypoint description, when present, overrides the
        // teaser computed above.
        return OtherSnippet.builder(OtherSnippetData.Type.SEGMENT)
            .id(segment.id)
            .title(title)
            .category(
                Category
                    .builder()
                    .id(segment.id)
                    .ooiType(OoiType.OTHER)
                    .title(context.resources.getString(R.string.manually_waypoint))
                    .build()
            )
            .primaryRegion(
                RelatedRegion
                    .builder()
                    .id(segment.id)
                    .type(RelatedRegion.Type.CUSTOMAREA)
                    .title(address?.run { getCounty() ?: town })
                    .build()
            )
            .teaserText(meta?.waypointDescription ?: teaser)
            .point(point)
            .data(
                SegmentSnippetData
                    .builder()
                    .index(index)
                    .segmentId(segment.id)
                    .segmentInputType(meta?.inputType)
                    .waypointTitle(title)
                    .waypointDescription(meta?.waypointDescription)
                    .waypointIconName(meta?.waypointIcon)
                    .build()
            )
            .build()
    }

    /**
     * Creates an [OoiSnippet] used to describe a point on a segment that is not a waypoint.
     *
     * @param segmentPointMapping Segment with all the required data
     * @return A [OoiSnippet] set up for segment points
     */
    @JvmStatic
    internal fun fromSegmentPoint(context: Context, segmentPointMapping: SegmentSplitter): OoiSnippet {
        // The snippet describes the nearest location that the splitter found on the segment, and
        // the title is just that position's coordinates.
        val location = segmentPointMapping.nearestLocation
        val title = location.formatCoordinateString(context)

        // Each call gets a random id. The data records which segment the point lies on, the
        // splitter's tolerance, and whether the point sits on an endpoint of that segment.
        return OtherSnippet.builder(OtherSnippetData.Type.SEGMENT_POINT)
            .id(UUID.randomUUID().toString())
            .title(title)
            .point(location)
            .data(
                SegmentPointSnippetData
                    .builder()
                    .segmentId(segmentPointMapping.segment.id)
                    .segmentInputType(segmentPointMapping.segment.meta?.inputType)
                    .tolerance(segmentPointMapping.tolerance)
                    .exists(segmentPointMapping.isOnEndpoint())
                    .build()
            )
            .build()
    }

    /**
     * Creates an [OoiSnippet] used to describe a waypoint.
     *
     * @param context Current context
     * @param id Waypoint id
     * @param waypoint waypoint data
     * @return A [OoiSnippet] set up for waypoints
     */
    @JvmStatic
    fun fromWaypoint(context: Context, id: String, waypoint: Waypoint): OoiSnippet {
        // The caller chooses the id, so callers must keep ids unique themselves; fromWaypoints
        // does this by position.
        val point = waypoint.point

        // A missing waypoint title falls back to the formatted coordinates. The description
        // becomes the teaser and may be null, and the whole waypoint is kept in the data.
        return OtherSnippet.builder(OtherSnippetData.Type.WAYPOINT)
            .id(id)
            .category(
                Category.builder()
                    .id(id)
                    .ooiType(OoiType.OTHER)
                    .title(context.resources.getString(R.string.manually_waypoint))
                    .build()
            )
            .title(waypoint.title ?: point.formatCoordinateString(context))
            .teaserText(waypoint.description)
            .point(point)
            .data(
                WaypointSnippetData
                    .builder()
                    .waypoint(waypoint)
                    .build()
            )
            .build()
    }

    /**
     * Produces one snippet per waypoint in input order; an empty list gives an empty result.
     */
    @JvmStatic
    fun fromWaypoints(context: Context, waypoints: List<Waypoint>): List<OoiSnippet> {
        val result = mutableListOf<OoiSnippet>()

        // Ids are "waypoint_0", "waypoint_1" and so on, so they depend on list position, and
        // reordering the list changes which id a waypoint gets.
        waypoints.forEachIndexed { index, waypoint -> result.add(fromWaypoint(context, "waypoint_$index", waypoint)) }

        return result
    }

    /**
     * Produces one snippet per feature in input order, with ids "crossing_0", "crossing_1" and so
     * on.
     */
    @JvmStatic
    fun fromCrossingFeatures(context: Context, crossingFeatures: List<GeoJsonFeature>): List<OoiSnippet> {
        val result = mutableListOf<OoiSnippet>()

        crossingFeatures.forEachIndexed { index, feature -> result.add(fromCrossingFeature(context, "crossing_$index", feature)) }

        return result
    }

    /**
     * Every feature is read as a crossing. When a field is missing, the code falls back to the
     * feature point, the start string and a coordinate teaser.
     */
    @JvmStatic
    private fun fromCrossingFeature(context: Context, id: String, crossingFeature: GeoJsonFeature): OoiSnippet {
        // The feature's property map is converted into a Crossing with the shared validating
        // mapper; features without properties give a null crossing.
        val crossing = crossingFeature.properties?.let {
            ObjectMappers.getSharedValidatingMapper().convertValue(crossingFeature.properties, Crossing::class.java)
        }
        // The announcement point is preferred over the feature's own geometry point.
        val point = crossing?.announcement?.point ?: crossingFeature.point

        // A sign with no matching string resource gives 0, which is replaced by the short start
        // string so that getString below always receives a real resource.
        @StringRes
        val titleRes = NavigationUtils.stringResForSign(crossing?.announcement?.sign)
            .let { if (it == 0) R.string.nav_start_short else it }

        // When both the at-crossing and after-crossing speech are present, they are joined through
        // the linkage template, with the at-crossing speech first and the after-crossing speech
        // second.
        val teaser =
            if (crossing?.announcement?.speech?.atCrossing != null && crossing.announcement.speech?.afterCrossing != null) {
                PlaceholderBuilder
                    .ofResource(context, R.string.nav_clause_linkage_full)
                    .putFirst(crossing.announcement.speech?.atCrossing ?: "")
                    .putSecond(crossing.announcement.speech?.afterCrossing ?: "")
                    .text
            } else {
                // Otherwise the at-crossing speech alone is used, and without it the crossing
                // point's coordinates, joined with "<br>", become the teaser.
                crossing?.announcement?.speech?.atCrossing
                    ?: point.toLocation().joinCoordinatesItems(context, "<br>")
            }

        // The title is trimmed, and the crossing data may hold null when the properties were
        // absent.
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(id)
            .point(point)
            .title(context.getString(titleRes).trim())
            .teaserText(teaser)
            .data(
                CrossingSnippetData
                    .builder()
                    .crossing(crossing)
                    .build()
            )
            .meta(Meta.builder().timestamp(Timestamp.builder().lastModifiedAt(TimestampUtils.iso8601Timestamp(true)).build()).build())
            // Default to generic category for locations
            .category(Category.builder().id(id).ooiType(OoiType.OTHER).build())
            .build()
    }

    /**
     * Returns null when no bounding box can be built; in that case no snippet is made for the
     * offline map.
     */
    @JvmStatic
    fun fromOfflineMap(
        context: Context,
        offlineMap: OfflineMap,
        localDownloadRegion: Pair<OfflineRegion, Set<String>>?
    ): OoiSnippet? {
        // The date formatter is created anew on each call from the context.
        val formatter = FormatterFactory.FACTORY.create(context)
            .createDateFormatter()

        // The northeast and southwest corners of every box of the map are flattened into one point
        // list, so two boxes give four points. The box that spans them supplies both the bounding
        // box and, through its center, the snippet point.
        val boundingBox = BoundingBox.builder()
            .points(offlineMap.boundingBoxes.map { listOf(it.northEast, it.southWest) }.flatten())
            .build()

        return if (boundingBox != null) {
            // The local region's numeric id is stored as a string, and it stays null when no local
            // download region was passed in.
            val local = localDownloadRegion?.first?.getID()?.toString()
            OtherSnippet.builder(OtherSnippetData.Type.OFFLINE_MAP)
                .title(offlineMap.title)
                .teaserText(
                    formatter.parseDateDefault(offlineMap.meta?.timestamp?.lastModifiedAt)
                        .formatDateTime(131093)
                )
                .id(offlineMap.id)
                .data(
                    OfflineMapSnippetData
                        .builder()
                        .offlineMap(offlineMap)
                        .localOfflineMapId(local)
                        .localOfflineMapSourcesRegularExpressions(localDownloadRegion?.second)
                        .build()
                )
                .point(boundingBox.center)
                .meta(offlineMap.meta)
                .bbox(boundingBox)
                .build()
        } else null
    }

    /**
     * No context is needed because the title, point and image all come from the beacon message; a
     * missing buddy title becomes an empty string.
     */
    @JvmStatic
    fun fromBuddyBeacon(buddyBeacon: BuddyBeacon): OoiSnippet {
        // A message without a date falls back to the current time.
        val messageDateTime = buddyBeacon.message.messageDateTime ?: TimestampUtils.iso8601Timestamp()

        // The same instant is used as the created, changed-by-client and last-modified time, so
        // all three always agree.
        return OtherSnippet.builder(OtherSnippetData.Type.BUDDY_BEACON)
            .title(buddyBeacon.message.buddy?.title ?: "")
            .id(buddyBeacon.id)
            .data(
                BuddyBeaconSnippetData
                    .builder()
                    .buddyBeacon(buddyBeacon)
                    .build()
            )
            .point(buddyBeacon.message.point)
            .primaryImage(buddyBeacon.message.buddy?.primaryImage)
            .meta(
                Meta.builder()
                    .timestamp(
                        Timestamp.builder()
                            .createdAt(messageDateTime)
                            .changedByClientAt(messageDateTime)
                            .lastModifiedAt(messageDateTime)
                            .build()
                    )
                    .build()
            )
            .build()
    }


    // The names the map, planner and recorder screens call these under

    @JvmStatic
    @JvmOverloads
    fun toSnippet(
        context: Context,
        point: ApiLocation,
        address: GeocodedAddress? = null,
        onMap: Boolean = false,
        points: List<CoordinatesItem>? = null,
        withElevation: Boolean = false
    ): OoiSnippet = createLocationSnippet(context, point, address, onMap, points, withElevation)

    /**
     * Same as the location builder but with every argument required, since this function has no
     * Java overloads for defaults.
     */
    @JvmStatic
    fun map(
        context: Context,
        location: ApiLocation,
        geocodedAddress: GeocodedAddress?,
        isOwnPosition: Boolean,
        coordinateItems: List<CoordinatesItem>?,
        withPointItems: Boolean
    ): OoiSnippet = createLocationSnippet(context, location, geocodedAddress, isOwnPosition, coordinateItems, withPointItems)

    /**
     * Keeps the suggestion's own id, unlike the location and coordinate suggestion aliases, which
     * generate random ids.
     */
    @JvmStatic
    fun toSnippet(ooiSuggestion: OoiSuggestion): OoiSnippet = fromOoiSuggestion(ooiSuggestion)

    @JvmStatic
    fun toSnippet(locationSuggestion: LocationSuggestion): OoiSnippet = fromLocationSuggestion(locationSuggestion)

    @JvmStatic
    fun toSnippet(coordinateSuggestion: CoordinateSuggestion): OoiSnippet = fromCoordinateSuggestion(coordinateSuggestion)

    @JvmStatic
    fun toSnippet(buddyBeacon: BuddyBeacon): OoiSnippet = fromBuddyBeacon(buddyBeacon)

    /**
     * Returns null for segments without a point, just as the builder it forwards to.
     */
    @JvmStatic
    fun toSnippet(context: Context, index: Int, segment: Segment): OoiSnippet? = fromSegment(context, index, segment)

    /**
     * Treats every feature in the list as a crossing.
     */
    @JvmStatic
    fun fromFeatures(context: Context, features: List<GeoJsonFeature>): List<OoiSnippet> = fromCrossingFeatures(context, features)

    /**
     * Returns null in the same case as fromOfflineMap, when no bounding box can be built.
     */
    @JvmStatic
    fun createOfflineMapSnippet(
        context: Context,
        offlineMap: OfflineMap,
        localDownloadRegion: Pair<OfflineRegion, Set<String>>?
    ): OoiSnippet? = fromOfflineMap(context, offlineMap, localDownloadRegion)

    /**
     * Visible only within the module, like the segment point builder it forwards to.
     */
    @JvmStatic
    internal fun createSegmentPointSnippet(context: Context, segmentPointMapping: SegmentSplitter): OoiSnippet =
        fromSegmentPoint(context, segmentPointMapping)
}
