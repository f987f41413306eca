/*
 * Keeps tile lists by name and answers whether a map tile is covered by one. register stores a
 * TileList under a name, replacing any earlier list and its loaded data. availabilityFor delegates
 * to that list, and a name that was never registered gives YES. Each TileList fetches its index on
 * the first query and answers YES until the data arrives. A loading flag, cleared two seconds
 * after each load finishes, stops repeated queries from starting parallel fetches.
 */
package com.zendelix.showcase.map.offline

import android.os.Handler
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.map.MapTile
import com.zendelix.showcase.framework.DebugLog
import okhttp3.HttpUrl
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

object TileListRegistry {

    private val tileLists: MutableMap<String, TileList> = mutableMapOf()

    init {
        DebugLog.logDebug(TileListRegistry::class.java.name, "TileList initialized")
    }

    @JvmStatic
    fun availabilityFor(oa: OAX, maptile: MapTile, tileListName: String): TileAvailability {
        return tileLists[tileListName]?.availabilityFor(oa, maptile) ?: TileAvailability.YES
    }

    /**
     * tileIndex maps a zoom key to a y key to x ranges, each expected as an inclusive [firstX,
     * lastX].
     */
    class TileListData(
            val tileIndex: Map<String, Map<String, Array<Array<Int>>>>,
            val minZoom: Int,
            val maxZoom: Int
    )

    @JvmStatic
    fun register(url: HttpUrl, name: String, region: BoundingBox?) {
        DebugLog.logDebug(TileListRegistry::class.java.name, "Added tileList for $name: ${url.host}")
        tileLists[name] = TileList(url, name, region)
    }

    enum class TileAvailability {
        YES,
        NO,
        EMPTY
    }

    class TileList(private val url: HttpUrl, private val name: String, private val region: BoundingBox?) {
        private var loading = false
        /**
         * This stays null until a load returns data, and a later null result keeps the previous
         * value.
         */
        private var data: TileListData? = null

        fun availabilityFor(oax: OAX, desiredTile: MapTile): TileAvailability {
            return data?.let { data ->
                return if (data.tileIndex.isEmpty() || desiredTile.zoom < data.minZoom) {
                    TileAvailability.NO
                } else {
                    // If the desired tile's zoom level is too deep, use the parent(s) instead
                    var tile = desiredTile
                    // Tiles deeper than maxZoom are replaced by their parent until the zoom is at
                    // most maxZoom.
                    while (tile.zoom > data.maxZoom) {
                        tile = tile.parent
                    }
                    val xTiles = data.tileIndex[tile.zoom.toString()]
                    return xTiles?.get(tile.y.toString())
                            ?.find {
                                // Ranges without exactly two numbers are skipped. For example,
                                // [[2100, 2110]] under zoom "12" and y "1400" makes x 2105 YES,
                                // while x 2111 falls through to checkBounds.
                                it.size == 2 && tile.x >= it.first() && tile.x <= it.last()
                            }
                            ?.let {
                                TileAvailability.YES
                            } ?: checkBounds(desiredTile, region)
                }
            } ?: run {
                // Only a query that finds no data while no load is pending starts a fetch. After
                // the reset, a query that still finds no data retries.
                if (!loading) {
                    loading = true
                    fetchTileList(oax, url, name)
                }
                return TileAvailability.YES
            }
        }

        /**
         * This receives the requested tile, not the parent used for lookup. It gives EMPTY when
         * there is no region or the region holds either the tile's south-west or north-east
         * corner, and NO otherwise.
         */
        private fun checkBounds(tile: MapTile, region: BoundingBox?): TileAvailability {
            return if (region == null) {
                TileAvailability.EMPTY
            } else {
                val tileBounds = tile.boundingBox
                if (region.contains(tileBounds.southWest) || region.contains(tileBounds.northEast)) {
                    TileAvailability.EMPTY
                } else {
                    TileAvailability.NO
                }
            }
        }

        private fun fetchTileList(oax: OAX, url: HttpUrl, name: String) {
            val options = CachingOptions.builder()
                    .maxStale(TimeUnit.DAYS.toSeconds(14).toInt())
                    .allowStaleDataBeforeFailing(true)
                    .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                    .tag("TileList:$name")
                    .build()

            // parseNodeOrNull turns the fetched node into TileListData inside a blocking step, and
            // the result, which may be null, is passed to onTileListLoaded.
            oax.util().tileList(url, options)
                    .chainOptional { node -> oax.util().block<TileListData?> { parseNodeOrNull(node, this) } }
                    .async { tileList ->
                        onTileListLoaded(this, tileList)
                    }
        }

        private fun parseTileList(node: ObjectNode): TileListData {

            // The bounds start inverted so the first numeric zoom key sets both of them. A key
            // that is not an integer falls back to the current bound and leaves the range
            // unchanged, but it is still stored in tileIndex under its text.
            var minZoom = 20
            var maxZoom = 0
            val tileIndex: MutableMap<String, Map<String, Array<Array<Int>>>> = mutableMapOf()
            val allNode = node.path("all")

            if (!allNode.isMissingNode) {
                val it = allNode.fields()

                while (it.hasNext()) {

                    val (zoomString, value) = it.next()

                    val zoom = zoomString.toIntOrNull() ?: minZoom
                    val fieldZoom = zoomString.toIntOrNull() ?: maxZoom
                    minZoom = min(minZoom, zoom)
                    maxZoom = max(maxZoom, fieldZoom)

                    val map: MutableMap<String, Array<Array<Int>>> = mutableMapOf()
                    if (value.isObject) {
                        val iter = value.fields()
                        while (iter.hasNext()) {
                            val (yString, y) = iter.next()
                            val pairList: MutableList<Array<Int>> = mutableListOf()
                            if (y.isArray) {
                                for (rangeNode in y) {
                                    val xRange: MutableList<Int> = mutableListOf()
                                    if (rangeNode.isArray) {
                                        for (boundNode in rangeNode) {
                                            xRange.add(boundNode.asInt())
                                        }
                                    }
                                    // A range entry that is not an array still adds an empty
                                    // array, which availabilityFor skips.
                                    pairList.add(xRange.toTypedArray())
                                }
                            }
                            map[yString] = pairList.toTypedArray()
                        }
                    }
                    tileIndex[zoomString] = map
                }
            }
            return TileListData(tileIndex, minZoom, maxZoom)
        }

        private fun parseNodeOrNull(node: ObjectNode?, tileList: TileList): TileListData? {
            return if (node == null) {
                null
            } else {
                tileList.parseTileList(node)
            }
        }

        companion object {

            private fun onTileListLoaded(tileList: TileList, data: TileListData?) {
                tileList.data = data ?: tileList.data
                // The no-argument Handler uses the current thread's Looper to run the reset after
                // 2000 ms.
                Handler().postDelayed({ resetLoadingFlag(tileList) }, 2000)
            }

            private fun resetLoadingFlag(tileList: TileList) {
                tileList.loading = false
            }
        }
    }

}
