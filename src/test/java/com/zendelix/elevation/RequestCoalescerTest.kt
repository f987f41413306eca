/*
 * Tests RequestCoalescer.request with fake tile sources and an in-memory store. Sources are tried
 * in list order, and the first one that emits a tile ends the search, with the tile stored under
 * its name. A source that emits nothing, or fails, passes the request on to the next. Each test
 * blocks on the returned Observable and reads its single value.
 */
package com.zendelix.elevation

import com.zendelix.util.Cancellable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import rx.Observable

class RequestCoalescerTest {

    private class NamedTile(val name: String) : Tile

    /**
     * Counts fetch calls and emits its answer once, or completes empty when the answer is null.
     */
    private class CountingSource(private val answer: NamedTile?) : TileSource<NamedTile> {
        var fetches = 0
        override fun fetch(tileName: String, lat: Double, lon: Double, cancellable: Cancellable?): Observable<NamedTile> {
            fetches++
            return if (answer == null) Observable.empty() else Observable.just(answer)
        }

        override fun reset() {}
    }

    private class MapStore : TileStore<NamedTile> {
        val stored = mutableMapOf<String, NamedTile>()
        override fun store(name: String, tile: NamedTile) {
            stored[name] = tile
        }
    }

    @Test
    fun sourcesAreAskedInOrderUntilOneAnswersAndTheTileIsStored() {
        val tile = NamedTile("N47E012")
        val empty = CountingSource(null)
        val full = CountingSource(tile)
        val later = CountingSource(NamedTile("other"))
        val store = MapStore()

        val result = RequestCoalescer<NamedTile>()
            .request("N47E012", 47.0, 12.0, listOf(empty, full, later), store, null)
            .toBlocking().single()

        assertSame(tile, result)
        // The third source is never fetched, which shows the search stops at the first answer.
        assertEquals(listOf(1, 1, 0), listOf(empty.fetches, full.fetches, later.fetches))
        assertSame(tile, store.stored["N47E012"])
    }

    @Test
    fun noSourceAnswersGivesNullAndStoresNothing() {
        val store = MapStore()
        // Even when no source answers, the Observable emits one value, null, so single() succeeds
        // instead of failing on an empty stream.
        val result = RequestCoalescer<NamedTile>()
            .request("N00E000", 0.0, 0.0, listOf(CountingSource(null)), store, Cancellable())
            .toBlocking().single()

        assertNull(result)
        assertEquals(0, store.stored.size)
    }

    @Test
    fun aFailingSourceIsSkippedForTheNextOne() {
        val tile = NamedTile("N50E013")
        // Emits an IOException instead of a tile. The coalescer has to move on to the next source
        // rather than end with the error.
        val failing = object : TileSource<NamedTile> {
            override fun fetch(tileName: String, lat: Double, lon: Double, cancellable: Cancellable?): Observable<NamedTile> =
                Observable.error(java.io.IOException("offline"))

            override fun reset() {}
        }

        val result = RequestCoalescer<NamedTile>()
            .request("N50E013", 50.0, 13.0, listOf(failing, CountingSource(tile)), MapStore(), null)
            .toBlocking().single()

        assertSame(tile, result)
    }
}
