/*
 * Keeps an R-tree of POI ids, each stored under a longitude/latitude rectangle, and answers point
 * queries against it. The tree is immutable, so every add replaces the field with the tree it
 * returns. Creating the tree calls the listener's onStart and clearing it calls onStop, which ties
 * the client's lifetime to the index.
 */
package com.zendelix.showcase.content.challenges

import android.content.Context
import com.github.davidmoten.rtree2.geometry.Geometries
import com.github.davidmoten.rtree2.geometry.Geometry
import com.github.davidmoten.rtree2.RTree
import com.zendelix.framework.display.SingletonHolder
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.extensions.notificationDistance

/**
 * Spatial index for the challenges' collecting POIs.
 *
 * Each POI is stored with a bounding box padded by its notification distance, so a lookup
 * by location returns the ids of the POIs that are in range.
 */
class PoiIndex private constructor(private val context: Context) {

	private var index: RTree<String, Geometry>? = null
	private var listener: Listener? = null

	companion object : SingletonHolder<PoiIndex, Context>(::PoiIndex)

	init {
		ensureIndex()
	}

	private fun ensureIndex() {
		if (index == null) {
			index = RTree.create()
			listener?.onStart()
		}
	}

	/**
	 * If a tree already exists, the new listener is started at once, because the creation event
	 * has already passed.
	 */
	fun setListener(listener: Listener) {
		this.listener = listener
		if (index != null) {
			listener.onStart()
		}
	}

	fun addSnippets(snippetList: List<OoiSnippet>) {
		if (index == null) {
			ensureIndex()
		}

		snippetList
			.forEach { snippet ->
				val bounds = BoundingBox.builder()
					.points(listOf(snippet.getPoint()))
					.padding(snippet.notificationDistance)
					.build()
				val southwest = bounds.southWest
				val northeast = bounds.northEast
				// The rectangle takes x (longitude) before y (latitude), matching the point built
				// in findPoiIds.
				index = index?.add(snippet.id, Geometries.rectangle(
					southwest.longitude,
					southwest.latitude,
					northeast.longitude,
					northeast.latitude
				))
			}
	}

	/**
	 * Returns the id of every rectangle that contains the point, or an empty list when there is no
	 * tree.
	 */
	fun findPoiIds(apiLocation: ApiLocation): List<String> {
		return index?.search(Geometries.point(
			apiLocation.longitude,
			apiLocation.latitude
		))?.mapNotNull { it.value() } ?: emptyList()
	}

	fun clear() {
		index = null
		listener?.onStop()
	}

	interface Listener {

		fun onStart()

		fun onStop()
	}
}
