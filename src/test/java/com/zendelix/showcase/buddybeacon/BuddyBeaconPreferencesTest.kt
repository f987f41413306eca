/*
 * Checks three parts of BuddyBeaconPreferences: the interval steps stop at both ends instead of
 * wrapping, the sending-duration mode decides whether the stored interval is reported, and paused
 * buddy ids are added and removed. Several assertions read through a second instance built on the
 * same context, so they prove the values were stored and not only held in the first object.
 */
package com.zendelix.showcase.buddybeacon

import android.content.Context
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences.IntervalHours
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences.SendingDuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BuddyBeaconPreferencesTest {

    /**
     * Every BuddyBeaconPreferences in this class is built on this one application context, which
     * is why a fresh instance sees what an earlier one wrote.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun theIntervalStepsStopAtBothEnds() {
        // THREE has no previous step and SEVENTYTWO has no next one; each call returns its own
        // receiver at that end.
        assertEquals(IntervalHours.THREE, IntervalHours.THREE.getPrevious())
        assertEquals(IntervalHours.SIX, IntervalHours.THREE.getNext())
        assertEquals(IntervalHours.SEVENTYTWO, IntervalHours.SEVENTYTWO.getNext())
    }

    @Test
    fun theBeaconRunsForTheChosenHoursOnlyInIntervalMode() {
        val preferences = BuddyBeaconPreferences(context)
        // Twelve hours is stored before any mode is set; the mode chosen afterwards decides
        // whether sendingIntervalHours reports it.
        preferences.setSendingDurationUntilInterval(IntervalHours.TWELVE)

        preferences.setSendingDuration(SendingDuration.MANUAL)
        // MANUAL hides the stored twelve hours and reports 0.
        assertEquals(0, preferences.sendingIntervalHours)

        preferences.setSendingDuration(SendingDuration.INTERVAL)
        // Read through a new instance, so INTERVAL mode and the twelve hours are persisted
        // together.
        assertEquals(12, BuddyBeaconPreferences(context).sendingIntervalHours)
        assertFalse(preferences.isAutoSending)

        preferences.setSendingDuration(SendingDuration.AUTO)
        assertTrue(preferences.isAutoSending)
        // AUTO turns on isAutoSending and, like MANUAL, reports the interval as 0.
        assertEquals(0, preferences.sendingIntervalHours)
    }

    @Test
    fun pausedBuddiesAreRememberedUntilResumed() {
        val preferences = BuddyBeaconPreferences(context)
        preferences.addPausedWatching(listOf("anna", "ben"))
        preferences.removePausedWatching(listOf("anna"))

        assertFalse(preferences.isPausedWatching("anna"))
        // Only "anna" was removed, and a new instance still finds "ben" paused.
        assertTrue(BuddyBeaconPreferences(context).isPausedWatching("ben"))
    }
}
