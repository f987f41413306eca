/*
 * Logs location fixes to a CSV file in the app's external files directory, one row per fix. The
 * constructor picks a file name stamped with the creation time to the second and writes the header
 * row. appendLocation then formats each fix into a matching 14-column row and hands it to
 * appendText, which opens, appends to and closes the file on each call. When no external directory
 * is available, no path is set and every append returns false.
 */
package com.zendelix.datacollector

import android.content.Context
import android.location.Location
import android.os.Build
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TrackCsvWriter(context: Context) {

    private var outputPath: String? = null

    init {
        createOutputFile(context)
    }

    /**
     * Distance, interval and computed speed stay 0 unless the list holds at least two entries, and
     * only its last entry is compared with the new fix. The interval is in milliseconds, so
     * computedSpeed is in meters per millisecond: 5 m over 1000 ms gives 0.005. Equal timestamps
     * divide by zero in double arithmetic, which yields Infinity or NaN rather than an exception.
     */
    fun appendLocation(location: Location, previousLocations: List<Location>?, bearing: Float): Boolean {
        // If there aren't enough previous locations: No interesting values
        var timeInterval = 0.0
        var distance = 0.0
        var computedSpeed = 0.0
        if (previousLocations != null && previousLocations.size > 1) {
            val lastLocation = previousLocations[previousLocations.size - 1]
            timeInterval = (location.time - lastLocation.time).toDouble()
            distance = location.distanceTo(lastLocation).toDouble()
            computedSpeed = distance / timeInterval
        }

        // Locale.US keeps the decimal point a dot, so numbers never contain the comma used as the
        // column separator. Missing accuracy, vertical accuracy and speed are written as -1, and
        // missing bearing and altitude as 0. Vertical accuracy needs API 26. The eighth column
        // receives the bearing argument, and the last two columns are always -1.
        val isoLocation = String.format(
            Locale.US,
            "%f,%f,%f,%f,%f,%f,%f,%f,%d,%f,%f,%f,%d,%d\n",
            location.latitude,
            location.longitude,
            if (location.hasAccuracy()) location.accuracy else -1.0f,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) location.verticalAccuracyMeters else -1.0f,
            if (location.hasBearing()) location.bearing else 0.0f,
            if (location.hasSpeed()) location.speed else -1.0f,
            if (location.hasAltitude()) location.altitude else 0.0,
            bearing,
            location.time,
            distance,
            timeInterval,
            computedSpeed,
            -1,
            -1)

        return appendText(isoLocation)
    }

    // Sets the output path in the external files directory and writes the CSV header
    private fun createOutputFile(context: Context?) {
        val timestamp = SimpleDateFormat("yyyy-MM-dd-HH.mm.ss", Locale.GERMANY).format(Calendar.getInstance().time)

        val directory = context?.getExternalFilesDir(null)
        if (directory != null) {
            // Two writers created within the same second get the same path and append to one file.
            outputPath = directory.absolutePath + "/hikelog-track-" + timestamp + ".csv"
            appendText("latitude,longitude,horizontalAccuracy,verticalAccuracy,course,speed,altitude,lastSmoothedAltitude,timestamp,distance,timeInterval,computedSpeed,activity,confidence\n")
        }
    }

    private fun appendText(text: String): Boolean {
        // The stream is opened in append mode and closed for each line. A write failure returns
        // false.
        outputPath ?.let { path ->
            try {
                FileOutputStream(path, true).use { fileOutputStream ->
                    fileOutputStream.write(text.toByteArray(Charsets.UTF_8))
                }
                return true
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return false
    }

    companion object {}
}
