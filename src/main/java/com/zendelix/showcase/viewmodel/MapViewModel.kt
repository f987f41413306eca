/*
 * Lazily obtains the shared map content, user map area and position live data, and caches each on
 * first access so later reads return the same instance. Map content and area are registered when
 * first fetched and unregistered in onCleared. routes, refreshMap, refreshArea and updateZoom do
 * nothing until the matching property has been read.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.showcase.livedata.MapContentLiveData
import com.zendelix.showcase.livedata.PositionLiveData
import com.zendelix.showcase.livedata.UserMapsLiveData
import com.zendelix.showcase.map.overlay.OfflineMapOverlay
import com.zendelix.showcase.map.overlay.OrientationReading
import com.zendelix.showcase.framework.extensions.toBoundingBox
import com.zendelix.showcase.map.icon.OverlayCache
import com.zendelix.showcase.map.offline.OfflineMapSelector

class MapViewModel(application: Application) :
    AndroidViewModel(application) {
    private var mapLoader: MapContentLiveData? = null
    private var areaLoader: UserMapsLiveData? = null
    private var collectionLoader: PositionLiveData? = null

    val mapData: LiveData<OverlayCache?>
        get() {
            mapLoader?.let {
                return it
            }
            // The first read of mapData registers the shared instance, and onCleared balances that
            // registration.
            val loadedMap = MapContentLiveData.FACTORY.getInstance(getApplication())
            loadedMap.register()
            mapLoader = loadedMap
            return loadedMap
        }

    val mapArea: LiveData<OfflineMapSelector?>
        get() {
            areaLoader?.let {
                return it
            }
            val loadedArea = UserMapsLiveData.getInstance(getApplication())
            loadedArea.register()
            areaLoader = loadedArea
            return loadedArea
        }

    @JvmName("getCollection")
    internal fun getCollection(): LiveData<OrientationReading> {
        collectionLoader?.let {
            return it
        }
        val loadedCollection: PositionLiveData =
            PositionLiveData.FACTORY.getInstance(getApplication())
        collectionLoader = loadedCollection
        return loadedCollection
    }

    val routes: List<OfflineMapOverlay.BaseMapDescriptor>
        get() = mapLoader?.getOfflineMaps() ?: emptyList()

    fun refreshMap() {
        mapLoader?.reload()
    }

    fun refreshArea() {
        areaLoader?.reload()
    }

    fun updateZoom(zoom: Double, bounds: LatLngBounds) {
        // The Mapbox bounds are converted to a bounding box before being passed on. This has no
        // effect before mapData has been accessed.
        mapLoader?.refreshVisibleLayers(zoom, bounds.toBoundingBox())
    }

    override fun onCleared() {
        super.onCleared()
        mapLoader?.unregister()
        areaLoader?.unregister()
    }
}
