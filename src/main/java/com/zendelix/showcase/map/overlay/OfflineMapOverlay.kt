/*
 * Turns a list of snippets into styled map features and lookups for offline maps, each keyed on
 * whether a snippet carries a local offline map id. getMapFeatures builds its result once and
 * caches it, styling each snippet by the base map selection passed in. The other lookups read the
 * snippet list again on each call. The id collection links an ooi id to a snippet id, which
 * isOoiInOfflineMap and getLocalOfflineMapId then resolve against the list.
 */
package com.zendelix.showcase.map.overlay

import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.objects.project.map.MapRoyalty
import com.zendelix.showcase.map.icon.MapFeature
import com.zendelix.showcase.map.icon.MapOverlayFactory
import com.zendelix.showcase.map.offline.BaseMapSelection

import java.util.Objects

class OfflineMapOverlay(
    private val selectedMap: BaseMapSelection,
    val offlineMapSnippets: List<OoiSnippet>,
    private val offlineIdCollection: OfflineMapsRepository.OfflineIdCollection,
) {

    /**
     * Filled on the first getMapFeatures call and never reset, so the result from that call stays
     * for the life of this object.
     */
    private var featuresCache: Map<OoiSnippet, List<MapFeature>>? = null

    // just local offline maps
    private fun filterOfflineMaps() = offlineMapSnippets.filter { hasLocalOfflineMap(it) }

    /**
     * Returns a map of [OoiSnippet] with a list of [MapFeature]s representing the offline maps to be
     * rendered on the map screen.
     */
    fun getMapFeatures(): Map<OoiSnippet, List<MapFeature>> {
        if (featuresCache == null) {
            val selectedMapName = selectedMap.baseMap?.name
            featuresCache = offlineMapSnippets.filter {
                hasLocalOfflineMap(it)
            }.mapNotNull { snippet ->
                val name = ((snippet as? OtherSnippet)?.data as? OfflineMapSnippetData)?.offlineMap?.mapConfig?.name

                // A snippet whose map name equals the selected base map name gets the highlight
                // color at opacity 0.6, and any other snippet gets the muted color at 0.25. A null
                // name on both sides also counts as equal. Snippets for which the factory returns
                // null are dropped.
                val overlays = MapOverlayFactory.createOfflineMapOverlays(
                    snippet,
                    if (name != selectedMapName) "#707070" else "#DC2017",
                    if (name != selectedMapName) 0.25f else 0.6f
                ) ?: return@mapNotNull null

                // Ids join the snippet id, the selected map name and the position. For example,
                // snippet "a1" with selection "Winter" and two overlays gives "a1_Winter_0" and
                // "a1_Winter_1", and with no base map selected the name part reads "null".
                return@mapNotNull snippet to overlays.mapIndexed { index, it ->
                    it.newBuilder()
                        .setId("${snippet.id}_${selectedMapName}_$index")
                        .build()
                }
            }.toMap(HashMap())
        }

        return featuresCache ?: HashMap()
    }

    /**
     * Returns a list of [OoiSnippet] containing all the offline maps available in a given area.
     */
    fun findOfflineSnippets(templateUrl: String, boundingBox: BoundingBox): List<OoiSnippet> {
        // Needs no local map id. A snippet qualifies when its type is OFFLINE_MAP, one of its
        // bounding boxes intersects the given box, and one of its source patterns matches the url
        // case-insensitively. A null box list or pattern list excludes it.
        return offlineMapSnippets.filter {
            ((it as? OtherSnippet)?.data?.type == OtherSnippetData.Type.OFFLINE_MAP) &&
                    ((it as? OtherSnippet)?.data as? OfflineMapSnippetData)?.let { offlineMapSnippetData ->
                offlineMapSnippetData.offlineMap?.boundingBoxes?.firstOrNull {
                    it.intersects(boundingBox)
                } != null &&
                        offlineMapSnippetData.localOfflineMapSourcesRegularExpressions?.run {
                            any { Regex(it, RegexOption.IGNORE_CASE).containsMatchIn(templateUrl) }
                        } == true
            } == true
        }
    }

    /**
     * Returns the map royalties list for a used url.
     */
    fun getRoyaltiesForUrl(templateUrl: String): List<MapRoyalty> {
        // Keys are regular expressions matched case-insensitively anywhere in the url. The first
        // match in the map's iteration order wins, and no match yields an empty list.
        for ((key, value) in selectedMap.royaltiesByUrl)
            if (Regex(key, RegexOption.IGNORE_CASE).containsMatchIn(templateUrl))
                return value

        return emptyList()
    }

    fun isOoiInOfflineMap(ooiId: String): Boolean {
        val offlineMapId = offlineIdCollection.getMapId(ooiId) ?: return false
        return isOfflineSnippetId(offlineMapId)
    }

    fun isOfflineSnippetId(id: String): Boolean {
        // Unknown ids and snippets without a local map id both give false.
        return offlineMapSnippets.firstOrNull { it.id == id }?.let { hasLocalOfflineMap(it) } ?: false
    }

    private fun hasLocalOfflineMap(snippet: OoiSnippet): Boolean {
        return (((snippet as? OtherSnippet)?.data as? OfflineMapSnippetData) ?: return false).localOfflineMapId != null
    }

    fun countSnippets(offlineOnly: Boolean = true): Int =
        if (offlineOnly) filterOfflineMaps().size else offlineMapSnippets.size

    fun getBaseMapDescriptors(offlineOnly: Boolean = true): List<BaseMapDescriptor> {
        // A snippet is dropped when its map name, bbox or style is missing.
        return (if (offlineOnly) filterOfflineMaps() else offlineMapSnippets).mapNotNull {
            if (offlineOnly && !hasLocalOfflineMap(it)) {
                null
            } else {
                BaseMapDescriptor(
                    baseMapName = ((it as? OtherSnippet)?.data as? OfflineMapSnippetData)?.offlineMap?.mapConfig?.name ?: return@mapNotNull null,
                    bbox = (it as? OtherSnippet)?.bbox ?: return@mapNotNull null,
                    baseMapStyleName = ((it as? OtherSnippet)?.data as? OfflineMapSnippetData)?.offlineMap?.mapConfig?.style ?: return@mapNotNull null
                )
            }
        }
    }

    fun getLocalOfflineMapId(ooiId: String): String? {
        val snippetId = offlineIdCollection.getMapId(ooiId) ?: return null
        val snippet = offlineMapSnippets.firstOrNull { it.id == snippetId } ?: return null
        return (((snippet as? OtherSnippet)?.data as? OfflineMapSnippetData) ?: return null).localOfflineMapId
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as OfflineMapOverlay
        // Only the snippet list counts, so overlays with different selections or id collections
        // compare equal.
        return offlineMapSnippets == other.offlineMapSnippets
    }

    override fun hashCode(): Int = Objects.hash(offlineMapSnippets)

    class BaseMapDescriptor(
        val baseMapName: String,
        val baseMapStyleName: BaseMapStyle.Name,
        val bbox: BoundingBox,
    )

    companion object
}
