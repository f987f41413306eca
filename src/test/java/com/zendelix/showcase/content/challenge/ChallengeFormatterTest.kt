/*
 * Tests ChallengeFormatter's progress rules. The percentage is recomputed from the POI count when
 * there are fresh check-ins, and otherwise the server's figure is rounded. The tests also cover
 * the goal-reached and done checks when no percentage is given, the distance shown in miles under
 * the imperial setting, the goal text for a track count, and the time-left text for an end date
 * more than a year ahead. The participant helper builds the POI-count goal and the progress that
 * the percentage tests need.
 */
package com.zendelix.showcase.content.challenge

import android.app.Application
import androidx.preference.PreferenceManager
import com.zendelix.sdk.objects.ooi.ChallengeGoal
import com.zendelix.sdk.objects.ooi.ChallengeNewlyAchieved
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.ChallengeProgress
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.time.Instant
import java.time.temporal.ChronoUnit

/** The challenge progress rules the challenge lists and the POI check-in notification show. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChallengeFormatterTest {

    /**
     * Shared by every test except the imperial one, which needs a formatter built after its
     * preference is written.
     */
    private val formatter = ChallengeFormatter(RuntimeEnvironment.getApplication())

    /**
     * Each id in justCheckedIn becomes a newly achieved entry of type "poi", which is what
     * calculatePercentage counts on top of completed.
     */
    private fun participant(percentage: Double, completed: List<String>, justCheckedIn: List<String>, poiCount: Int) =
        ChallengeParticipant.builder()
            .goal(ChallengeGoal.builder().poiCount(poiCount).build())
            .progress(
                ChallengeProgress.builder()
                    .percentageCompleted(percentage)
                    .completedPoiIds(completed)
                    .newlyAchieved(justCheckedIn.map {
                        ChallengeNewlyAchieved.builder().id(it).type("poi").visitedLocation("50.4,12.9").build()
                    })
                    .build()
            )
            .build()

    @Test
    fun poisJustCheckedInCountTowardsTheProgress() {
        // 2 collected before and 1 now of 8: 3 * 100 / 8, floored; the server's 10 % is stale.
        assertEquals(37, formatter.calculatePercentage(participant(10.0, listOf("a", "b"), listOf("c"), 8)))
    }

    @Test
    fun withoutNewCheckInsTheServerPercentageIsRounded() {
        // With no newly achieved entries, the server's 99.5 is rounded to 100, and a null
        // participant gives null rather than 0.
        assertEquals(100, formatter.calculatePercentage(participant(99.5, listOf("a"), emptyList(), 8)))
        assertNull(formatter.calculatePercentage(null))
    }

    @Test
    fun aParticipationWithoutAPercentageIsNotDone() {
        // The progress has only a distance and no percentage, so neither check holds even though
        // 4000 of 10000 is known.
        val progress = ChallengeProgress.builder().distanceCompleted(4000.0).build()
        val participant = ChallengeParticipant.builder().goal(ChallengeGoal.builder().distance(10000.0).build()).progress(progress).build()
        val challenge = Challenge.builder().id("6004").challengeParticipant(participant).build()
        assertFalse(formatter.isGoalReached(challenge))
        assertFalse(formatter.isDone(challenge))
    }

    @Test
    fun anImperialDistanceIsShownInMiles() {
        val app = RuntimeEnvironment.getApplication()
        // The setting is written before this formatter is built, and 4000 m, about 2.49 miles,
        // shows as "2.5 mi".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("unit_system", "IMPERIAL").commit()
        val progress = ChallengeProgress.builder().percentageCompleted(40.0).distanceCompleted(4000.0).build()
        assertEquals("2.5 mi", ChallengeFormatter(app).describeProgress(progress))
    }

    @Test
    fun aTrackGoalIsDescribedByItsCount() {
        // A goal with only trackCount 3 reads "3 tracks", and a null goal gives an empty string.
        assertEquals("3 tracks", formatter.describeGoal(ChallengeGoal.builder().trackCount(3).build()))
        assertEquals("", formatter.describeGoal(null))
    }

    @Test
    fun aChallengeEndingMoreThanAYearAheadCountsTheYearsMonths() {
        // The end date is 400 days ahead, cut to whole seconds and written as an ISO instant,
        // which the formatter counts as 13 months.
        val end = Instant.now().plus(400, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()
        val snippet = ChallengeSnippet.builder().id("6003").isRunning(true).endDateTime(end).build()
        assertEquals("Ends in 13 months", formatter.describeTimeLeft(snippet))
    }
}
