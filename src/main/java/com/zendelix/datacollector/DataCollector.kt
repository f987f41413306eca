/*
 * Turns a stream of Location fixes into statistics for one recording session: distance, moved time
 * and distance, speed, pace, acceleration, climb rate, ascent and descent, altitude range and
 * heart rate. Fixes arrive through onChanged from the LiveData sources chosen in
 * setLocationPriority and pass through processLocation. processLocation filters each fix, updates
 * the counters and may hand the fix to addLocation, which stores it in the track. A one-second
 * Handler tick in onTick adds up time and derives smoothed values from the last 15 s of fixes.
 * start must run before any fix is accepted, and stop sends listeners a last update and then
 * resets every counter.
 */
package com.zendelix.datacollector

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import com.zendelix.converter.ConverterFactory
import com.zendelix.framework.LocationProvider
import com.zendelix.framework.stats.MovingAverage
import com.zendelix.location.BalancedLocationLiveData
import com.zendelix.location.HighAccuracyLocationLiveData
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * The instance is itself the LiveData observer. config can supply its own location source, and
 * config.threshold is the minimum distance in meters between stored track points. recordingEnabled
 * decides whether start creates a TrackCsvWriter.
 */
class DataCollector(
    context: Context,
    private val recordingEnabled: Boolean,
    private val config: LocationHolder
) :
    Observer<Location> {

    /**
     * start moves the session to STARTED, from STOPPED or from PAUSED. pause moves it from STARTED
     * to PAUSED, and stop moves any other state to STOPPED. Only STARTED accepts fixes and adds to
     * recordedMilliseconds.
     */
    enum class TrackingState {
        STARTED, PAUSED, STOPPED
    }

    /**
     * Selects the source this instance observes: HIGH is the high-accuracy LiveData, MEDIUM is the
     * balanced one, and NONE is neither.
     */
    protected enum class LocationPriority {
        HIGH, MEDIUM, NONE
    }

    /**
     * Callbacks run synchronously, in registration order, on the thread that delivers the fix or
     * runs the tick.
     */
    interface DataCollectorListener {
        fun onLocationsUpdated(locations: List<Location>)
        fun onStateChanged(oldState: TrackingState, newState: TrackingState)
        fun onDataUpdated(data: DataCollectorBundle)
        fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean)
        fun onTrackingThresholdCrossed(isLowSpeed: Boolean)
    }

    private val context: Context

    /**
     * addListener keeps this list free of duplicates.
     */
    private val listeners: MutableList<DataCollectorListener> = mutableListOf()

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * onTick runs on that thread and that thread must have a Looper.
     */
    private val handler = Handler()
    /**
     * Holds every fix that passed processLocation's filters within the last
     * SPEED_CURRENT_MILLISECONDS. onTick drops older entries and derives acceleration, climb and
     * pace from the rest. Unlike trackLocations, this list is not thinned by distance.
     */
    private val recentLocations: MutableList<Location> = ArrayList()

    /**
     * The stored track. It only contains fixes farther than config.threshold from the previous
     * stored point, and addLocation's reversal filters thin it further. Its last element supplies
     * the bundle's latitude and longitude.
     */
    private val trackLocations: MutableList<Location> = ArrayList()

    /**
     * Horizontal distance summed only over intervals judged as moving; processLocation caps it at
     * totalDistance.
     */
    private var movedDistance: Double = 0.0

    /**
     * Track length built by addLocation from stored points. Segments over 600 m are skipped, and
     * removed zig-zag points are replaced by direct segments.
     */
    private var totalDistance: Double = 0.0

    /**
     * Raised in steps of more than 1 m by accumulateAltitude, then overwritten every two minutes
     * by smoothAltitude's recomputation over the whole track.
     */
    private var totalAscent: Double = 0.0

    private var totalDescent: Double = 0.0

    /**
     * A value of 0.0 means not set yet, so the first stored altitude replaces it.
     */
    private var minAltitude: Double = 0.0

    private var maxAltitude: Double = 0.0

    private var currentAltitude: Double = 0.0

    private var cachedAltitude: Double? = null

    /**
     * Only raised once the track is longer than 10 s and 50 m, so noisy early speeds are not
     * counted.
     */
    private var maxSpeed: Double = 0.0

    private var averageSpeed: Double = 0.0

    private var totalAverageSpeed: Double = 0.0

    private var acceleration: Double = 0.0

    private var climbRate: Double = 0.0

    private var bearing: Float = 0f

    /**
     * Exponentially smoothed pace from the rolling 15 s window; metersPerMinute is its inverse.
     */
    private var minutesPerMeter: Double = 0.0

    private var averageMinutesPerMeter: Double = 0.0

    private var metersPerMinute: Double = 0.0

    private var averageMetersPerMinute: Double = 0.0

    /**
     * Sum of the positive gaps between consecutive accepted fixes. This differs from
     * recordedMilliseconds, which sums tick time while STARTED.
     */
    private var trackedMilliseconds: Long = 0

    private var recordedMilliseconds: Long = 0

    /**
     * The part of trackedMilliseconds spent in moving intervals; it is capped at
     * trackedMilliseconds.
     */
    private var movedMilliseconds: Long = 0

    /**
     * Tick time summed while PAUSED.
     */
    private var pausedMilliseconds: Long = 0

    private var gpsAccuracy: Float = 0f

    /**
     * Zero to four bars, derived from accuracy in processLocation.
     */
    private var gpsSignalStrength: Int = 0

    /**
     * After reset this is NaN, meaning no sample yet, and updateHeartRate tests for it. On a fresh
     * instance it starts at 0.0 instead, which max() also overrides on the first sample.
     */
    private var maxHeartRate: Double = 0.0

    private var averageHeartRate: Double = 0.0

    /**
     * Number of heart-rate samples; gives the running mean's weight p = 1/n.
     */
    private var heartRateSamples = 0

    /**
     * Built with 20. The value its add returns replaces every stored altitude, and its average
     * replaces spikes and missing altitudes. restore rebuilds it from the track.
     */
    private var altitudeFilter: MovingAverage = MovingAverage(20)

    /**
     * Smooths reported speeds of stored points for the low/high speed check at the end of
     * addLocation.
     */
    private var speedFilter: MovingAverage = MovingAverage(10)

    /**
     * Reported speed of the last accepted fix in m/s, or 0 without one. It scales the
     * reversal-filter distances in addLocation.
     */
    private var currentSpeed = 0.0
    /**
     * The self-reposting tick, kept so start and stop can remove it from the Handler.
     */
    private var tickRunnable: Runnable? = null
    /**
     * Last fix that passed processLocation's filters, whether or not it was stored. It is the
     * reference for interval distance and time.
     */
    private var lastLocation: Location? = null
    /**
     * Last fix whose altitude was accepted as not being a spike; it is the reference for the spike
     * test.
     */
    private var lastAltitudeLocation: Location? = null
    /**
     * Baseline for accumulateAltitude. NaN means the next altitude only becomes the baseline.
     */
    private var previousAltitude = Double.NaN
    private var state = TrackingState.STOPPED
    /**
     * Set in start and then moved to each tick's time, so onTick measures the time since the
     * previous tick.
     */
    private var startTime: Long = 0
    /**
     * Time of the last start. Fixes not newer than this don't count as moving and don't prove a
     * GPS signal.
     */
    private var lastFixTime: Long = 0
    private var pausedAt: Long = 0
    /**
     * Created by start when recordingEnabled is true; reset drops it.
     */
    private var trackRecorder: TrackCsvWriter? = null
    /**
     * Set after a smoothing pass and cleared on the next tick where smoothing isn't due, so the
     * 120 s timer alone controls how often smoothing runs.
     */
    private var altitudeUpdated = false
    /**
     * Starts at 0, so the first tick with tracked time smooths at once.
     */
    private var lastAltitudeSmoothing: Long = 0
    /**
     * Null when the system service isn't a LocationManager; checkGpsSignal then treats GPS as off.
     */
    private val locationManager: LocationManager?

    private var lowSpeed = true
    /**
     * True after an interval faster than 0.3 m/s that has a reported speed; pause clears it.
     */
    private var moving = false

    fun getState(): TrackingState {
        return state
    }

    /**
     * Listeners are told only on a real change, and only after the field is updated, so a listener
     * calling getState already sees the new state.
     */
    private fun setState(state: TrackingState) {
        val oldState = this.state
        if (oldState != state) {
            this.state = state
            for (listener in listeners) {
                listener.onStateChanged(oldState, this.state)
            }
        }
    }

    /**
     * Last signal state sent to listeners; checkGpsSignal notifies only when it changes.
     */
    private var gpsSignalMissing = false

    /**
     * Each read builds a new snapshot.
     */
    val bundle: DataCollectorBundle
        get() = buildBundle()

    val isRunning: Boolean
        get() = this.state == TrackingState.STARTED || this.state == TrackingState.PAUSED

    /**
     * Unsubscribes from all location sources but leaves the state and the tick running. A later
     * start or pause subscribes again.
     */
    fun stopLocationUpdates() {
        setLocationPriority(LocationPriority.NONE)
    }

    /**
     * Ends any current session first. stop sends the old data to listeners before reset clears it,
     * and only then are the saved counters copied back.
     */
    fun restore(
        dataCollectorBundle: DataCollectorBundle,
        trackingLocations: List<Location>,
        trackingState: TrackingState
    ) {
        stop()
        reset()

        trackLocations.addAll(trackingLocations)
        totalAscent = dataCollectorBundle.totalAscent
        totalDescent = dataCollectorBundle.totalDescent
        totalDistance = dataCollectorBundle.totalDistance
        movedDistance = dataCollectorBundle.movedDistance
        minAltitude = dataCollectorBundle.minAltitude
        maxAltitude = dataCollectorBundle.maxAltitude
        currentAltitude = dataCollectorBundle.currentAltitude
        currentSpeed = dataCollectorBundle.currentSpeed
        maxSpeed = dataCollectorBundle.maxSpeed
        averageSpeed = dataCollectorBundle.averageSpeed
        totalAverageSpeed = dataCollectorBundle.totalAverageSpeed
        acceleration = dataCollectorBundle.acceleration
        minutesPerMeter = dataCollectorBundle.minutesPerMeter
        averageMinutesPerMeter = dataCollectorBundle.averageMinutesPerMeter
        metersPerMinute = dataCollectorBundle.metersPerMinute
        averageMetersPerMinute = dataCollectorBundle.averageMetersPerMinute
        climbRate = dataCollectorBundle.climbRate
        bearing = dataCollectorBundle.bearing
        trackedMilliseconds = dataCollectorBundle.trackedMilliseconds
        recordedMilliseconds = dataCollectorBundle.recordedMilliseconds
        movedMilliseconds = dataCollectorBundle.movedMilliseconds
        pausedMilliseconds = dataCollectorBundle.pausedMilliseconds
        gpsAccuracy = dataCollectorBundle.gpsAccuracy
        gpsSignalStrength = dataCollectorBundle.gpsSignalStrength
        averageHeartRate = dataCollectorBundle.averageHeartRate
        maxHeartRate = dataCollectorBundle.maxHeartRate

        // Refills the altitude average with the newest track altitudes, walking backward and
        // stopping once the filter is full, so spike detection works right away.
        altitudeFilter = MovingAverage(20)
        for (i in trackingLocations.asReversed()) {
            altitudeFilter.add(i.altitude.toFloat())
            if (altitudeFilter.isFull) break
        }

        // The saved state is re-entered through start and pause, so the subscription, the tick and
        // the timestamps are set up fresh. If start returns early for lack of permission, the
        // state stays STOPPED and pause does nothing.
        when (trackingState) {
            TrackingState.STARTED -> start()
            TrackingState.PAUSED -> {
                start()
                pause()
            }
            TrackingState.STOPPED -> {}
        }
    }

    fun releaseLocationUpdates() {
        setLocationPriority(LocationPriority.NONE)
    }

    /**
     * pausedSinceMilliseconds is the live time since pause, or 0 unless PAUSED. Latitude and
     * longitude are 0.0 while the track is empty.
     */
    private fun buildBundle(): DataCollectorBundle {
        val bundle = DataCollectorBundle()
        bundle.totalAscent = totalAscent
        bundle.totalDescent = totalDescent
        bundle.totalDistance = totalDistance
        bundle.movedDistance = movedDistance
        bundle.minAltitude = minAltitude
        bundle.maxAltitude = maxAltitude
        bundle.currentAltitude = currentAltitude
        bundle.currentSpeed = currentSpeed
        bundle.maxSpeed = maxSpeed
        bundle.averageSpeed = averageSpeed
        bundle.totalAverageSpeed = totalAverageSpeed
        bundle.acceleration = acceleration
        bundle.minutesPerMeter = minutesPerMeter
        bundle.averageMinutesPerMeter = averageMinutesPerMeter
        bundle.metersPerMinute = metersPerMinute
        bundle.averageMetersPerMinute = averageMetersPerMinute
        bundle.climbRate = climbRate
        bundle.bearing = bearing
        bundle.trackedMilliseconds = trackedMilliseconds
        bundle.recordedMilliseconds = recordedMilliseconds
        bundle.movedMilliseconds = movedMilliseconds
        bundle.pausedMilliseconds = pausedMilliseconds
        val stateKnownAction = if (this.state == TrackingState.PAUSED)
            System.currentTimeMillis() - pausedAt
        else
            0L
        bundle.pausedSinceMilliseconds = stateKnownAction
        bundle.gpsAccuracy = gpsAccuracy
        bundle.gpsSignalStrength = gpsSignalStrength
        bundle.averageHeartRate = averageHeartRate
        bundle.maxHeartRate = maxHeartRate
        bundle.latitude =
            if (this.trackLocations.size > 0) this.trackLocations[this.trackLocations.size - 1].latitude else 0.0
        bundle.longitude =
            if (this.trackLocations.size > 0) this.trackLocations[this.trackLocations.size - 1].longitude else 0.0
        bundle.isLowSpeed = this.lowSpeed
        bundle.isMoving = this.moving
        return bundle
    }

    /**
     * changes the priority to High/Medium; or unregisters it entirely (None)
     *
     * @param priority
     */
    private fun setLocationPriority(priority: LocationPriority) {
        // A source supplied by config replaces the two shared LiveData sources. For that source,
        // HIGH means observe it, and MEDIUM or NONE both mean stop observing it.
        val latestLocation = config.latestLocation
        if (latestLocation == null) {
            when (priority) {
                // The balanced subscription is removed before the high-accuracy one is added, so
                // only one shared source feeds processLocation.
                LocationPriority.HIGH -> {
                    BalancedLocationLiveData.getInstance(context).removeObserver(this)
                    HighAccuracyLocationLiveData.getInstance(context)
                        .observeForever(this)
                }

                LocationPriority.MEDIUM -> {
                    BalancedLocationLiveData.getInstance(context).observeForever(this)
                    HighAccuracyLocationLiveData.getInstance(context).removeObserver(this)
                }

                LocationPriority.NONE -> {
                    BalancedLocationLiveData.getInstance(context).removeObserver(this)
                    HighAccuracyLocationLiveData.getInstance(context).removeObserver(this)
                }
            }
        } else {
            if (priority != LocationPriority.HIGH)
                latestLocation.removeObserver(this)
            else
                latestLocation.observeForever(this)
        }
    }

    /**
     * Clears all session data, but not the listeners, the state, the tick or the subscriptions;
     * callers handle those. Heart-rate values become NaN to mark that there is no sample yet.
     */
    private fun reset() {
        trackRecorder = null
        trackLocations.clear()
        lastLocation = null
        lastAltitudeLocation = null
        startTime = 0
        lastFixTime = 0
        pausedAt = 0
        recentLocations.clear()
        altitudeUpdated = false
        lowSpeed = true
        moving = false
        gpsSignalMissing = false
        totalAscent = 0.0
        totalDescent = 0.0
        totalDistance = 0.0
        movedDistance = 0.0
        minAltitude = 0.0
        maxAltitude = 0.0
        currentAltitude = 0.0
        cachedAltitude = null
        currentSpeed = 0.0
        maxSpeed = 0.0
        averageSpeed = 0.0
        totalAverageSpeed = 0.0
        acceleration = 0.0
        minutesPerMeter = 0.0
        averageMinutesPerMeter = 0.0
        metersPerMinute = 0.0
        averageMetersPerMinute = 0.0
        climbRate = 0.0
        bearing = 0f
        recordedMilliseconds = 0
        trackedMilliseconds = 0
        movedMilliseconds = 0
        pausedMilliseconds = 0
        gpsAccuracy = 0f
        gpsSignalStrength = 0
        altitudeFilter.reset()
        speedFilter.reset()
        maxHeartRate = Double.NaN
        averageHeartRate = Double.NaN
        heartRateSamples = 0
        previousAltitude = Double.NaN
    }

    /**
     * Without either fine or coarse location permission it returns and nothing changes. Called
     * while PAUSED, it resumes: counters are kept, and the tick baseline and lastFixTime move to
     * now.
     */
    fun start() {
        if (this.state == TrackingState.STARTED) return

        if ((ActivityCompat.checkSelfPermission(
                context,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) &&
            (ActivityCompat.checkSelfPermission(
                context,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED)
        ) {
            return
        }

        // A recorder from an earlier start in the same session is reused.
        if (this.trackRecorder === null && recordingEnabled) {
            this.trackRecorder = TrackCsvWriter(context)
        }

        // start tracking
        setLocationPriority(LocationPriority.HIGH)
        // lastFixTime marks the session start for checkGpsSignal and the moving test in
        // processLocation.
        startTime = System.currentTimeMillis()
        lastFixTime = System.currentTimeMillis()
        // Removes the pending tick so that resuming does not leave two tick chains posting.
        tickRunnable?.let { handler.removeCallbacks(it) }

        // Runs onTick, then reposts itself one second later until stop removes it.
        tickRunnable = object : Runnable {
            override fun run() {
                onTick()
                handler.postDelayed(
                    this,
                    TimeUnit.SECONDS.toMillis(1)
                )
            }
        }

        // The first tick runs as soon as the looper gets to it, with msecs close to 0.
        handler.post(tickRunnable!!)
        setState(TrackingState.STARTED)
        notifyDataUpdated()
    }

    /**
     * Only acts from STARTED. Ticks keep running and add to pausedMilliseconds, and
     * processLocation ignores fixes. With the shared sources the balanced one stays subscribed;
     * with a config source the subscription is dropped.
     */
    fun pause() {
        if (this.state != TrackingState.STARTED) {
            return
        }
        setState(TrackingState.PAUSED)

        // stopped moving
        moving = false;
        pausedAt = System.currentTimeMillis()

        // overwrite the priority and save battery while paused
        setLocationPriority(LocationPriority.MEDIUM)

        // notify callers
        notifyDataUpdated()
    }

    /**
     * Listeners get a last data and track update before reset clears everything.
     */
    fun stop() {
        if (this.state == TrackingState.STOPPED) {
            return
        }
        setState(TrackingState.STOPPED)
        setLocationPriority(LocationPriority.NONE)

        // stop the tick-timer
        tickRunnable?.let { handler.removeCallbacks(it) }

        // notify caller of the lastest updates before removing them
        notifyDataUpdated()
        notifyLocationsUpdated()
        reset()
    }

    // Calculate derived values such as acceleration based on the last 15 seconds of location data
    private fun onTick() {
        // msecs is the time since the previous tick, or since start for the first tick, so
        // recorded and paused time grow in roughly one-second steps.
        val now = System.currentTimeMillis()
        val msecs = now - startTime
        startTime = now
        if (this.state == TrackingState.PAUSED) {
            pausedMilliseconds += msecs

            // update caller
            notifyDataUpdated()

            return
        }

        // Tick time counts as recorded only in STARTED, because ticks are removed in STOPPED.
        recordedMilliseconds += msecs

        // purge entries from the recentLocations list which are older than x seconds.
        var oldestTime = 0L
        // Fixes are appended in time order, so removing from the front until one is younger than
        // 15 s leaves the window. If the list empties, oldestTime is left at the last removed
        // fix's time.
        while (recentLocations.size > 0) {
            oldestTime = recentLocations[0].time
            if (oldestTime > now - SPEED_CURRENT_MILLISECONDS) {
                break
            } else {
                recentLocations.removeAt(0)
            }
        }

        var startAltitude = 0.0
        var endAltitude = 0.0
        var endDistance = 0.0
        var rollingDistance = 0.0
        var latestTime = 0L
        var startSpeed = 0.0
        var endSpeed = 0.0
        if (recentLocations.size >= 2) {
            // set the last location
            val last = recentLocations[recentLocations.size - 1]
            latestTime = last.time
            endAltitude = last.altitude
            endSpeed = if (last.hasSpeed()) last.speed.toDouble() else 0.0

            // Walks backward from the second-newest fix, adding each segment to the next newer
            // fix. Since older points come later, startSpeed and startAltitude end as the oldest
            // values inside their windows. Example: fixes at -10, -1.5 and 0 s. endDistance holds
            // only the -1.5→0 segment, and startSpeed is the speed of the -1.5 s fix.
            // rollingDistance holds both segments, and startAltitude is the altitude of the -10 s
            // fix.
            for (i in recentLocations.size - 2 downTo 0) {
                val location = recentLocations[i]
                // age of this point in seconds
                val locationAge = (location.time - latestTime) / 1000.0
                // The limits of -2 and -15 are compared against seconds. Only points within 2
                // s (end values) or 15 s (start altitude, rollingDistance, oldestTime) of the
                // newest fix are counted.
                if (locationAge >= -2) {
                    startSpeed = if (location.hasSpeed()) location.speed.toDouble() else 0.0
                    endDistance += location.distanceTo(recentLocations[i + 1])
                }
                if (locationAge >= -15) {
                    startAltitude = location.altitude
                    rollingDistance += location.distanceTo(recentLocations[i + 1])
                    oldestTime = location.time
                }
            }
        }

        // Calculate acceleration from the most recent locations
        if (endDistance != 0.0 && startSpeed != endSpeed) {
            // Compute horizontal acceleration from two speed measurements: a = (v2^2 - v1^2) / (2 * d)
            val a = (endSpeed.pow(2.0) - startSpeed.pow(2.0)) / (2 * endDistance)
            if (abs(a) > 0.01) {
                acceleration = 0.6 * a + 0.4 * acceleration // poor man's low pass filter
            }
        } else {
            acceleration = 0.0
        }

        // Climb rate
        var climb = 0.0
        // Needs more than 0.25 m of change; otherwise the rate becomes 0. Example: 3 m over 30000
        // ms gives 3 / 0.5 = 6 m/min, times CLIMB_THRESHOLD 0.1 is 0.6, plus 0.4 of the previous
        // rate.
        val gainedAltitude = endAltitude - startAltitude
        val ageMillis = latestTime - oldestTime
        if (abs(gainedAltitude) > 0.25 && ageMillis > 1) {
            climb = gainedAltitude / (ageMillis / 60000.0) * CLIMB_THRESHOLD + 0.4 * climbRate
        }
        climbRate = climb

        // no need to crunch the rest of the numbers below if we are HAVE NOT moved or are going "very" slow.
        if (this.currentSpeed > 0) {
            if (movedMilliseconds > 0) {
                val speed =
                    movedDistance / ((movedMilliseconds / 1000.0)) // average speed in m/s
                // An average below 0 or above 1000 m/s is stored as 0.
                averageSpeed = if (speed < 0 || speed > 1000) 0.0 else speed
            }

            if (rollingDistance > 0) {
                // Example: 40 m over a 15000 ms window gives (15000 / 60000) / 40 = 0.00625 min/m.
                // With PACE_THRESHOLD 0.1, the stored pace moves 10% of the way toward that value.
                val mpm =
                    ((latestTime - oldestTime) / 60000.0) / (rollingDistance)
                minutesPerMeter = (1.0 - PACE_THRESHOLD) * minutesPerMeter + PACE_THRESHOLD * mpm
                metersPerMinute = 1.0 / minutesPerMeter
            }
        } else {
            currentSpeed = 0.0
            minutesPerMeter = 0.0
            metersPerMinute = 0.0
            acceleration = 0.0
            climbRate = 0.0
        }

        // Whole-track averages use fix time (trackedMilliseconds), not tick time. They wait until
        // both time and distance are positive, so nothing divides by zero.
        if (trackedMilliseconds > 0 && this.totalDistance > 0) {
            totalAverageSpeed =
                (this.totalDistance / (trackedMilliseconds / 1000.0)) // m/s
            averageMinutesPerMeter =
                (trackedMilliseconds / (1000.0 * 60.0)) / (this.totalDistance) // min/m
            averageMetersPerMinute = 1.0 / averageMinutesPerMeter // m/min
        }

        // Gates maxSpeed until the track passes 10 s and 50 m.
        if (trackedMilliseconds > MIN_TRACK_MILLISECONDS && this.totalDistance > MIN_TRACK_DISTANCE) {
            maxSpeed = Math.max(maxSpeed, currentSpeed)
        }

        // Altitude smoothing
        if (trackedMilliseconds > 0 &&
            lastAltitudeSmoothing < (now - ALTITUDE_SMOOTHING_TIMER)
        ) {
            if (!altitudeUpdated) {
                smoothAltitude()
                Log.d("DataCollector", "Updated altitude with the jenssche algorithm...")
                altitudeUpdated = true
                lastAltitudeSmoothing = now
            }
        } else {
            altitudeUpdated = false
        }

        // notify the listeners
        notifyDataUpdated()

        checkGpsSignal()
    }

    /**
     * Reports GPS as missing when the GPS provider is off, or when the last accepted fix is newer
     * than start but older than one minute. Until such a fix arrives, an enabled provider counts
     * as not missing. Outside STARTED, or with location turned off entirely, the last reported
     * state is kept.
     */
    private fun checkGpsSignal() {
        if (this.state != TrackingState.STARTED) return

        if (!LocationProvider.isLocationEnabled(context)) return

        // A missing LocationManager counts as GPS off.
        val isGPIEnabled = locationManager != null && locationManager.isProviderEnabled(
            LocationManager.GPS_PROVIDER
        )

        var isGPSSignalMissing = !isGPIEnabled

        if (isGPIEnabled) {
            val lastFix = lastLocation?.time ?: this.lastFixTime

            // we know that at least one fix has been received
            if (lastFix > this.lastFixTime) {
                // compare fix to oneMinute PeriodInMilliseconds
                isGPSSignalMissing =
                    (System.currentTimeMillis() - lastFix > TimeUnit.MINUTES.toMillis(1))
            }
        }

        if (isGPSSignalMissing != this.gpsSignalMissing) {
            this.gpsSignalMissing = isGPSSignalMissing

            for (listener in listeners) {
                listener.onGPSSignalStateChanged(this.gpsSignalMissing, isGPIEnabled)
            }
        }
    }

    /**
     * Cleans the altitude, appends the fix to the track and updates totalDistance, with reversal
     * filtering once STABILITY_WINDOW points exist. It then updates the speed-threshold state and
     * heart rate, and pushes the track to listeners. It changes the passed Location's altitude in
     * place, which also affects the fix already in recentLocations and lastLocation.
     */
    private fun addLocation(location: Location) {
        if (location.hasAltitude()) {
            val lastAltitudeLocation = this.lastAltitudeLocation
            if (lastAltitudeLocation != null &&
                altitudeFilter.isFull
            ) {
                // An altitude counts as a spike when all three hold: it is more than 30 m from the
                // average, more than 10 m from the last accepted altitude, and within 5 s of it. A
                // spike is replaced by the average and does not become the new reference. Example:
                // average 100, last accepted 102, new 140 three seconds later, so the altitude
                // becomes 100.
                if ((abs(location.altitude - altitudeFilter.average) > 30
                            && abs(location.altitude - lastAltitudeLocation.altitude) > 10
                            && (location.time - lastAltitudeLocation.time) <= 5000)
                ) {
                    location.altitude = altitudeFilter.average.toDouble()
                } else {
                    this.lastAltitudeLocation = location
                }
            } else {
                this.lastAltitudeLocation = location
            }

            // Every altitude, spike-corrected or not, is then fed to the filter and replaced by
            // the value add returns.
            location.altitude = altitudeFilter.add(location.altitude.toFloat()).toDouble()
        } else {
            // With no altitude, the fix copies one from the track: the last stored altitude while
            // the filter is not full, otherwise the average. On Android, assigning altitude also
            // sets hasAltitude, so later checks treat the copied value as real.
            if (!altitudeFilter.isFull) {
                // we have no average
                val lastLocationWithAltitude = trackLocations.lastOrNull { it.hasAltitude() }

                if (lastLocationWithAltitude != null) {
                    location.altitude = lastLocationWithAltitude.altitude
                }
            } else {
                // take the rolling average
                location.altitude = altitudeFilter.average.toDouble()
            }
        }

        trackLocations.add(location)

        // Until the track has 4 points, each new segment is simply added; a segment over 600 m is
        // treated as a jump and adds 0.
        if (trackLocations.size < (STABILITY_WINDOW)) {
            if (trackLocations.size >= 2) {
                // we have at least 2 points, so take twice the distance
                // but always get the last point + 2 previous
                val previousLocation = trackLocations[trackLocations.size - 2]
                var distance =
                    (trackLocations[trackLocations.size - 1].distanceTo(previousLocation)).toDouble()
                if (distance < 0 || distance > 600.0) {
                    distance = 0.0
                }
                totalDistance += distance
            }
        } else {
            // always keep the last point
            val lastLocation = trackLocations[trackLocations.size - 1]

            // take care of the (trackSize - 1) -> we actually added a new item to the list
            val currentTrackLocation = trackLocations[trackLocations.size - 2]
            val previousTrackLocation = trackLocations[trackLocations.size - 3]

            // stability calculated from the last 3 points
            val oldBearing = currentTrackLocation.bearingTo(lastLocation).toDouble()
            val referenceBearing = previousTrackLocation.bearingTo(currentTrackLocation).toDouble()
            val forwardBearingChange = normalizeAngle(oldBearing - referenceBearing)

            val wrapBackDistance = currentTrackLocation.distanceTo(lastLocation).toDouble()
            val removePointDistance = previousTrackLocation.distanceTo(lastLocation).toDouble()

            // Starts from the previous length plus the new segment N-1→N.
            var trackLength = totalDistance + wrapBackDistance

            // basic filter, this is the real workhorse
            val maxBackPeek =
                max(OPTIMIZATION_MIN_WRAP, OPTIMIZATION_MULTIPLIER_WRAP * currentSpeed)
            val maxBackPeekDumb = min(
                OPTIMIZATION_MAX_DUMB_WRAP, OPTIMIZATION_MULTIPLIER_DUMB_WRAP * currentSpeed
            )

            if (removePointDistance < maxBackPeek ||
                (abs(oldBearing) < 10.0
                        && removePointDistance < maxBackPeekDumb)
            ) {
                // the line is nearly paralel with the direction we are heading to
                // -> this is a reversal on the same track
                trackLocations.removeAt(trackLocations.size - 2)

                // The segments N-2→N-1 and N-1→N are replaced by the direct segment N-2→N.
                trackLength = trackLength - wrapBackDistance -
                        previousTrackLocation.distanceTo(currentTrackLocation) +
                        removePointDistance
            } else {
                // more advanced filters at work
                val olderTrackLocation = trackLocations[trackLocations.size - 4]
                val olderBearing = olderTrackLocation.bearingTo(previousTrackLocation).toDouble()
                val olderBearingChange = normalizeAngle(referenceBearing - olderBearing)
                // Despite the name, this sums the two bearing changes, in degrees.
                val backWrapTotalDistance = olderBearingChange + forwardBearingChange

                // less restrictive thresholds based on the heading we are headed
                val lowerThreshold =
                    min(
                        OPTIMIZATION_MAX_SUSPICIOUS_WRAP,
                        OPTIMIZATION_MULTIPLIER_SUSPICIOUS_WRAP * currentSpeed
                    )

                // A zig-zag is removed when all of these hold: N lies within min(20, 10·speed) m
                // of N-3, the average bearing change is under 10°, both bearings are under 30° in
                // absolute value, and the two changes have opposite signs. Then N-1 and N-2 go,
                // and the direct segment N-3→N replaces the three segments between them. Example:
                // at 1 m/s, N must lie within 10 m of N-3.
                if (lastLocation.distanceTo(olderTrackLocation)
                        .toDouble() < lowerThreshold &&
                    abs(backWrapTotalDistance / 2) < 10.0
                ) {
                    if (abs(oldBearing) < 30.0
                        && abs(referenceBearing) < 30.0 && abs(backWrapTotalDistance) < 10.0
                    ) {
                        val bw = forwardBearingChange < 0.0 && olderBearingChange > 0.0
                        val fw = forwardBearingChange > 0.0 && olderBearingChange < 0.0

                        if (bw || fw) {
                            // remove point at N-1
                            trackLocations.removeAt(trackLocations.size - 2)

                            // remove point at N-1 again, this is now the old N-2
                            trackLocations.removeAt(trackLocations.size - 2)

                            // distance 2-3 -> 4-5 and 1-3 -> 1-4
                            trackLength = trackLength - wrapBackDistance -
                                    previousTrackLocation.distanceTo(currentTrackLocation) -
                                    olderTrackLocation.distanceTo(previousTrackLocation) +
                                    olderTrackLocation.distanceTo(lastLocation)
                        }
                    }
                }
            }

            // A negative length is stored as 0.
            totalDistance = if (trackLength < 0) 0.0 else trackLength
        }

        // check for thresholds (notify listeners only if we have speed information)
        if (location.hasSpeed()) {
            val avgSpeed = speedFilter.add(location.speed)
            if (!java.lang.Float.isNaN(avgSpeed)) {
                if (avgSpeed > HIGH_SPEED_THRESHOLD && lowSpeed) {
                    for (l in listeners) {
                        l.onTrackingThresholdCrossed(false)
                    }
                    lowSpeed = false
                } else if (avgSpeed < LOW_SPEED_THRESHOLD && !lowSpeed) {
                    for (l in listeners) {
                        l.onTrackingThresholdCrossed(true)
                    }
                    lowSpeed = true
                }
            }
        }

        updateHeartRate(location)

        // notify the listeners about the location change
        notifyLocationsUpdated()
    }

    /**
     * Reads a double under the "heartrate" key of the fix's extras, skipping a missing key or a
     * NaN value. The mean is incremental: with p = 1/n, the new mean is (1 - p)·mean + p·sample.
     * Example: mean 120 after three samples and a fourth of 140 gives 0.75·120 + 0.25·140 = 125.
     */
    private fun updateHeartRate(location: Location) {
        val extras = location.extras ?: return
        if (!extras.containsKey("heartrate")) {
            return
        }

        val heartRate = extras.getDouble("heartrate")
        if (heartRate.isNaN()) {
            return
        }

        heartRateSamples++

        val p = 1.0 / heartRateSamples.toDouble()
        averageHeartRate = if (averageHeartRate.isNaN())
            heartRate
        else
            ((1.0 - p) * averageHeartRate + p * heartRate)
        maxHeartRate =
            if (!maxHeartRate.isNaN()) Math.max(heartRate, maxHeartRate) else heartRate
    }

    /**
     * Entry point for every fix. It drops null fixes, fixes outside STARTED, fixes older than the
     * last stored point, and fixes with no accuracy or worse than 250 m. It then grades the
     * signal, applies a settling period and a jump filter, and updates moved time and distance.
     * Finally it stores the fix if it lies far enough from the last stored point.
     */
    fun processLocation(location: Location?) {
        if (location == null) {
            return
        }
        if (this.state != TrackingState.STARTED) {
            return
        }

        // basic sanity check
        val recent = if (trackLocations.size > 0)
            trackLocations[trackLocations.size - 1]
        else
            null
        // A fix that goes back in time relative to the last stored point is dropped; an equal
        // timestamp passes.
        if (location.time - (if (recent != null) recent.time else 0) < 0) {
            return
        }

        // drop locations with accuracy of over 250.00 meters
        if (!location.hasAccuracy() || location.accuracy > 250.00) {
            // A poor fix also clears the altitude average, so spike detection restarts after bad
            // signal.
            altitudeFilter.reset()
            return
        }

        // The recorder receives every fix that reaches this point, including fixes rejected by the
        // later checks.
        this.trackRecorder?.appendLocation(location, trackLocations, altitudeFilter.average)

        // Example: accuracy 20 m gives 3 bars, and 60 m gives 1.
        if (location.accuracy < 11f) {
            gpsSignalStrength = 4
        } else if (location.accuracy < 26f) {
            gpsSignalStrength = 3
        } else if (location.accuracy < 51f) {
            gpsSignalStrength = 2
        } else if (location.accuracy < 100f) {
            gpsSignalStrength = 1
        } else {
            // accuracy of over 100m (but less than 250) gets a 0
            gpsSignalStrength = 0
        }


        // we have 3 or 4 Bars -> add the location to the track, otherwise wait
        if (gpsSignalStrength < 3 &&
            recordedMilliseconds < ADD_MIN_RECORD_MILLISECONDS
        ) {
            return
        }

        // sometimes we get a location with 0 altitude and no coordinates
        // just filter them out
        if (location.hasAltitude() && location.altitude == 0.0) {
            return
        }

        val lastLocation = this.lastLocation
        // The first fix of a session has no reference point, so it adds no time and leaves moving
        // unchanged.
        if (lastLocation != null) {
            val distance = lastLocation.distanceTo(location)
            val trackingInterval = location.time - lastLocation.time
            if (trackingInterval > 0) {
                trackedMilliseconds += trackingInterval
            }

            // intervalSpeed is the distance divided by the converted interval, and 0 when the
            // converted value is not positive.
            val millis = ConverterFactory.durationConverter.millisecondsToSeconds(trackingInterval)
            var intervalSpeed = if (millis > 0) distance / millis else 0.0

            // a location more therein 100 meters away from the last one is definitely too fast for a
            // human; also, if the interval is less than 30 seconds, we require a valid bearing
            if (distance > FILTERING_MIN_DISTANCE &&
                trackingInterval < FILTERING_MIN_INTERVAL &&
                ((location.hasBearing() && location.bearing == -1f) ||
                        java.lang.Double.isNaN(intervalSpeed) ||
                        intervalSpeed > 2 * maxSpeed ||
                        intervalSpeed > 5 * averageSpeed)
            ) {
                return
            }

            // Adds twice the altitude change to the distance, for the moving test only;
            // movedDistance still receives the horizontal distance. Example: 10 m horizontal with
            // a 2 m altitude change counts as 14 m.
            if (lastLocation.hasAltitude() && location.hasAltitude()) {
                // enhance the distance by taking slope into account
                val slopeDistance = 2 * abs(lastLocation.altitude - location.altitude).toFloat() + distance
                intervalSpeed = if (millis > 0) (slopeDistance / millis) else 0.0
            }

            // We have distance traveled and the interval, take the last know outsideLocation before this one and check if the speed above a certain threshold
            if ((lastLocation.time > lastFixTime) && location.hasSpeed() &&
                intervalSpeed > MIN_SPEED_MOVING_THRESHOLD
            ) {
                // this is a movement-y interval, take the speed factor into the account
                moving = true
                movedMilliseconds += trackingInterval

                if (movedMilliseconds > trackedMilliseconds) {
                    movedMilliseconds = trackedMilliseconds
                    Log.e(
                        javaClass.getName(),
                        "The moved milliseconds should never be larger than the recorded ones"
                    )
                }

                movedDistance += distance.toDouble()

                if (movedDistance > this.totalDistance) {
                    movedDistance = this.totalDistance
                    Log.d(
                        javaClass.getName(),
                        "The moved distance should never be larger than the total distance"
                    )
                }
            } else {
                moving = false
            }
        }

        // Fixes that passed the filters become the reference even when too close to be stored.
        this.lastLocation = location
        bearing = location.bearing
        currentSpeed = if (location.hasSpeed()) location.speed.toDouble() else 0.0

        recentLocations.add(location)

        gpsAccuracy = location.accuracy

        // Add a new entry to our tracking list if one of there conditions are true:
        // - we have no history
        // - the location is more then trackerConfiguration.minDistanceBetweenPoints away
        if ((trackLocations.size == 0
                    || location.distanceTo(trackLocations.last()) > config.threshold)
        ) {
            addLocation(location)

            if ((trackLocations.size > 1)) {
                if (trackLocations[trackLocations.size - 1].hasAltitude()
                    &&
                    trackLocations[trackLocations.size - 2].hasAltitude()
                ) {
                    if ((trackLocations[trackLocations.size - 1].accuracy) <= 250.00
                        &&
                        (trackLocations[trackLocations.size - 2].accuracy) <= 250.00
                    ) {
                        val deltaAltitude = trackLocations[trackLocations.size - 1].altitude -
                                trackLocations[trackLocations.size - 2].altitude
                    }
                }
            }

            // Returning here skips the final notifyDataUpdated; addLocation has already sent the
            // track.
            val latestTrackLocation = trackLocations[trackLocations.size - 1]
            if (!latestTrackLocation.hasAccuracy()
                || latestTrackLocation.accuracy < 0
                || !latestTrackLocation.hasAltitude()
            ) {
                // we don't have accuracy or a proper altitude
                return
            }

            if (latestTrackLocation.accuracy <= 250.00) {
                currentAltitude = latestTrackLocation.altitude
                // Because 0.0 marks the value as unset, the first stored altitude becomes the
                // minimum.
                minAltitude = if (minAltitude != 0.0) min(
                    minAltitude,
                    currentAltitude
                ) else currentAltitude
                maxAltitude = max(maxAltitude, currentAltitude)
            }

            // Called for every stored point with an altitude, so the running ascent and descent
            // stay current between smoothing passes.
            accumulateAltitude(currentAltitude)
        }

        // notify listeners
        notifyDataUpdated()
    }

    /**
     * Duplicates are ignored. A new listener at once receives a snapshot, the live track list (not
     * a copy, so it grows as points are added) and the current low-speed flag.
     */
    fun addListener(listener: DataCollectorListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)

            // let the new listener know about all the current values
            listener.onDataUpdated(bundle)
            listener.onLocationsUpdated(trackLocations)
            listener.onTrackingThresholdCrossed(lowSpeed)
        }
    }

    fun removeListener(listener: DataCollectorListener) {
        listeners.remove(listener)
    }

    /**
     * One bundle instance is shared by all listeners.
     */
    private fun notifyDataUpdated() {
        val bundle = buildBundle()
        for (listener in listeners) {
            listener.onDataUpdated(bundle)
        }
    }

    /**
     * Passes the live track list, not a copy.
     */
    private fun notifyLocationsUpdated() {
        val locations: MutableList<Location> = trackLocations
        for (listener in listeners) {
            listener.onLocationsUpdated(locations)
        }
    }

    /**
     * Recomputes totalAscent and totalDescent from the whole track with 30 m hysteresis, replacing
     * the running totals. Height changes pile up in delta and are committed as ascent at the upper
     * bound or at maxAltitude, and as descent at the lower bound or at minAltitude. Example:
     * altitudes 100, 60, 75, 70, none at the extremes. The drop commits 40 m of descent and raises
     * the ascent bound to 30 m. The +15 and -5 that follow stay pending, and the leftover +10 is
     * added as ascent.
     */
    private fun smoothAltitude() {
        if (trackLocations.size < 2) {
            return
        }

        var trackingAscent = 0.0
        var trackingDescent = 0.0
        var delta = 0.0

        // hysteresis bounds: after an ascent a descent must exceed the threshold and vice versa
        var upperThreshold = 0.0
        var lowerThreshold = 0.0

        var i = 1
        while (i < trackLocations.size) {
            if (trackLocations[i].hasAltitude() && trackLocations[i - 1].hasAltitude()) {
                // The altitude of point i is compared against maxAltitude and minAltitude to force a
                // commit at the extremes.
                val pointAltitude = trackLocations[i].altitude
                delta += pointAltitude - trackLocations[i - 1].altitude

                if (delta >= upperThreshold || pointAltitude == maxAltitude) {
                    trackingAscent += delta
                    delta = 0.0
                    upperThreshold = 0.0
                    lowerThreshold = -ALTITUDE_SMOOTHING_THRESHOLD
                } else if (delta <= lowerThreshold || pointAltitude == minAltitude) {
                    trackingDescent += abs(delta)
                    delta = 0.0
                    upperThreshold = ALTITUDE_SMOOTHING_THRESHOLD
                    lowerThreshold = 0.0
                }
            }

            i++
        }

        totalAscent = if (delta > 0) (trackingAscent + delta) else trackingAscent
        totalDescent = if (delta < 0) (trackingDescent + abs(delta)) else trackingDescent

        // Resets the baseline so the next stored altitude starts a fresh comparison for
        // accumulateAltitude.
        previousAltitude = Double.NaN

        notifyDataUpdated()
    }

    /**
     * Adds steps larger than 1 m and moves the baseline only then, so slow drift adds up until it
     * passes 1 m. Example: baseline 100, then 100.6 (ignored), then 101.3, which adds 1.3 m of
     * ascent and makes 101.3 the new baseline.
     */
    private fun accumulateAltitude(currentAltitude: Double) {
        val deltaAltitude = currentAltitude - previousAltitude
        if (!java.lang.Double.isNaN(deltaAltitude)) {
            if (deltaAltitude > 1.00) {
                totalAscent += deltaAltitude
                previousAltitude = currentAltitude
            } else if (deltaAltitude < -1.00) {
                totalDescent -= deltaAltitude
                previousAltitude = currentAltitude
            }
        } else {
            previousAltitude = currentAltitude
        }
    }

    /**
     * Forces the value of the input angle to be between -180 and 180 degrees.
     *
     * @param angle An angle.
     * @return An equivalent value between -180 and 180.
     */
    private fun normalizeAngle(angle: Double): Double {
        // Example: 350 becomes -10 and -190 becomes 170; the loops handle any multiple of 360.
        var normalized = angle
        while (normalized > 180.0) {
            normalized -= 360.0
        }
        while (normalized < -180.0) {
            normalized += 360.0
        }

        return normalized
    }

    override fun onChanged(location: Location) {
        // called from the LiveData
        processLocation(location)
    }

    companion object {
        private const val MIN_TRACK_MILLISECONDS = 10000L // 10 s

        private const val MIN_TRACK_DISTANCE = 50.0 // 50m

        private const val MIN_SPEED_MOVING_THRESHOLD = .3 // m/s

        /**
         * Set in init by converting 14 and 7 km/h with the speed converter. The gap between the
         * two keeps lowSpeed from flapping.
         */
        private val HIGH_SPEED_THRESHOLD: Double
        private val LOW_SPEED_THRESHOLD: Double

        /**
         * Used both to purge recentLocations and to bound the windows in onTick.
         */
        private const val SPEED_CURRENT_MILLISECONDS =
            15 * 1000.0 // 15 s used to calculate speed, climb and acceleration
        private const val PACE_THRESHOLD = 0.1 // percentage of the paceThreshold moving average
        private const val CLIMB_THRESHOLD =
            0.1 // percentage of the climbThreshold moving average
        private const val ALTITUDE_SMOOTHING_TIMER =
            (60 * 2 * 1000).toLong() // 120 s between each smoothing

        /**
         * Track size from which addLocation switches from plain summing to the reversal filters,
         * which look back up to three points.
         */
        private const val STABILITY_WINDOW = 4
        private const val OPTIMIZATION_MIN_WRAP =
            5.0 // m/s (the distance between the next point and the last-1 point
        private const val OPTIMIZATION_MAX_DUMB_WRAP =
            200.0 // m/s(the distance between the next point and the last-1 point
        private const val OPTIMIZATION_MAX_SUSPICIOUS_WRAP =
            20.0 // m/s (the distance between the next point and the last-2 point

        /**
         * Multiplied by currentSpeed in m/s to give distances in meters. Example at 3 m/s: 15 m
         * for the wrap check, 45 m for the dumb check, and 30 m capped to 20 m for the suspicious
         * check.
         */
        private const val OPTIMIZATION_MULTIPLIER_WRAP = 5
        private const val OPTIMIZATION_MULTIPLIER_DUMB_WRAP = 15
        private const val OPTIMIZATION_MULTIPLIER_SUSPICIOUS_WRAP = 10

        private const val ADD_MIN_RECORD_MILLISECONDS =
            (4 * 1000).toLong() // Wait 4 seconds for the signal to settle
        private const val FILTERING_MIN_DISTANCE = 100f
        private const val FILTERING_MIN_INTERVAL =
            (30 * 1000).toLong() // 30 s
        /**
         * Height change needed to commit a turn in smoothAltitude: after an ascent, a descent must
         * reach 30 m, and after a descent, an ascent must.
         */
        private const val ALTITUDE_SMOOTHING_THRESHOLD = 30.0 // smoothing threshold, 30 m

        init {
            HIGH_SPEED_THRESHOLD = ConverterFactory.speedConverter.kilometersPerHourToMetersPerSecond(14.0)
            LOW_SPEED_THRESHOLD = ConverterFactory.speedConverter.kilometersPerHourToMetersPerSecond(7.0)
        }
    }

    init {
        this.context = context

        // The safe cast leaves the field null instead of throwing when the service is missing.
        locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    }
}
