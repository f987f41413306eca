/*
 * Merges nine map layers into one shared OverlayCache that observers receive as a single value:
 * buddy beacons, my map, alerts, webcams, avalanche reports, images, offline maps, audio guides
 * and nearby results. Each layer has its own child LiveData. When that source emits, or when the
 * layer's switch flips, the matching refresh method cancels the layer's previous request, rebuilds
 * the layer's slice of the cache in a block/async request, applies it and calls prepareContent.
 * prepareContent lets only one full build run at a time, and onContentPrepared publishes the cache
 * and builds again if changes are pending. Viewport layers get their bounds from
 * refreshVisibleLayers through a debounced base class, while the buddy beacon and avalanche
 * sources reload on their own timers while observed.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.MediaItem
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.SingletonHolder
import com.zendelix.geometry.GeometryUtils
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ObjectCache
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.api.nearby.NearbyQuery
import com.zendelix.sdk.api.sync.LocalObjectCache
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.BuddyBeaconRepositoryQuery
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.MapContentOption
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.transform
import com.zendelix.sdk.transformOptional
import com.zendelix.showcase.CrashReporter
import com.zendelix.showcase.architecture.UserPermissions
import com.zendelix.showcase.map.overlay.AlertMapFeatures
import com.zendelix.showcase.map.overlay.AudioGuideMapFeatures
import com.zendelix.showcase.map.overlay.AvalancheMapFeatures
import com.zendelix.showcase.map.overlay.BuddyBeaconMapFeatures
import com.zendelix.showcase.map.overlay.ImageMapFeatures
import com.zendelix.showcase.map.overlay.NearbyMapFeatures
import com.zendelix.showcase.map.overlay.OfflineMapOverlay
import com.zendelix.showcase.map.overlay.OoiMapFeatures
import com.zendelix.showcase.map.overlay.WebcamOverlay
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences
import com.zendelix.showcase.content.audioguide.player.AudioGuideManager
import com.zendelix.showcase.geo.BoundingBoxConverter
import com.zendelix.showcase.map.icon.OverlayCache
import com.zendelix.showcase.offline.OfflineModeSettings
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlin.properties.Delegates

/**
 * Aggregates the toggleable map layers into a single map content value.
 */
class MapContentLiveData(application: Application) : CompositeLiveData<OverlayCache>(application) {
    /**
     * The companion builds instances with the primary constructor; all accessors below lead to its
     * getInstance.
     */
    companion object : SingletonHolder<MapContentLiveData, Application>(::MapContentLiveData) {
        /** The shared instance, under the names the screens reach it by. */
        val factory: Companion
            get() = this

        /**
         * Returns the same companion object as factory, under an upper-case name.
         */
        val FACTORY: Companion
            get() = this

        /**
         * create, forApplication and of all forward to getInstance with the same argument, so they
         * behave identically.
         */
        fun create(application: Application): MapContentLiveData = getInstance(application)

        fun forApplication(application: Application): MapContentLiveData = getInstance(application)

        fun of(application: Application): MapContentLiveData = getInstance(application)
    }

    /** The layer switches of the shared instance, as the map screens reach them. */
    class OverlayPreferences private constructor(private val mapContent: MapContentLiveData) {
        /**
         * Reads the persisted flag from the wrapped instance; the wrapper keeps no state of its
         * own.
         */
        fun isMyMapEnabled(): Boolean = mapContent.isMyMapEnabled

        fun isBuddyBeaconEnabled(): Boolean = mapContent.isBuddyBeaconEnabled

        /**
         * Writes through to the observable property, which rebuilds the layer only when the value
         * actually changes.
         */
        fun setAlertsEnabled(enabled: Boolean) {
            mapContent.isAlertsEnabled = enabled
        }

        fun setWebcamsEnabled(enabled: Boolean) {
            mapContent.isWebcamsEnabled = enabled
        }

        fun setAvalancheInfoEnabled(enabled: Boolean) {
            mapContent.isAvalancheReportEnabled = enabled
        }

        fun setImagesEnabled(enabled: Boolean) {
            mapContent.isImagesEnabled = enabled
        }

        companion object {
            /**
             * Each call makes a new wrapper, but every wrapper points at what
             * MapContentLiveData.getInstance returns, so a switch set through one wrapper is seen
             * through the others.
             */
            @JvmStatic
            fun getInstance(application: Application) = OverlayPreferences(MapContentLiveData.getInstance(application))
        }
    }

    /**
     * Only the buddy beacon and my-map switches are stored here and survive restarts; the other
     * layer switches are in-memory properties that start as false.
     */
    private val preferences: SharedPreferences = application.getSharedPreferences(
        "user_map_content_preferences",
        Context.MODE_PRIVATE
    )

    /**
     * Kept in a field so that onActive registers the same listener object that onInactive
     * unregisters.
     */
    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { prefs, key -> onPreferenceChanged(prefs, key) }

    /** All the available map contents */
    private val mapContent = OverlayCache()

    /**
     * One request per layer. Each refresh cancels the layer's previous request before starting a
     * new one, so the per-layer builds do not pile up.
     */
    private var buddyBeaconRequest: BaseRequest<OverlayCache.Builder>? = null
    private var alertsRequest: BaseRequest<OverlayCache.Builder>? = null
    private var webcamsRequest: BaseRequest<OverlayCache.Builder>? = null
    private var avalancheRequest: BaseRequest<OverlayCache.Builder>? = null
    private var imageRequest: BaseRequest<OverlayCache.Builder>? = null
    private var offlineRequest: BaseRequest<OverlayCache.Builder>? = null
    private var audioGuideRequest: BaseRequest<OverlayCache.Builder>? = null
    private var nearbyRequest: BaseRequest<OverlayCache.Builder>? = null
    private var myMapRequest: BaseRequest<OverlayCache.Builder>? = null

    /** Set while the aggregated content is being built in the background. */
    private var preparing = false

    /**
     * Flipping the switch rebuilds the layer from the data alertsLiveData already holds. Turning
     * it off empties the layer, because the builder drops the layer's ids before the enabled
     * check. New viewport data only arrives through refreshVisibleLayers.
     */
    var isAlertsEnabled: Boolean by Delegates.observable(false) { _, old, new ->
        if (old != new) {
            refreshAlerts(alertsLiveData.value)
        }
    }

    /**
     * Same rule as the alerts switch: a real change rebuilds the webcam layer from
     * webcamsLiveData's current value.
     */
    var isWebcamsEnabled: Boolean by Delegates.observable(false) { _, old, new ->
        if (old != new) {
            refreshWebcams(webcamsLiveData.value)
        }
    }

    /**
     * A real change rebuilds the avalanche layer from the last loaded report; it does not start a
     * new load.
     */
    var isAvalancheReportEnabled: Boolean by Delegates.observable(false) { _, old, new ->
        if (old != new) {
            refreshAvalancheReport(avalancheReportLiveData.value)
        }
    }

    /**
     * A real change rebuilds the image layer from imagesLiveData's current value.
     */
    var isImagesEnabled: Boolean by Delegates.observable(false) { _, old, new ->
        if (old != new) {
            refreshImages(imagesLiveData.value)
        }
    }

    /**
     * Set by AudioGuideLiveData.onActiveChanged rather than by the screens, so the layer follows
     * the audio guide player's active state.
     */
    var isAudioGuideEnabled: Boolean by Delegates.observable(false) { _, old, new ->
        if (old != new) {
            refreshAudioGuide(audioGuideLiveData.value)
        }
    }

    /**
     * A real change rebuilds the nearby layer; the search itself is driven through
     * getNearbyLiveData.
     */
    var isNearbyEnabled: Boolean by Delegates.observable(false) { _, old, new ->
        if (old != new) {
            refreshNearby(nearbyLiveData.value)
        }
    }

    /**
     * The profile source feeds the pro-user check in init and the permission checks in both
     * persisted setters.
     */
    private var userLiveData = UserProfileLiveData.getInstance(application)

    /**
     * Constructed per instance as an inner class, so its timer can read this instance's
     * isBuddyBeaconEnabled.
     */
    private val buddyBeaconLiveData = BuddyBeaconLiveData(application)

    private val myMapLiveData = MyMapLiveData(application)

    private val alertsLiveData = AlertsLiveData(application)

    private val webcamsLiveData = WebcamsLiveData(application)

    private val avalancheReportLiveData = AvalancheReportLiveData(application)

    private val imagesLiveData = ImagesLiveData(application)

    /**
     * Obtained through getInstance, unlike the other layer sources, which this class constructs
     * itself.
     */
    private val offlineMapsLiveData = OfflineMapsLiveData.getInstance(application)

    private val audioGuideLiveData = AudioGuideLiveData(application)

    private val nearbyLiveData = NearbyLiveData(application)

    /**
     * Registers one dependency per source, and each callback rebuilds only that source's layer.
     * Setting value last gives observers the still-empty cache before any layer has loaded.
     */
    init {
        // Pro-only layers are switched off when the user is not a pro user
        addDependency(userLiveData) { user: User? ->
            if (isMyMapEnabled) {
                // A null user or null membership counts as not pro, so a signed-out profile also
                // turns the layer off. Passing false stores false and rebuilds the layer, which
                // clears its entries.
                val isProUser = user?.membership?.isProUser == true
                if (!isProUser) {
                    setMyMapEnabled(false)
                }
            }
            // Same rule for buddy beacons; each flag is checked separately, so a non-pro user
            // loses both layers.
            if (isBuddyBeaconEnabled) {
                val isProUser = user?.membership?.isProUser == true
                if (!isProUser) {
                    setBuddyBeaconEnabled(false)
                }
            }
        }
        addDependency(buddyBeaconLiveData) { refreshBuddyBeacon(it) }
        addDependency(myMapLiveData) { refreshMyMap(it) }
        addDependency(alertsLiveData) { refreshAlerts(it) }
        addDependency(webcamsLiveData) { refreshWebcams(it) }
        addDependency(avalancheReportLiveData) { refreshAvalancheReport(it) }
        addDependency(imagesLiveData) { refreshImages(it) }
        addDependency(offlineMapsLiveData) { refreshOfflineMaps(it) }
        addDependency(audioGuideLiveData) { refreshAudioGuide(it) }
        addDependency(nearbyLiveData) { refreshNearby(it) }

        value = mapContent
    }

    /**
     * Read from preferences on every access. Because apply updates the in-memory values before it
     * returns, the getter sees a new value right after setBuddyBeaconEnabled.
     */
    val isBuddyBeaconEnabled: Boolean
        get() = preferences.getBoolean("buddy_beacon_enabled", false)

    fun setBuddyBeaconEnabled(enabled: Boolean) {
        // A request to enable is kept only when the resource flag allows the feature and the
        // current user may use it. For example, enabled = true with the resource false stores
        // false. Disabling always stores false.
        val flag = enabled
            && application.resources.getBoolean(R.bool.buddy_beacon__enabled)
            && UserPermissions.canUseBuddyBeacon(userLiveData.value)

        // Compared with the stored value before the write. A repeated call with the same outcome
        // still writes, but it skips the rebuild.
        val changed = flag != preferences.getBoolean("buddy_beacon_enabled", false)

        preferences.edit()
            .putBoolean("buddy_beacon_enabled", flag)
            .apply()

        CrashReporter.log("map layer enabled: $flag")

        if (changed) {
            refreshBuddyBeacon(buddyBeaconLiveData.value)
        }
    }

    val isMyMapEnabled: Boolean
        get() = preferences.getBoolean("my_map_enabled", false)

    /**
     * Follows the same pattern as setBuddyBeaconEnabled, without a resource flag: only the user
     * permission can turn an enable request into false.
     */
    fun setMyMapEnabled(enabled: Boolean) {
        // Switching off is always possible
        val flag = enabled && UserPermissions.canUseMyMap(userLiveData.value)

        val changed = flag != preferences.getBoolean("my_map_enabled", false)

        preferences.edit()
            .putBoolean("my_map_enabled", flag)
            .apply()

        if (changed) {
            refreshMyMap(myMapLiveData.value)
        }
    }

    /**
     * Returns the descriptors of the offline maps.
     */
    fun getOfflineMaps(): List<OfflineMapOverlay.BaseMapDescriptor> {
        // The value is null until offline maps have loaded; orEmpty turns that into an empty list.
        return offlineMapsLiveData.value?.getBaseMapDescriptors().orEmpty()
    }

    /**
     * Both parameters are ignored. Any change reported through OfflineModeSettings rebuilds the
     * offline layer, which re-reads isOfflineMode in buildOfflineMapsContent.
     */
    private fun onPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        // All keys are relevant here
        refreshOfflineMaps(offlineMapsLiveData.value)
    }

    /**
     * Returns the same source that feeds the nearby layer, so updateSearch, toggleOption and
     * clearSearch change what this map shows.
     */
    fun getNearbyLiveData(): NearbyLiveData {
        return nearbyLiveData
    }

    /**
     * The offline-mode listener is attached only while this LiveData has active observers;
     * onActive adds it again.
     */
    override fun onInactive() {
        super.onInactive()

        OfflineModeSettings.unregisterListener(application, preferenceListener)
    }

    override fun onActive() {
        super.onActive()

        OfflineModeSettings.registerListener(application, preferenceListener)
    }

    /**
     * Schedules a reload of the enabled viewport-based layers for the given zoom level and bounding box.
     */
    fun refreshVisibleLayers(zoomLevel: Double, boundingBox: BoundingBox) {
        // roundToInt rounds half up, so 11.5 becomes 12 and 11.4 becomes 11; the result is then
        // compared with each layer's minimum zoom. Only enabled layers get the viewport, and buddy
        // beacons, my map, avalanche reports and offline maps ignore it.
        if (isAudioGuideEnabled) {
            audioGuideLiveData.scheduleRefresh(zoomLevel.roundToInt(), boundingBox)
        }

        if (isAlertsEnabled) {
            alertsLiveData.scheduleRefresh(zoomLevel.roundToInt(), boundingBox)
        }

        if (isWebcamsEnabled) {
            webcamsLiveData.scheduleRefresh(zoomLevel.roundToInt(), boundingBox)
        }

        if (isImagesEnabled) {
            imagesLiveData.scheduleRefresh(zoomLevel.roundToInt(), boundingBox)
        }

        if (isNearbyEnabled) {
            nearbyLiveData.scheduleRefresh(zoomLevel.roundToInt(), boundingBox)
        }
    }

    /**
     * Builds the aggregated map content in the background.
     * Only one build runs at a time.
     */
    private fun prepareContent() {
        // A call made during a running build is dropped here. onContentPrepared then checks
        // hasPending to decide whether a further build is needed.
        if (preparing) {
            return
        }
        preparing = true

        // mapContent.prepare runs inside the block, and the async callback publishes the result
        // afterwards.
        oa.util()
            .block(Runnable {
                mapContent.prepare(application)
            }).async {
                onContentPrepared(it)
            }
    }

    /** Delivers the built content as the new value of [MapContentLiveData]. */
    private fun onContentPrepared(void: Void?) {
        // Publishes the same OverlayCache object every time, so observers read its current state
        // through one reference.
        value = mapContent

        // Only now free up iteration
        preparing = false

        // Build again if changes arrived while the previous build was running
        if (mapContent.hasPending()) {
            prepareContent()
        }
    }

    /**
     * CompositeLiveData's update hook; here it only starts a content build.
     */
    override fun update() {
        prepareContent()
    }

    // region BuddyBeacon

    // Called whenever the underlying data changes.
    private fun refreshBuddyBeacon(buddyBeaconData: BuddyBeaconMapFeatures?) {
        // Cancels first, so at most one buddy beacon request is outstanding. The new request uses
        // the buddyBeaconData passed to this call.
        buddyBeaconRequest?.cancel()

        buddyBeaconRequest = oa.util()
            .block<OverlayCache.Builder> {
                buildBuddyBeaconContent(buddyBeaconData)
            }

        // The callback receives the builder that buildBuddyBeaconContent returned, which may be
        // null.
        buddyBeaconRequest?.async {
            onBuddyBeaconPrepared(it)
        }
    }

    private fun buildBuddyBeaconContent(buddyBeaconData: BuddyBeaconMapFeatures?): OverlayCache.Builder? {
        // newBuilder may return null. Every builder step below is then skipped and
        // onBuddyBeaconPrepared applies nothing.
        val overlayBuilder = mapContent.newBuilder()

        // The old 'other' entries are dropped first, so a disabled switch or null data leaves this
        // layer empty instead of keeping stale beacons.
        overlayBuilder?.excludeOtherIds()

        if (isBuddyBeaconEnabled && buddyBeaconData != null) {
            // Inside this lambda, mapContent is the feature's content and shadows the OverlayCache
            // field of the same name.
            buddyBeaconData.getFeatures(application).forEach { (identifiers, mapContent) ->
                overlayBuilder?.putOther(identifiers, mapContent)
            }
        }

        return overlayBuilder
    }

    private fun onBuddyBeaconPrepared(result: OverlayCache.Builder?) {
        // Applies this layer's change, then asks for a full build. If a build is already running,
        // that request is dropped and onContentPrepared's hasPending check takes over.
        result?.applyAsync(application, "MapContentLiveData: prepareBuddyBeacon callback")

        prepareContent()
    }

    // endregion

    // region MyMap

    private fun refreshMyMap(myMapData: OoiMapFeatures?) {
        // Same cancel-and-replace pattern as the buddy beacon layer, for the my-map slice.
        myMapRequest?.cancel()

        myMapRequest = oa.util()
            .block<OverlayCache.Builder> {
                buildMyMapContent(myMapData)
            }

        myMapRequest?.async {
            onMyMapPrepared(it)
        }
    }

    private fun buildMyMapContent(myMapData: OoiMapFeatures?): OverlayCache.Builder? {
        val overlayBuilder = mapContent.newBuilder()

        // My-map items live in the poi slot, cleared before any new items are put in.
        overlayBuilder?.excludePoiIds()

        // Gated by the persisted flag, which the init block forces off for users without pro
        // membership.
        if (isMyMapEnabled && myMapData != null) {
            myMapData.getFeatures(application).forEach { (identifiers, mapContent) ->
                overlayBuilder?.putPoi(identifiers, mapContent)
            }
        }

        return overlayBuilder
    }

    private fun onMyMapPrepared(result: OverlayCache.Builder?) {
        // prepareContent runs even when the builder is null, so a build may start without a change
        // from this layer.
        result?.applyAsync(application, "MapContentLiveData: prepareMyMapData callback")

        prepareContent()
    }

    // endregion

    // region Alerts

    private fun refreshAlerts(alertsData: AlertMapFeatures?) {
        // Runs both on new alert data and when isAlertsEnabled changes.
        alertsRequest?.cancel()

        alertsRequest = oa.util()
            .block<OverlayCache.Builder> {
                buildAlertsContent(alertsData)
            }

        alertsRequest?.async {
            onAlertsPrepared(it)
        }
    }

    private fun buildAlertsContent(alertsData: AlertMapFeatures?): OverlayCache.Builder? {
        val overlayBuilder = mapContent.newBuilder()

        // Alerts live in the extra slot; clearing it first lets a disabled switch empty the layer.
        overlayBuilder?.excludeExtraIds()

        if (isAlertsEnabled && alertsData != null) {
            alertsData.getFeatures(application).forEach { (identifiers, mapContent) ->
                overlayBuilder?.putExtra(identifiers, mapContent)
            }
        }

        return overlayBuilder
    }

    private fun onAlertsPrepared(result: OverlayCache.Builder?) {
        // Applies the alert slice, then requests a full build as the other layers do.
        result?.applyAsync(application, "MapContentLiveData: prepareAlertsData callback")

        prepareContent()
    }

    // endregion

    // region Webcams

    private fun refreshWebcams(webcamsData: WebcamOverlay?) {
        // Runs both on new webcam data and when isWebcamsEnabled changes.
        webcamsRequest?.cancel()

        webcamsRequest = oa.util()
            .block<OverlayCache.Builder> {
                buildWebcamsContent(webcamsData)
            }

        webcamsRequest?.async {
            onWebcamsPrepared(it)
        }
    }

    private fun buildWebcamsContent(webcamsData: WebcamOverlay?): OverlayCache.Builder? {
        val overlayBuilder = mapContent.newBuilder()

        // Webcams have their own slot, cleared before new entries are added.
        overlayBuilder?.excludeWebcamIds()

        if (isWebcamsEnabled && webcamsData != null) {
            webcamsData.getFeatures(application).forEach { (identifiers, mapContent) ->
                overlayBuilder?.putWebcam(identifiers, mapContent)
            }
        }

        return overlayBuilder
    }

    private fun onWebcamsPrepared(result: OverlayCache.Builder?) {
        result?.applyAsync(application, "MapContentLiveData: prepareWebcamData callback")

        prepareContent()
    }

    // endregion

    // region AvalancheReport

    private fun refreshAvalancheReport(avalancheData: AvalancheMapFeatures?) {
        // Runs both on a new avalanche load and when isAvalancheReportEnabled changes.
        avalancheRequest?.cancel()

        avalancheRequest = oa.util()
            .block<OverlayCache.Builder> {
                buildAvalancheReportContent(avalancheData)
            }

        avalancheRequest?.async {
            onAvalancheReportPrepared(it)
        }
    }

    private fun buildAvalancheReportContent(avalancheData: AvalancheMapFeatures?): OverlayCache.Builder? {
        val overlayBuilder = mapContent.newBuilder()

        // Avalanche entries have their own slot, cleared before new entries are added.
        overlayBuilder?.excludeAvalancheIds()

        if (isAvalancheReportEnabled && avalancheData != null) {
            avalancheData.getFeatures(application).forEach { (identifiers, mapContent) ->
                overlayBuilder?.putAvalanche(identifiers, mapContent)
            }
        }

        return overlayBuilder
    }

    private fun onAvalancheReportPrepared(result: OverlayCache.Builder?) {
        result?.applyAsync(application, "MapContentLiveData: prepareAvalancheReportData callback")

        prepareContent()
    }

    // endregion

    // region Images

    private fun refreshImages(imagesData: ImageMapFeatures?) {
        // Runs both on new image data and when isImagesEnabled changes.
        imageRequest?.cancel()

        imageRequest = oa.util()
            .block<OverlayCache.Builder> {
                buildImagesContent(imagesData)
            }

        imageRequest?.async {
            onImagesPrepared(it)
        }
    }

    private fun buildImagesContent(imagesData: ImageMapFeatures?): OverlayCache.Builder? {
        val overlayBuilder = mapContent.newBuilder()

        // Images have their own slot, cleared before new entries are added.
        overlayBuilder?.excludeImageIds()

        if (isImagesEnabled && imagesData != null) {
            imagesData.getFeatures(application).forEach { (identifiers, mapContent) ->
                overlayBuilder?.putImage(identifiers, mapContent)
            }
        }

        return overlayBuilder
    }

    private fun onImagesPrepared(result: OverlayCache.Builder?) {
        result?.applyAsync(application, "MapContentLiveData: prepareImageData callback")

        prepareContent()
    }

    // endregion

    // region OfflineMaps

    private fun refreshOfflineMaps(offlineMapsData: OfflineMapOverlay?) {
        // Runs on new offline map data and on every change reported to onPreferenceChanged.
        offlineRequest?.cancel()

        offlineRequest = oa.util()
            .block<OverlayCache.Builder> {
                buildOfflineMapsContent(offlineMapsData)
            }

        offlineRequest?.async {
            onOfflineMapsPrepared(it)
        }
    }

    private fun buildOfflineMapsContent(offlineMapsData: OfflineMapOverlay?): OverlayCache.Builder? {
        val overlayBuilder = mapContent.newBuilder()

        // Offline map features go into the hotel slot.
        overlayBuilder?.excludeHotelIds()

        // Shown only in offline mode rather than behind a switch of its own. getMapFeatures takes
        // no context, unlike the other layers' getFeatures.
        if (OfflineModeSettings.isOfflineMode(application) && offlineMapsData != null) {
            offlineMapsData.getMapFeatures().forEach { (identifiers, mapContent) ->
                overlayBuilder?.putHotel(identifiers, mapContent)
            }
        }

        return overlayBuilder
    }

    private fun onOfflineMapsPrepared(result: OverlayCache.Builder?) {
        result?.applyAsync(application, "MapContentLiveData: prepareOfflineMapsData callback")

        prepareContent()
    }

    // endregion

    // region AudioGuide

    private fun refreshAudioGuide(audioGuideData: AudioGuideMapFeatures?) {
        // Runs on new audio guide data, on re-emits from player callbacks and when
        // isAudioGuideEnabled changes.
        audioGuideRequest?.cancel()

        audioGuideRequest = oa.util()
            .block<OverlayCache.Builder> {
                buildAudioGuideContent(audioGuideData)
            }

        audioGuideRequest?.async {
            onAudioGuidePrepared(it)
        }
    }

    private fun buildAudioGuideContent(audioGuideData: AudioGuideMapFeatures?): OverlayCache.Builder? {
        val overlayBuilder = mapContent.newBuilder()

        // Audio guide features go into the route slot.
        overlayBuilder?.excludeRouteIds()

        if (isAudioGuideEnabled && audioGuideData != null) {
            audioGuideData.getFeatures(application).forEach { (identifiers, mapContent) ->
                overlayBuilder?.putRoute(identifiers, mapContent)
            }
        }

        return overlayBuilder
    }

    private fun onAudioGuidePrepared(result: OverlayCache.Builder?) {
        result?.applyAsync(application, "MapContentLiveData: prepareAudioGuideData callback")

        prepareContent()
    }

    // endregion

    // region Nearby

    private fun refreshNearby(nearbyData: NearbyMapFeatures?) {
        // Runs on new nearby results, on clearSearch's empty value and when isNearbyEnabled
        // changes.
        nearbyRequest?.cancel()

        nearbyRequest = oa.util()
            .block<OverlayCache.Builder> {
                buildNearbyContent(nearbyData)
            }

        nearbyRequest?.async {
            onNearbyPrepared(it)
        }
    }

    private fun buildNearbyContent(nearbyData: NearbyMapFeatures?): OverlayCache.Builder? {
        val overlayBuilder = mapContent.newBuilder()

        // Nearby results go into the event slot.
        overlayBuilder?.excludeEventIds()

        if (isNearbyEnabled && nearbyData != null) {
            nearbyData.getFeatures(application).forEach { (identifiers, mapContent) ->
                overlayBuilder?.putEvent(identifiers, mapContent)
            }
        }

        return overlayBuilder
    }

    private fun onNearbyPrepared(result: OverlayCache.Builder?) {
        result?.applyAsync(application, "MapContentLiveData: prepareNearbyData callback")

        prepareContent()
    }

    // endregion

    // region LiveData permutations

    private inner class BuddyBeaconLiveData(application: Application) :
        BroadcastLiveData<BuddyBeaconMapFeatures>(
            application,
            arrayOf(
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BUDDY_BEACON, "*"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.BUDDY_BEACON, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BUDDY_BEACON, "*")
            )
        ),
        SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Main-looper handler used only for the sync timer, so removeCallbacksAndMessages(null)
         * clears just this source's pending run.
         */
        private val handler = Handler(Looper.getMainLooper())

        /**
         * Restarts the 30-second timer; calling it again before it fires replaces the pending run.
         */
        private fun scheduleSync() {
            cancelSync()

            handler.postDelayed({
                syncIfEnabled(this@MapContentLiveData, this)
            }, TimeUnit.SECONDS.toMillis(30))
        }

        private fun cancelSync() {
            handler.removeCallbacksAndMessages(null)
        }

        private fun syncIfEnabled(
            mapContentLiveData: MapContentLiveData,
            basicMapContentLiveData: BuddyBeaconLiveData
        ) {
            // When the layer is off, no sync is requested and the timer is armed again, so the
            // check repeats every 30 seconds while observed. When the layer is on, the timer is
            // armed again only when publishBuddyBeacons runs after a load.
            if (mapContentLiveData.isBuddyBeaconEnabled) {
                RepositoryManager.instance(basicMapContentLiveData.application)
                    .requestSync(Repository.Type.BUDDY_BEACON)
            } else {
                basicMapContentLiveData.scheduleSync()
            }
        }

        /**
         * Starts the timer and the paused-list listener only while observed; onInactive undoes
         * both.
         */
        override fun onActive() {
            super.onActive()

            scheduleSync()

            BuddyBeaconPreferences.registerListener(application, this)
        }

        override fun update() {
            // Reads the paused list fresh on each load.
            val systemBuddyBeacon = BuddyBeaconPreferences(application)
            // Paused beacons are excluded from the query by id, so pausing one removes it from the
            // layer after the reload.
            RepositoryManager.instance(application).buddyBeacon.loadBuddyBeacons(
                BuddyBeaconRepositoryQuery.builder()
                    .excludeIds(systemBuddyBeacon.getPausedWatchingList())
                    .build()
            )
                .transformOptional { BuddyBeaconMapFeatures(it) }
                .async {
                    publishBuddyBeacons(it)
                }
        }

        private fun publishBuddyBeacons(data: BuddyBeaconMapFeatures?) {
            // Setting value triggers the dependency in init, which rebuilds the buddy beacon
            // layer.
            value = data

            scheduleSync()
        }

        override fun onInactive() {
            super.onInactive()

            // Stops the timer, so no syncs are requested while nothing observes this source.
            cancelSync()

            BuddyBeaconPreferences.unregisterListener(application, this)
        }

        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            // Only the paused list changes the query; other keys are ignored.
            if (key == "buddybeacon_paused_watching_list") {
                update()
            }
        }
    }

    /**
     * Reloads on update broadcasts for the listed repository types, for any id. Unlike the buddy
     * beacon source, it registers no create or delete filters.
     */
    private inner class MyMapLiveData(application: Application) :
        BroadcastLiveData<OoiMapFeatures>(
            application,
            arrayOf(
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.MY_MAP, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TOURS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TRACKS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, "*")
            )
        ) {
        /**
         * Loads with a query that sets no options. If the value ends up null, buildMyMapContent
         * treats it as an empty layer.
         */
        override fun update() {
            RepositoryManager.instance(application)
                .myMap
                .loadOois(
                    MyMapRepositoryQuery.builder()
                        .build()
                )
                .transformOptional { OoiMapFeatures(it) }
                .async { value = it }
        }
    }

    /**
     * Minimum zoom 9: below it the base class clears the value and cancels loading.
     */
    private inner class AlertsLiveData(application: Application) :
        DebouncedContentLiveData<AlertMapFeatures>(application, 9) {

        /**
         * Loads at zoom 11 pass true to AlertMapFeatures and loads at zoom 12 pass false; the flag
         * is fixed when the load starts.
         */
        private val zoomThreshold = 12

        override fun loadContent(zoom: Int, boundingBox: BoundingBox): BaseRequest<AlertMapFeatures> {
            // Override the default local cache config
            val cachingOptions = oa
                .map()
                .defaultCachingOptions
                .newBuilder()
                .objectCache(LocalObjectCache(application) as ObjectCache)
                .build()

            return oa
                .map()
                .loadAlerts(
                    MapQuery.builder()
                        .boundingBox(boundingBox)
                        .build(),
                    cachingOptions
                )
                .transform { alertList ->
                    AlertMapFeatures(alertList, zoom < zoomThreshold)
                }
        }
    }

    /**
     * Same minimum zoom of 9 as alerts; the bounding box is the only query input.
     */
    private inner class WebcamsLiveData(application: Application) :
        DebouncedContentLiveData<WebcamOverlay>(application, 9) {

        override fun loadContent(zoom: Int, boundingBox: BoundingBox): BaseRequest<WebcamOverlay> {
            return oa
                .map()
                .loadWebcamSnippets(
                    MapQuery.builder()
                        .boundingBox(boundingBox)
                        .build()
                )
                .transform {
                    WebcamOverlay(it)
                }
        }
    }

    /**
     * Same minimum zoom of 9; zoom is accepted but not used in the query.
     */
    private inner class ImagesLiveData(application: Application) :
        DebouncedContentLiveData<ImageMapFeatures>(application, 9) {

        override fun loadContent(zoom: Int, boundingBox: BoundingBox): BaseRequest<ImageMapFeatures> {
            return oa.map().loadImageSnippets(MapQuery.builder().boundingBox(boundingBox).build())
                .transform { ImageMapFeatures(it) }
        }
    }

    /**
     * Public so that getNearbyLiveData can hand it out. A search id must be set through
     * updateSearch before any load runs.
     */
    inner class NearbyLiveData(application: Application) :
        DebouncedContentLiveData<NearbyMapFeatures>(application, 9) {

        /**
         * The search id whose results are shown; null means no search, and update then does
         * nothing.
         */
        private var currentId: String? = null

        /**
         * Categories sent with the query, matched by value. An empty list sends no categories.
         */
        private val selectedOptions = mutableListOf<MapContentOption>()

        /**
         * Upper bound on results per query, passed as the count.
         */
        private val maxResults = 48

        fun updateSearch(id: String, options: List<MapContentOption>) {
            // Repeating the current id keeps the user's toggled options and skips the reload.
            if (currentId == id) {
                return
            }

            currentId = id
            selectedOptions.clear()

            // Prefers the option whose value is "recommends", otherwise the last one. For example,
            // options [a, b] without it select b, and an empty list selects nothing.
            val option = options.firstOrNull { it.value == "recommends" }
                ?: options.lastOrNull()
            if (option != null) {
                selectedOptions.add(option)
            }

            // Loads immediately from the pending viewport, without the 500 ms delay, if one is
            // set.
            update()
        }

        fun clearSearch() {
            // Any pending viewport is kept, so the next updateSearch can load without a new
            // viewport.
            currentId = null
            selectedOptions.clear()

            // Publishes an empty result instead of null, which makes the nearby layer rebuild with
            // no entries.
            value = NearbyMapFeatures()
        }

        /**
         * Returns the option's new selection state. Removal uses removeAll by value, so duplicates
         * with the same value all go.
         */
        fun toggleOption(option: MapContentOption): Boolean {
            return if (isOptionSelected(option)) {
                selectedOptions.removeAll { it.value == option.value }
                update()

                false
            } else {
                selectedOptions.add(option)
                update()

                true
            }
        }

        fun isOptionSelected(option: MapContentOption): Boolean {
            return selectedOptions.any { it.value == option.value }
        }

        override fun update() {
            // Only run update() when an id is set.
            if (currentId == null) {
                return
            }

            super.update()
        }

        override fun loadContent(zoom: Int, boundingBox: BoundingBox): BaseRequest<NearbyMapFeatures> {
            // currentId is not null here, because update returns early without one and
            // scheduleRefresh reaches loadContent only through update.
            val nearbyQuery = NearbyQuery.builder()
                .id(currentId)
                .categories(selectedOptions.map { it.value })
                .count(maxResults)
                .bbox(boundingBox)
                .build()

            return oa
                .nearby()
                .findOois(nearbyQuery, null)
                .transformOptional {
                    NearbyMapFeatures(it)
                }
        }
    }

    /**
     * Viewport source with minimum zoom 9 that also follows the audio guide player through
     * AudioGuideManager callbacks.
     */
    private inner class AudioGuideLiveData(application: Application) :
        DebouncedContentLiveData<AudioGuideMapFeatures>(application, 9), AudioGuideManager.AudioGuideListener {

        override fun loadContent(zoom: Int, boundingBox: BoundingBox): BaseRequest<AudioGuideMapFeatures> {
            // Override the default local cache config
            val cachingOptions = oa.map().defaultCachingOptions.newBuilder()
                .objectCache(LocalObjectCache(application) as ObjectCache)
                .build()

            // Uses the same local-cache override as alerts.
            return oa
                .map()
                .loadAudioGuides(
                    MapQuery.builder()
                        .boundingBox(boundingBox)
                        .build(),
                    cachingOptions
                )
                .transform { audioGuideList ->
                    AudioGuideMapFeatures(audioGuideList)
                }
        }

        /**
         * Player events reach this source only while it is observed.
         */
        override fun onActive() {
            super.onActive()

            AudioGuideManager.getInstance(application).addListener(this)
        }

        override fun onInactive() {
            super.onInactive()

            AudioGuideManager.getInstance(application).removeListener(this)
        }

        override fun onActiveChanged(active: Boolean) {
            // Goes through getInstance rather than the enclosing instance. Changing the flag makes
            // the observable rebuild the route layer.
            MapContentLiveData.getInstance(application).isAudioGuideEnabled = active
        }

        override fun onMediaItemChanged(item: MediaItem?, audioGuide: OoiDetailed?) {
            // Re-emitting the same value triggers the dependency in init, which rebuilds the route
            // layer so it can reflect the new item.
            value = this.value // Re-emit the current value
        }

        override fun onPausedChanged(playing: Boolean) {
            // Same re-emit, so a pause or resume rebuilds the route layer.
            value = this.value // Re-emit the current value
        }
    }

    /**
     * Not viewport-based: a BroadcastLiveData with no filters, reloaded by its own 30-minute timer
     * while observed.
     */
    private inner class AvalancheReportLiveData(application: Application) :
        BroadcastLiveData<AvalancheMapFeatures>(application, null) {

        private val handler = Handler(Looper.getMainLooper())

        /**
         * Replaces any pending run, so at most one reload is queued.
         */
        private fun scheduleRefresh() {
            cancelScheduledRefresh()

            handler.postDelayed({
                runScheduledRefresh()
            }, TimeUnit.MINUTES.toMillis(30))
        }

        private fun runScheduledRefresh() {
            update()
        }

        private fun cancelScheduledRefresh() {
            handler.removeCallbacksAndMessages(null)
        }

        override fun onActive() {
            super.onActive()

            scheduleRefresh()
        }

        override fun onInactive() {
            super.onInactive()

            cancelScheduledRefresh()
        }

        override fun update() {
            // When the resource flag is off, no load runs and the value stays unchanged.
            val avalancheReportAvailable = application.resources.getBoolean(R.bool.avalanche_report__enabled)
            if (!avalancheReportAvailable) {
                return
            }
            oa.avalancheReport()
                .loadAvalancheReportSnippets(AvalancheReportQuery.builder().build())
                .transformOptional { avalancheReportList -> AvalancheMapFeatures(avalancheReportList) }
                .async { publishAvalancheReport(it) }
        }

        /**
         * Each successful publish restarts the 30-minute timer, so reloads are spaced 30 minutes
         * after the last result.
         */
        private fun publishAvalancheReport(data: AvalancheMapFeatures?) {
            value = data

            scheduleRefresh()
        }
    }

    /**
     * Abstract LiveData that allows for delayed data fetching and abortion
     * of previous fetches.
     */
    abstract inner class DebouncedContentLiveData<T>(application: Application, private val minZoom: Int) :
        BroadcastLiveData<T>(application, null) {

        /**
         * Viewport of the last delivered load; both stay null until a load completes, which
         * selects the first-fetch path.
         */
        private var lastZoom: Int? = null
        private var lastBounds: BoundingBox? = null
        /**
         * Latest viewport requested by scheduleRefresh, read when update runs.
         */
        private var pendingZoom: Int? = null
        private var pendingBounds: BoundingBox? = null
        /**
         * The running load, cancelled whenever a newer load starts or the viewport becomes
         * invalid.
         */
        private var request: BaseRequest<T>? = null
        private val handler = Handler(Looper.getMainLooper())

        /**
         * Debounces: each call replaces the pending viewport and restarts a 500 ms delay. For
         * example, three pans within 500 ms lead to a single update with the last viewport.
         */
        fun scheduleRefresh(zoom: Int, bounds: BoundingBox) {
            pendingZoom = zoom
            pendingBounds = bounds

            // Clears every callback on this handler, which only ever holds the debounced update.
            handler.removeCallbacksAndMessages(null)

            handler.postDelayed({
                update()
            }, 500)
        }

        override fun update() {
            val bounds = pendingBounds
            val zoom = pendingZoom
            val lastUsedBounds = lastBounds
            val lastUsedZoom = lastZoom

            // Without a viewport or below the minimum zoom the content is cleared
            if (zoom == null || bounds == null || zoom < minZoom) {
                // Cancels any running load, so a late result cannot refill a layer that was just
                // cleared.
                request?.cancel()

                // The recorded viewport is reset to null, so the next valid viewport takes the
                // first-fetch path.
                lastZoom = null
                lastBounds = null

                // Checked before assigning, so observers are not notified when the value is
                // already null.
                if (value != null) {
                    value = null
                }

                return
            }

            // If this is the first fetch, just fetch content
            if (lastUsedBounds == null || lastUsedZoom == null) {
                // Cancels any earlier first fetch, for example one started at a previous viewport
                // before its result arrived.
                request?.cancel()
                request = loadContent(zoom, bounds)
                // The viewport is recorded only on delivery, so until the first result arrives,
                // each update takes this path again.
                request?.async { newValue ->
                    request = null
                    lastZoom = zoom
                    lastBounds = bounds
                    value = newValue
                }

                return
            }

            // Area shared by the last loaded bounds and the new bounds
            val overlap = lastUsedBounds.intersect(bounds)
                ?.let { GeometryUtils.area(BoundingBoxConverter.toMapBounds(it)) }

            // Used as the denominator: with lastArea 100, an overlap of 95 skips the reload, while
            // 85, 100 or no overlap at all reloads.
            val lastArea = GeometryUtils.area(BoundingBoxConverter.toMapBounds(lastUsedBounds))

            // Skip reloading while the new bounds still cover more than 90% (but not all) of the last loaded area
            if (overlap == null || overlap >= lastArea || overlap / lastArea <= 0.9) {
                // Cancels any running load before starting one for the new viewport.
                request?.cancel()

                request = loadContent(zoom, bounds)
                // This callback does not reset request, so the finished request stays stored until
                // a later cancel or replacement.
                request?.async { newOverlay ->
                    lastZoom = zoom
                    lastBounds = bounds
                    value = newOverlay
                }
            }
        }

        /**
         * Subclasses build the request for a viewport that has passed the minimum-zoom check; the
         * base class handles the delivery.
         */
        abstract fun loadContent(zoom: Int, boundingBox: BoundingBox): BaseRequest<T>
    }

    // endregion
}
