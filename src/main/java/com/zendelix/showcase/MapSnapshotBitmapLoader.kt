/*
 * Renders map snapshots as bitmaps for PluggableBitmapCreatorFactory. The buildUri overloads
 * encode a map selection and an extent into a URI: they take the map's local URL, set its scheme
 * to mapSnapshot and add a bounds query. load reverses this. It swaps the scheme to https,
 * resolves the map through UserMapsLiveData, parses the bounds and hands both to
 * MapSnapshotRenderer. Whether rendering succeeds or fails, the listener gets a bitmap or null.
 */
package com.zendelix.showcase

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.snapshotter.MapSnapshot
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import com.zendelix.showcase.framework.extensions.toLatLngBounds
import com.zendelix.showcase.livedata.UserMapsLiveData
import com.zendelix.showcase.map.offline.BaseMapSelection
import com.zendelix.showcase.wear.MapSnapshotRenderer
import kotlin.jvm.JvmStatic

class MapSnapshotBitmapLoader(private val application: Application) :
    PluggableBitmapCreatorFactory.PluggableBitmapLoader {

    companion object Factory {
        /**
         * Returns the companion itself, so FACTORY and Factory are the same instance.
         */
        val FACTORY: Factory
            get() = this

        /**
         * Use [buildUri] to create the Uri for the [MapSnapshotBitmapLoader]. Requires a [LatLngBounds] to define the
         * extent of the snapshot of a [BaseMapSelection].
         */
        @JvmStatic
        fun buildUri(context: Context, selectedMap: BaseMapSelection, bounds: LatLngBounds): Uri {
            // This keeps the local URL's host, path and query but replaces its scheme with
            // mapSnapshot, which canLoad and load key on. Longitude comes first: a south-west of
            // lat 50.1, lon 12.5 and a north-east of lat 50.6, lon 13.2 give
            // bounds=12.5,50.1,13.2,50.6.
            return Uri.parse(selectedMap.getLocalUrl(context))
                .buildUpon()
                .scheme("mapSnapshot")
                .appendQueryParameter("bounds", listOf(bounds.southWest.longitude, bounds.southWest.latitude, bounds.northEast.longitude, bounds.northEast.latitude).joinToString(","))
                .build()
        }

        /**
         * Use [buildUri] to create the Uri for the [MapSnapshotBitmapLoader]. Requires a [LatLngBounds] to define the
         * extent of the snapshot of a [BaseMapSelection].
         */
        @JvmStatic
        fun buildUri(context: Context, baseMapName: String, name: BaseMapStyle.Name?, bounds: LatLngBounds): Uri? {
            // The LiveData value is read once, not awaited, so configs that are not loaded yet
            // give null.
            val application = context.applicationContext as? Application ?: return null
            val userMapConfigs = UserMapsLiveData.getInstance(application).value ?: return null

            // A null from createOfflineMapByName ends the call with null.
            val baseMapSelection = userMapConfigs.createOfflineMapByName(context, baseMapName, name)
                ?: return null

            return buildUri(context, baseMapSelection, bounds)
        }

        /**
         * Use [buildUri] to create the Uri for the [MapSnapshotBitmapLoader]. Requires a [OfflineMap] to define the
         * [BaseMapSelection] and extent of the snapshot.
         */
        @JvmStatic
        fun buildUri(context: Context, offlineMap: OfflineMap): Uri? {
            val mapConfig = offlineMap.mapConfig ?: return null

            // This flattens the corners of every box into one point list, so the result spans all
            // boxes; a null from build() returns null.
            val bounds = BoundingBox.builder()
                .points(offlineMap.boundingBoxes.map { listOf(it.northEast, it.southWest) }.flatten())
                .build()
                ?: return null

            // Delegates to the name-based overload, which does the UserMapsLiveData lookup.
            return buildUri(context, mapConfig.name, mapConfig.style, bounds.toLatLngBounds())
        }

        private fun onSnapshotReady(resultListener: ResultListener<Bitmap>, mapSnapshot: MapSnapshot) {
            resultListener.onResult(mapSnapshot.bitmap)
        }

        /**
         * The error text is dropped; failure reaches the listener as null, the same as load's
         * early returns.
         */
        private fun onSnapshotFailed(resultListener: ResultListener<Bitmap>, s: String?) {
            resultListener.onResult(null)
        }
    }

    /**
     * Only the scheme is checked; a null URI or any other scheme is refused.
     */
    override fun canLoad(pluggableBitmapData: PluggableBitmapData): Boolean {
        return when (pluggableBitmapData.uri?.let { Uri.parse(it) }?.scheme) {
            "mapSnapshot" -> true
            else -> false
        }
    }

    override fun load(pluggableBitmapData: PluggableBitmapData, width: Int, height: Int, resultListener: ResultListener<Bitmap>) {
        val uri = pluggableBitmapData.uri?.let { Uri.parse(it) }

        when (uri?.scheme) {
            "mapSnapshot" -> {

                // Configs that are not loaded yet fail this request with null; there is no retry.
                val userMapConfigs = UserMapsLiveData.getInstance(application).value ?: run {
                    resultListener.onResult(null)
                    return
                }

                // The https URL, bounds query included, is what both BaseMapSelection.fromUrl and
                // the renderer receive.
                val template = uri.buildUpon().scheme("https").build()
                val baseMapSelection = BaseMapSelection.fromUrl(application, userMapConfigs, template.toString())
                    ?: run {
                        resultListener.onResult(null)
                        return
                    }

                // Bounds are stored as "west,south,east,north"
                val bounds = uri.getQueryParameter("bounds")
                    ?.split(",")?.mapNotNull { it.toDoubleOrNull() }

                // This also rejects a missing parameter (null is not 4) and non-numeric parts,
                // since mapNotNull drops them: "12.5,x,13.2,50.6" leaves three values.
                if (bounds?.size != 4) {
                    resultListener.onResult(null)
                    return
                }

                // LatLngBounds.from takes north, east, south, west, so 12.5,50.1,13.2,50.6 becomes
                // north 50.6, east 13.2, south 50.1, west 12.5.
                val latLngBounds = LatLngBounds.from(bounds[3], bounds[2], bounds[1], bounds[0])

                val urlString = template.toString()
                // The listener is answered later from one of these two callbacks; the caller's
                // width and height are passed through.
                MapSnapshotRenderer.render(urlString, latLngBounds, width, height, application, {
                    onSnapshotReady(resultListener, it)
                }, {
                    onSnapshotFailed(resultListener, it)
                })
            }
            else -> {
                // A missing or unknown scheme still answers the listener once, with null.
                resultListener.onResult(null)
                return
            }
        }
    }

    /**
     * load keeps no handle to the render it starts, so there is nothing here to stop.
     */
    override fun cancel() {
        // nothing to do.
    }

}
