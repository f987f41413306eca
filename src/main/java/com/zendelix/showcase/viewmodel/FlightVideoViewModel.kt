package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.MediaValue
import com.zendelix.sdk.objects.project.FlightVideoCreationResponse
import com.zendelix.showcase.livedata.BroadcastLiveData

/**
 * A view model for flight video creation.
 */
internal class FlightVideoViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val oax = OAX(application)

    private var audioLoader: AudioLoader? = null

    /**
     * "None" with a null id is the default of no music selected.
     */
    private val musicSelection = MutableLiveData<Pair<String, String?>>("None" to null)
    private val videoCreations = MutableLiveData<List<FlightVideoCreationResponse>?>(null)

    fun getMusicSelection(): LiveData<Pair<String, String?>> = musicSelection
    fun getVideoCreations(): LiveData<List<FlightVideoCreationResponse>?> = videoCreations

    fun setMusic(musicDisplayName: String, id: String?) {
        musicSelection.value = musicDisplayName to id
    }

    fun getAudios(): LiveData<List<MediaValue>> {
        // The audio loader is created and registered lazily, once per view model.
        var loader = audioLoader
        if (loader == null) {
            loader = AudioLoader(getApplication())
            audioLoader = loader
            loader.register()
        }
        return loader
    }

    fun clearVideoCreations() {
        videoCreations.value = null
    }

    @Suppress("LongParameterList")
    fun requestVideoCreation(
        ooiId: String,
        ooiType: String,
        title: String,
        selectedMusicId: String?,
        includePublicPOIs: Boolean,
        includeMywayzTour: Boolean
    ) {
        oax.projectX()
            .requestFlightVideoCreation(
                ooiId,
                ooiType,
                title,
                selectedMusicId,
                includePublicPOIs,
                includeMywayzTour,
                if (!includeMywayzTour) 1 else 0
            )
            .async {
                // A null response clears the list, the same as clearVideoCreations.
                videoCreations.value = it
            }
    }

    override fun onCleared() {
        super.onCleared()
        audioLoader?.unregister()
        oax.cancel()
    }

    fun refreshAudios() {
        // Does nothing before getAudios has created the loader.
        audioLoader?.update()
    }

    private class AudioLoader(application: Application) : BroadcastLiveData<List<MediaValue>>(application, null) {

        override fun update() {
            client.platformData()
                .loadFlightVideoAudios(
                    CachingOptions.builder().maxStale(86400).build()
                )
                .async {
                    setValue(it)
                }
        }
    }
}
