/*
 * Holds the private zone being created or edited and writes zones into the user's account settings
 * through a UserProfileLiveData. getUser must run before updateUser, saveZone or removeZone can
 * have any effect, since it creates and registers the repository they use. A new zone gets a
 * coordinate title at once, which becomes the address if the zone is still current when a reverse
 * geocode returns. Modified user data is saved when the view model is cleared.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.erzgebirge.R
import com.zendelix.geo.GeocodedAddress
import com.zendelix.geo.Geocoder
import com.zendelix.geo.NominatimGeocoder
import com.zendelix.geo.TimeoutProvider
import com.zendelix.geo.ValidatingReverseGeocoder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.PrivateZone
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.extensions.formatAddress
import com.zendelix.showcase.framework.extensions.formatCoordinateString
import com.zendelix.showcase.framework.extensions.toLocation
import com.zendelix.showcase.livedata.UserProfileLiveData

class PrivateZoneViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)
    private val privateZoneLiveData = MutableLiveData<PrivateZone>()
    private var userRepository: UserProfileLiveData? = null

    val privateZones: LiveData<PrivateZone> get() = privateZoneLiveData

    /**
     * Both limits are 2000 milliseconds, handed to the Nominatim geocoder.
     */
    private class PrivateZoneLimits : TimeoutProvider {
        private val readTimeoutMillis = 2000
        private val connectTimeoutMillis = 2000
        override fun getConnectTimeout() = connectTimeoutMillis
        override fun getReadTimeout() = readTimeoutMillis
    }

    /**
     * Every call after the first returns the same registered repository.
     */
    fun getUser(): LiveData<User> {
        userRepository?.let {
            return it
        }
        val repository = UserProfileLiveData.getOrCreate(getApplication())
        repository.register()
        userRepository = repository
        return repository
    }

    fun updateUser(updatedData: User) {
        userRepository?.applyUser(updatedData)
    }

    /**
     * Appends the current zone, if any, to the user's zone list, creating the list when absent.
     * With no current zone the user is still reapplied with unchanged settings. Nothing happens
     * while the user or its account settings are not loaded.
     */
    fun saveZone() {
        val user = getUser().value ?: return
        var accountSettings = user.accountSettings ?: return
        val privateZone = privateZones.value

        if (privateZone != null) {
            val privateZonesList = accountSettings.privateZones?.toMutableList() ?: mutableListOf()
            privateZonesList.add(privateZone)
            accountSettings = accountSettings.newBuilder().privateZones(privateZonesList).build()
        }
        val updatedUser = user.newBuilder().accountSettings(accountSettings).build()
        updateUser(updatedUser)
    }

    fun setCurrentZone(privateZone: PrivateZone) {
        privateZoneLiveData.value = privateZone
    }

    fun hasCurrentZone(): Boolean {
        return privateZoneLiveData.value != null
    }

    fun setZoneTitle(title: String) {
        // Empty titles are ignored; otherwise a new zone instance replaces the old one.
        if (title.isEmpty()) return
        val privateZone = privateZones.value ?: return
        val updatedZone = privateZone.newBuilder().title(title).build()
        privateZoneLiveData.value = updatedZone
    }

    /**
     * The index must lie within the zone list, since removeAt throws otherwise. A missing list
     * leaves the user unchanged.
     */
    fun removeZone(index: Int) {
        val user = getUser().value ?: return
        val accountSettings = user.accountSettings ?: return
        val updatedPrivateZones = accountSettings.privateZones?.toMutableList() ?: return
        updatedPrivateZones.removeAt(index)
        val updatedUser = user.newBuilder().accountSettings(accountSettings.newBuilder().privateZones(updatedPrivateZones).build()).build()
        updateUser(updatedUser)
    }

    /**
     * Reverse geocoder for the coordinates of a [PrivateZone], used to retrieve its address string.
     * It uses short timeouts (see [PrivateZoneLimits]) so it doesn't block too long on spotty
     * cellular connections.
     */
    private val zoneQueryBuilder: Geocoder = Geocoder.create()
        .add(NominatimGeocoder(PrivateZoneLimits()))
        .add(ValidatingReverseGeocoder())

    fun createZoneAt(geoJson: GeoJson) {
        val point = geoJson.point
        val builder = PrivateZone.Builder()
            .point(point)
        // The radius comes from the private_zone_radius integer resource.
        val newPrivateZone = builder
            .title(point.formatCoordinateString(oax.context))
            .distance(oax.context.resources.getInteger(R.integer.private_zone_radius))
            .build()

        setCurrentZone(newPrivateZone)

        // Reverse geocode in the background and use the address as the zone's title
        oax.util().block<GeocodedAddress?> {
            zoneQueryBuilder.reverseGeocode(point.toLocation(), 400)
        }.async {
            val address = it?.formatAddress(", ", excludeCountry = false)
            // The identity check drops the address once the current zone was replaced, for example
            // by setZoneTitle or setCurrentZone, so a newer title is not overwritten.
            if (!address.isNullOrBlank() && privateZones.value === newPrivateZone) {
                setZoneTitle(address)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Unsaved user changes are saved before the repository is unregistered.
        userRepository?.also {
            if (it.isModified) {
                it.save()
            }
        }
        userRepository?.unregister()
        oax.cancel()
    }
}
