/*
 * Stores and reads the BuddyBeacon settings in one private SharedPreferences file: sending mode,
 * interval choice, sending interval in seconds, active flag, last sent time and a set of paused
 * watch ids. Both enums are saved by ordinal, so their declaration order is part of the stored
 * format. IntervalHours also steps through its fixed hour values and builds display and share
 * texts from them. The companion registers change listeners on the same file, so callers can react
 * to writes made through any instance.
 */
package com.zendelix.showcase.buddybeacon

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.units.PlaceholderBuilder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Access to the BuddyBeacon preferences.
 */
class BuddyBeaconPreferences(private val appContext: Context) {

    /**
     * Every instance opens the same named file, which is why the companion helpers can build a
     * throwaway instance and still reach the listeners and values used elsewhere.
     */
    private val preferences: SharedPreferences = appContext.getSharedPreferences(
        "buddybeacon_preferences", Context.MODE_PRIVATE
    )

    /**
     * A [SendingDuration] as String with value `interval`, `auto`, `manual`.
     */
    enum class SendingDuration(raw: String) {
        // Only the ordinal is persisted by setSendingDuration, not this raw string, so inserting
        // or reordering entries changes what stored values mean.
        INTERVAL("interval"),
        AUTO("auto"),
        MANUAL("manual");

        private val rawValue: String

        init {
            this.rawValue = raw
        }
    }

    /**
     * Collection of possible interval hours.
     */
    enum class IntervalHours(raw: Int) {
        /**
         * Entries are ascending hours and are stored by ordinal; getNext and getPrevious rely on
         * this order, so new values must be inserted in sorted position.
         */
        THREE(3),
        SIX(6),
        NINE(9),
        TWELVE(12),
        EIGHTEEN(18),
        TWENTYFOUR(24),
        FORTYEIGHT(48),
        SEVENTYTWO(72);

        val rawValue: Int

        init {
            this.rawValue = raw
        }

        /**
         * Clamps at the end: SEVENTYTWO.getNext() returns SEVENTYTWO rather than wrapping to
         * THREE.
         */
        fun getNext(): IntervalHours {
            return if ((this.ordinal + 1) < IntervalHours.values().size) {
                IntervalHours.values()[this.ordinal + 1]
            } else {
                // We are already on the last entry.
                IntervalHours.values()[this.ordinal]
            }
        }

        /**
         * Clamps at the start: THREE.getPrevious() returns THREE.
         */
        fun getPrevious(): IntervalHours {
            return if ((this.ordinal - 1) > -1) {
                IntervalHours.values()[this.ordinal - 1]
            } else {
                // We are already on the first entry.
                IntervalHours.values()[this.ordinal]
            }
        }

        /**
         * The hour count is passed as a double to the shared time formatter, so the display
         * follows that formatter's duration style.
         */
        fun getDisplayName(context: Context): String {
            return FormatterFactory.FACTORY.create(context)
                .createTimeFormatter()
                .fromHours(rawValue.toDouble())
                .formatDurationWithUnits(false)
        }

        /**
         * Returns the share text with the expected end of sending filled in.
         */
        fun getShareText(context: Context): String {
            // Calculate the current expected timeout.
            val cal = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(rawValue.toLong())

            // Relative span from now to the computed end time, with a day as the smallest unit and
            // abbreviated wording.
            val durationString = DateUtils.getRelativeTimeSpanString(
                cal, System.currentTimeMillis(),
                DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE
            )
            // Clock time of the end in 24-hour form, using the device's default locale.
            val expectedString = SimpleDateFormat("HH:mm", Locale.getDefault()).format(cal)
            val dateString = FormatterFactory.FACTORY.create(context).createDateFormatter()
                .dateFromMillis(cal)
                .formatDateTime(
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NUMERIC_DATE
                            or DateUtils.FORMAT_SHOW_YEAR
                )

            // From 48 hours on, an absolute numeric date with year replaces the relative span;
            // both cases fill the same resource. Example: SIX chosen at 22:00 gives an end at
            // 04:00 the next day and text built from "<relative span> 04:00".
            return if (rawValue >= FORTYEIGHT.rawValue) {
                PlaceholderBuilder.ofResource(context, R.string.buddybeacon_share_fixed_body)
                    .putValue("$dateString $expectedString")
                    .text
            } else {
                PlaceholderBuilder.ofResource(context, R.string.buddybeacon_share_fixed_body)
                    .putValue("$durationString $expectedString")
                    .text
            }
        }
    }

    /**
     * The interval hours if the sending duration is [SendingDuration.INTERVAL], else 0.
     */
    val sendingIntervalHours: Int
        get() = when (sendingDuration) {
            // Example: with INTERVAL stored and TWELVE chosen this yields 12; in AUTO or MANUAL
            // mode it yields 0 whatever interval is stored.
            SendingDuration.INTERVAL -> sendingDurationUntilInterval.rawValue
            else -> 0
        }

    /**
     * Falls back to MANUAL when nothing has been stored yet.
     */
    val sendingDuration: SendingDuration
        get() = SendingDuration.values()[preferences.getInt(KEY_SENDING_DURATION, SendingDuration.MANUAL.ordinal)]

    fun setSendingDuration(sendingDuration: SendingDuration) {
        preferences.edit().putInt(KEY_SENDING_DURATION, sendingDuration.ordinal).apply()
    }

    val isAutoSending: Boolean
        get() = sendingDuration == SendingDuration.AUTO

    /**
     * Falls back to THREE when no interval has been chosen yet.
     */
    val sendingDurationUntilInterval: IntervalHours
        get() = IntervalHours.values()[preferences.getInt(
            KEY_SENDING_DURATION_UNTIL_INTERVAL,
            IntervalHours.THREE.ordinal
        )]

    fun setSendingDurationUntilInterval(sendingDurationUntilInterval: IntervalHours) {
        preferences.edit().putInt(
            KEY_SENDING_DURATION_UNTIL_INTERVAL, sendingDurationUntilInterval.ordinal
        ).apply()
    }

    val sendingIntervalMillis: Long get() {
        val seconds = getSendingIntervalValue()
        // The stored value is read as seconds: "60" gives 60000 ms, a missing value gives 120000
        // ms, and a non-numeric string makes toLong() throw.
        return TimeUnit.SECONDS.toMillis(seconds?.toLong() ?: 120)
    }

    fun getSendingIntervalValue(): String? {
        // Defaults to the second entry of the interval values array, so that array needs at least
        // two entries.
        return preferences.getString(
            appContext.getString(R.string.preference_key_buddy_beacon_sending_interval),
            appContext.resources.getStringArray(R.array.preference_buddy_beacon_sending_interval_values)[1]
        )
    }

    fun setSendingIntervalValue(value: String) {
        preferences.edit()
            .putString(
                appContext.getString(R.string.preference_key_buddy_beacon_sending_interval), value
            )
            .apply()
    }

    /**
     * apply() writes asynchronously, but the new value is visible to later reads at once.
     */
    var isActive: Boolean
        get() = preferences.getBoolean(KEY_BUDDY_BEACON_ACTIVE, false)
        set(active) {
            preferences.edit().putBoolean(KEY_BUDDY_BEACON_ACTIVE, active).apply()
        }

    /**
     * Stays 0 until a time is written.
     */
    var lastSentTime: Long
        get() = preferences.getLong(KEY_LAST_SENT_TIME, 0)
        set(time) {
            preferences.edit().putLong(KEY_LAST_SENT_TIME, time).apply()
        }

    fun getPausedWatchingList(): Set<String> {
        return preferences.getStringSet(KEY_PAUSED_WATCHING_LIST, setOf()) ?: setOf()
    }

    fun addPausedWatching(watchIds: List<String>?) {
        if (watchIds.isNullOrEmpty()) return

        // plus builds a new set instead of changing the one SharedPreferences returned; ids
        // already paused collapse, so duplicates are harmless.
        preferences.getStringSet(KEY_PAUSED_WATCHING_LIST, mutableSetOf()).orEmpty()
            .plus(watchIds).let {
                preferences.edit().putStringSet(KEY_PAUSED_WATCHING_LIST, it).apply()
            }
    }

    fun removePausedWatching(watchIds: List<String>?) {
        if (watchIds.isNullOrEmpty()) return

        // minus also builds a new set; ids that are not in the stored set are ignored.
        preferences.getStringSet(KEY_PAUSED_WATCHING_LIST, mutableSetOf()).orEmpty()
            .minus(watchIds).let {
                preferences.edit().putStringSet(KEY_PAUSED_WATCHING_LIST, it).apply()
            }
    }

    fun isPausedWatching(watchId: String): Boolean {
        // A missing set counts as not paused.
        return preferences.getStringSet(KEY_PAUSED_WATCHING_LIST, mutableSetOf())?.let {
            watchId in it
        } ?: false
    }

    companion object {

        /**
         * Stores whether the BuddyBeacon is active or not.
         */
        const val KEY_BUDDY_BEACON_ACTIVE = "buddybeacon_status_active"

        /**
         * Stores the `SendingDuration`.
         */
        private const val KEY_SENDING_DURATION = "buddybeacon_pref_sending_duration"

        /**
         * Stores the ordinal of the [IntervalHours] returned by [getSendingDurationUntilInterval].
         */
        private const val KEY_SENDING_DURATION_UNTIL_INTERVAL =
            "buddybeacon_pref_sending_duration_until_interval"

        /**
         * Stores a list of watched users that we are currently not tracking.
         * Use [.getPausedWatchingList], [.addPausedWatching]
         * and [.removePausedWatching] to get or modify the contents.
         */
        private const val KEY_PAUSED_WATCHING_LIST = "buddybeacon_paused_watching_list"

        /**
         * Public like KEY_BUDDY_BEACON_ACTIVE, so code outside this class can refer to the key,
         * for example to compare keys passed to a registered listener.
         */
        const val KEY_LAST_SENT_TIME = "buddybeacon_last_sent_time"

        /**
         * Creates a fresh instance only to reach the file; because the file name is shared,
         * unregistering through another instance reaches the same listener set.
         */
        fun registerListener(
            context: Context,
            listener: SharedPreferences.OnSharedPreferenceChangeListener
        ) {
            BuddyBeaconPreferences(context).preferences.registerOnSharedPreferenceChangeListener(
                listener
            )
        }

        fun unregisterListener(
            context: Context,
            listener: SharedPreferences.OnSharedPreferenceChangeListener
        ) {
            BuddyBeaconPreferences(context).preferences.unregisterOnSharedPreferenceChangeListener(
                listener
            )
        }
    }

}
