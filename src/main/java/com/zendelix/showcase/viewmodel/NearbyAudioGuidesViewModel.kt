/*
 * Turns low-power location updates into a list of audio guide ids near the device, built once per
 * view model and then cached. A null location sets null and a location outside the region sets an
 * empty list. Any other location starts an asynchronous query whose ids become the next value.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.location.LowPowerLocationLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.showcase.framework.extensions.toApiLocation
import com.zendelix.showcase.geo.GeoUtils
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.CompositeLiveData

class NearbyAudioGuidesViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private var cachedResult: BroadcastLiveData<List<String>>? = null

    fun getAudioGuideIds(): LiveData<List<String>> {
        cachedResult?.let {
            return it
        }

        val application = getApplication<Application>()
        val compositeLiveData: CompositeLiveData<List<String>> = CompositeLiveData(application)

        compositeLiveData.addSource(LowPowerLocationLiveData.getOrCreate(application)) {
            if (it == null) {
                compositeLiveData.setValue(null)
                return@addSource
            }

            if (GeoUtils.isOutsideRegion(getApplication(), it.toApiLocation())) {
                compositeLiveData.setValue(emptyList())
                return@addSource
            }

            // The bounding box is built around the single current point with padding 5000. A null
            // response sets null rather than an empty list.
            compositeLiveData.client.map().loadAudioGuideIds(
                MapQuery.builder()
                    .boundingBox(BoundingBox.builder()
                        .points(listOf(it.toApiLocation()))
                        .padding(5000)
                        .build())
                    .build()
            ).async {
                compositeLiveData.setValue(it?.ids)
            }
        }

        // The result is cached before register, so later calls return the same registered
        // instance, which onCleared unregisters.
        cachedResult = compositeLiveData
        compositeLiveData.register()

        return compositeLiveData
    }

    override fun onCleared() {
        super.onCleared()
        oax.cancel()
        cachedResult?.unregister()
    }
}
