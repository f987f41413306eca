/*
 * Turns a challenge's goal, a participant's progress and the challenge's dates into display
 * strings, using formatters from one FormatterFactory built from the Context and localized
 * resource texts filled through PlaceholderBuilder. The progress, remaining and goal texts each
 * check the metrics in the same fixed order (distance, elevation gain, time, track count, POIs),
 * and the first non-null one decides the whole text. POI counts come from collectCompletedPoiIds,
 * which merges the stored completed ids with the ids of newly achieved entries. Time-left texts
 * parse the snippet's date strings and measure them against the current clock, sorting the gap
 * into days, weeks or months.
 */
package com.zendelix.showcase.content.challenge

import android.content.Context
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.objects.ooi.ChallengeGoal
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.ChallengeProgress
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.units.PlaceholderBuilder
import com.zendelix.units.ValueFormatter
import com.zendelix.units2.UnitSystem
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt

class ChallengeFormatter(private val context: Context) {

    /**
     * Built once per instance; the methods below ask it for a new formatter on each call instead
     * of keeping formatters around.
     */
    private val formatters: FormatterFactory = FormatterFactory.create(context)

    /**
     * Returns an empty string for invalid progress or when every metric is null; when several are
     * set, only the first in the checking order is shown, so distance wins over time.
     */
    fun describeProgress(challengeProgress: ChallengeProgress): String {
        if (!challengeProgress.isValid) return ""

        var count = ""
        if (challengeProgress.distanceCompleted != null) {
            val distanceCompleted = challengeProgress.distanceCompleted!!
            count = formatDistance(distanceCompleted)
        } else if (challengeProgress.elevationGainCompleted != null) {
            val elevationFormatter = formatters.createElevationFormatter()
            val elevationGainCompleted = challengeProgress.elevationGainCompleted!!
            count = String.format(elevationFormatter.formatAltitudeAs(elevationGainCompleted))
        } else if (challengeProgress.timeCompleted != null) {
            val c = formatters.createTimeFormatter()
            val timeCompleted = challengeProgress.timeCompleted!!
            count = c.fromValue(timeCompleted).formatDurationWithUnits(false)
        } else if (challengeProgress.trackCountCompleted != null) {
            count = challengeProgress.trackCountCompleted.toString()
        } else if (challengeProgress.poisCompleted != null) {
            // Shows the size of the merged id list, so newly achieved POIs count even before they
            // appear among the stored completed ids.
            count = collectCompletedPoiIds(challengeProgress).size.toString()
        }
        return count
    }

    /**
     * Returns null whenever calculatePercentage does, and otherwise prints the whole percent as an
     * integer.
     */
    fun formatPercentage(participant: ChallengeParticipant?): String? {
        return calculatePercentage(participant)?.let {
            formatters.createPercentFormatter().setPercent(it).formatWithValueFormat(ValueFormatter.integer())
        }
    }

    /**
     * Newly achieved POIs switch to a local count with integer division, e.g. 3 stored ids plus 1
     * new one against a goal of 10 gives 40, and 2 of 3 gives 66; otherwise the stored percentage
     * is rounded, e.g. 66.5 becomes 67, and a missing percentage gives null.
     */
    fun calculatePercentage(participant: ChallengeParticipant?): Int? {
        if (participant == null) return null

        return if (participant.progress.newlyAchieved?.isNotEmpty() == true) {
            (collectCompletedPoiIds(participant.progress).size * 100) / participant.goal.poiCount
        } else {
            participant.progress.percentageCompleted?.let {
                participant.progress.percentageCompleted!!.roundToInt()
            }
        }
    }

    /**
     * Both the participant and its progress must be valid, or the result is an empty string; the
     * metric order matches describeProgress.
     */
    fun describeRemaining(challengeParticipant: ChallengeParticipant): String {
        var remaining = ""

        if (challengeParticipant.isValid && challengeParticipant.progress.isValid) {
            if (challengeParticipant.progress.distanceRemaining != null) {
                val distanceRemaining = challengeParticipant.progress.distanceRemaining!!
                // A negative remainder is clamped, e.g. -250 is formatted as 0; the elevation and
                // time branches clamp the same way.
                val i = if (distanceRemaining > 0) challengeParticipant.progress.distanceRemaining!! else 0.0
                remaining = formatDistance(i)
            } else if (challengeParticipant.progress.elevationGainRemaining != null) {
                val elevationFormatter = formatters.createElevationFormatter()
                val elevationGainRemaining = challengeParticipant.progress.elevationGainRemaining!!
                val i = if (elevationGainRemaining > 0) challengeParticipant.progress.elevationGainRemaining!! else 0.0
                remaining = String.format(elevationFormatter.formatAltitudeAs(i))
            } else if (challengeParticipant.progress.timeRemaining != null) {
                val c = formatters.createTimeFormatter()
                val timeRemaining = challengeParticipant.progress.timeRemaining!!
                val i = if (timeRemaining > 0) challengeParticipant.progress.timeRemaining!! else 0.0
                remaining = c.fromValue(i).formatDurationWithUnits(false)
            } else if (challengeParticipant.progress.trackCountRemaining != null) {
                remaining = challengeParticipant.progress.trackCountRemaining.toString()
            } else if (challengeParticipant.progress.poisRemaining != null) {
                // poisRemaining only selects this branch; the number shown is the goal's POI count
                // minus the merged completed ids, e.g. 10 minus 4 gives 6.
                remaining = (challengeParticipant.goal.poiCount -
                    collectCompletedPoiIds(challengeParticipant.progress).size).toString()
            }
        }

        return remaining
    }

    /**
     * Reads only the stored percentageCompleted, so a missing participant or percentage counts as
     * not reached, and newly achieved POIs are not taken into account here.
     */
    fun isGoalReached(challenge: Challenge): Boolean {
        return challenge.challengeParticipant?.let {
            if ((it.progress.percentageCompleted ?: 0.0) >= 100)
                true
            else
                false
        } ?: false
    }

    /**
     * A finished challenge counts as done even when its percentage stays below 100.
     */
    fun isDone(challenge: Challenge): Boolean {
        return isGoalReached(challenge) || challenge.isFinished
    }

    /**
     * Finished challenges get the ended text; running ones count days to the end date, the rest
     * count days to the start date, and both map the count to day, week or month texts.
     */
    fun describeTimeLeft(challengeSnippet: ChallengeSnippet): String? {
        return if (!challengeSnippet.isFinished) {
            if (challengeSnippet.isRunning) {
                val daysLeft = daysUntil(challengeSnippet.endDateTime)
                when {
                    // daysUntil truncates to whole days, so an end less than 24 hours away gives 0
                    // and no text, just as a past end does.
                    daysLeft <= 0 -> { null
                    }
                    daysLeft <= 1 -> PlaceholderBuilder.ofResource(context, R.string.challenges_endsIn1Day).text
                    daysLeft <= 6 -> PlaceholderBuilder.ofResource(context, R.string.challenges_endsInDays)
                            .putValue(daysLeft.toString()).text
                    daysLeft == 7L -> PlaceholderBuilder.ofResource(context, R.string.challenges_endsIn1Week).text
                    daysLeft <= 84 -> {
                        // Rounds weeks up: 8 days gives (8 + 6) / 7 = 2 weeks and 84 days gives
                        // 12; anything longer falls through to months.
                        val weeksLeft = (daysLeft + 6L) / 7
                        PlaceholderBuilder.ofResource(context, R.string.challenges_endsInWeeks)
                                .putValue(weeksLeft.toString()).text
                    } else -> {
                        val monthsLeft = monthsUntil(challengeSnippet.endDateTime)
                        PlaceholderBuilder.ofResource(context, R.string.challenges_endsInMonths)
                                .putValue(monthsLeft.toString()).text
                    }
                }
            } else {
                // The start-date buckets are the same as the end-date ones, written as ranges; 0
                // or less gives null.
                when (val daysLeft = daysUntil(challengeSnippet.startDateTime)) {
                    in Long.MIN_VALUE..0L -> null
                    in 1..1 -> PlaceholderBuilder.ofResource(context, R.string.challenges_startsInDay).text
                    in 2..6 -> PlaceholderBuilder.ofResource(context, R.string.challenges_startsInDays)
                            .putValue(daysLeft.toString()).text
                    7L -> PlaceholderBuilder.ofResource(context, R.string.challenges_startsIn1Week).text
                    in 8..84 -> {
                        val weeksLeft = (daysLeft + 6L) / 7
                        PlaceholderBuilder.ofResource(context, R.string.challenges_startsInWeeks)
                                .putValue(weeksLeft.toString()).text
                    }
                    else -> {
                        val monthsLeft = monthsUntil(challengeSnippet.startDateTime)
                        PlaceholderBuilder.ofResource(context, R.string.challenges_startsInMonths)
                                .putValue(monthsLeft.toString()).text
                    }
                }
            }
        } else {
            // Challenge is finished
            PlaceholderBuilder.ofResource(context, R.string.challenges_ended).text
        }
    }

    /**
     * Returns the amount of days until the date in @param formattedEndDate occurs from today OR
     * zero if the given date is in the past already.
     */
    private fun daysUntil(formattedEndDate: String): Long {
        val now = System.currentTimeMillis()

        val date = formatters.createDateFormatter()
            .parseDate(formattedEndDate).millis

        // Past or current dates give 0; future ones are cut to whole days, so 47 hours ahead gives
        // 1.
        if (date <= now) return 0

        return TimeUnit.MILLISECONDS.toDays(abs(date - now))
    }

    /**
     * Returns the amount of months until the date in @param formattedEndDate occurs from today OR
     * zero if the given date is in the past already.
     */
    @Suppress("SameParameterValue")
    private fun monthsUntil(formattedEndDate: String): Int {
        val now = System.currentTimeMillis()

        val date = formatters.createDateFormatter()
            .parseDate(formattedEndDate).millis

        if (date <= now) return 0

        val c = Calendar.getInstance()
        // The difference is read back as a point in time counted from the epoch, so the years
        // and the calendar month of that instant count the months; e.g. a gap of about 100 days
        // lands in April 1970, 3 months, and one of 400 days in February 1971, 13 months.
        c.timeInMillis = TimeUnit.MILLISECONDS.toMillis(abs(date - now))
        return (c.get(Calendar.YEAR) - 1970) * 12 + c.get(Calendar.MONTH)
    }

    fun formatTitle(titleTemplate: String, goal: ChallengeGoal?): String {
        // Every "{1}" in the template is replaced, and a null goal removes the placeholder because
        // describeGoal returns an empty string.
        return titleTemplate.replace("{1}", describeGoal(goal))
    }

    /**
     * Uses the same metric order as describeProgress; distance is printed as an integer, and the
     * track and POI counts are wrapped in their resource texts.
     */
    fun describeGoal(goal: ChallengeGoal?): String {
        var remaining = ""

        if (goal == null) return ""

        if (goal.distance != null) {
            val distanceRemaining = goal.distance!!
            remaining = formatDistance(distanceRemaining, true)
        } else if (goal.elevationGain != null) {
            val elevationFormatter = formatters.createElevationFormatter()
            val elevationGainRemaining = goal.elevationGain!!
            remaining = String.format(elevationFormatter.formatAltitudeAs(elevationGainRemaining))
        } else if (goal.time != null) {
            val c = formatters.createTimeFormatter()
            val timeRemaining = goal.time!!
            // Goal time goes through fromMinutes, while the progress and remaining times above go
            // through fromValue.
            remaining = c.fromMinutes(timeRemaining).formatDurationWithUnits(false)
        } else if (goal.trackCount != null) {
            remaining = PlaceholderBuilder.ofResource(context, R.string.msg_trackN)
                    .putFirst(goal.trackCount.toString()).text
        } else if (goal.poiCount != null) {
            remaining = PlaceholderBuilder.ofResource(context, R.string.challenges_goal_description_pois)
                    .putFirst(goal.poiCount.toString()).text
        }

        return remaining
    }

    /**
     * asInteger chooses integer formatting over the formatter's default output; describeGoal is
     * the only caller that passes true.
     */
    private fun formatDistance(d: Double, asInteger: Boolean = false): String {
        // Above 1600 the metres are passed as miles, so 4000 becomes about 2.49; at or below 1600
        // the raw value is passed to setValue unchanged.
        val value = if (formatters.resolveUnitSystem() === UnitSystem.IMPERIAL && d > 1600) {
            formatters.createDistanceFormatter().setMiles(d / 1609.344)
        } else {
            formatters.createDistanceFormatter().setValue(d)
        }
        return if (asInteger) value.formatWithValueFormat(ValueFormatter.integer()) else value.formatDefault()
    }

    companion object

    /**
     * newlyAchieved must not be null; calculatePercentage only comes here after finding it
     * non-empty, and the other callers rely on it being set.
     */
    fun collectCompletedPoiIds(challengeProgress: ChallengeProgress): List<String> {
        // Entries without an id are dropped before merging.
        val gamePois = challengeProgress.newlyAchieved!!.map { it.id }.filterNotNull()

        // With no new ids the stored list, or an empty one, is returned unchanged; otherwise the
        // new ids are appended after the stored ones without removing repeats, so an id in both
        // lists counts twice.
        return if (gamePois.isEmpty()) {
            challengeProgress.completedPoiIds ?: emptyList()
        } else {
            (challengeProgress.completedPoiIds ?: emptyList()) + gamePois
        }
    }

    /**
     * Fills the "x of y" text with the merged completed count and the goal's POI count; the
     * challenge must have a participant, or the non-null assertion throws.
     */
    fun describePoiProgress(challenge: Challenge): String {
        return PlaceholderBuilder.ofResource(context, R.string.x_of_y)
            .putFirst(collectCompletedPoiIds(challenge.challengeParticipant!!.progress).size.toString())
            .putSecond(challenge.challengeParticipant!!.goal.poiCount.toString()).text
    }
}
