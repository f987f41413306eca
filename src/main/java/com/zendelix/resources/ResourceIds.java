/*
 * Collects the string and plural resource ids that unit and duration formatting looks up, in three
 * nested groups. Strings holds unit names, StringResources holds duration texts and patterns, and
 * QuantityResources holds plurals. Each field only copies an id from R, so the texts and their
 * translations live in the resources.
 */
package com.zendelix.resources;

/**
 * The units library's names for the app's string and plural resources.
 */
public final class ResourceIds {

    /**
     * Unit names by unit and form. Each rate, area and length unit has abbreviated, singular and
     * plural forms, and the metric lengths also have a Flexed form. Temperatures and beaufort have
     * a full and an abbreviated form.
     */
    public static final class Strings {
        /**
         * Used on its own, with no unit attached.
         */
        public static final int noValueHyphen = R.string.oad2_units_no_value_hyphen;
        /**
         * Beaufort has only a full and an abbreviated form, with no singular and plural pair.
         */
        public static final int beaufort = R.string.oad2_units_beaufort;
        public static final int beaufortAbbreviated = R.string.oad2_units_beaufort_abbreviated;
        /**
         * The centimeter, kilometer, meter and millimeter groups each have four ids; foot, inch
         * and mile have no Flexed id.
         */
        public static final int centimeterAbbreviated = R.string.oad2_units_centimeter_abbreviated;
        public static final int centimeterFlexed = R.string.oad2_units_centimeter_flexed;
        public static final int centimeterPlural = R.string.oad2_units_centimeter_plural;
        public static final int centimeterSingular = R.string.oad2_units_centimeter_singular;
        /**
         * Each temperature scale has a full name and an abbreviation, with no singular and plural
         * pair.
         */
        public static final int degreeCelsius = R.string.oad2_units_degree_celsius;
        public static final int degreeCelsiusAbbreviated = R.string.oad2_units_degree_celsius_abbreviated;
        public static final int degreeFahrenheit = R.string.oad2_units_degree_fahrenheit;
        public static final int degreeFahrenheitAbbreviated = R.string.oad2_units_degree_fahrenheit_abbreviated;
        /**
         * degrees and percent have a single form each.
         */
        public static final int degrees = R.string.oad2_units_degrees;
        /**
         * Rate units follow the length pattern: abbreviated, plural and singular ids per unit.
         */
        public static final int feetPerMinuteAbbreviated = R.string.oad2_units_feet_per_minute_abbreviated;
        public static final int feetPerMinutePlural = R.string.oad2_units_feet_per_minute_plural;
        public static final int feetPerMinuteSingular = R.string.oad2_units_feet_per_minute_singular;
        public static final int footAbbreviated = R.string.oad2_units_foot_abbreviated;
        public static final int footPlural = R.string.oad2_units_foot_plural;
        public static final int footSingular = R.string.oad2_units_foot_singular;
        public static final int inchAbbreviated = R.string.oad2_units_inch_abbreviated;
        public static final int inchPlural = R.string.oad2_units_inch_plural;
        public static final int inchSingular = R.string.oad2_units_inch_singular;
        public static final int kilometerAbbreviated = R.string.oad2_units_kilometer_abbreviated;
        public static final int kilometerFlexed = R.string.oad2_units_kilometer_flexed;
        public static final int kilometerPlural = R.string.oad2_units_kilometer_plural;
        public static final int kilometerSingular = R.string.oad2_units_kilometer_singular;
        /**
         * Speeds per hour for kilometers, with the miles per hour group below matching it.
         */
        public static final int kilometersPerHourAbbreviated = R.string.oad2_units_kilometers_per_hour_abbreviated;
        public static final int kilometersPerHourPlural = R.string.oad2_units_kilometers_per_hour_plural;
        public static final int kilometersPerHourSingular = R.string.oad2_units_kilometers_per_hour_singular;
        public static final int kilometersPerMinuteAbbreviated = R.string.oad2_units_kilometers_per_minute_abbreviated;
        public static final int kilometersPerMinutePlural = R.string.oad2_units_kilometers_per_minute_plural;
        public static final int kilometersPerMinuteSingular = R.string.oad2_units_kilometers_per_minute_singular;
        public static final int meterAbbreviated = R.string.oad2_units_meter_abbreviated;
        public static final int meterFlexed = R.string.oad2_units_meter_flexed;
        public static final int meterPlural = R.string.oad2_units_meter_plural;
        public static final int meterSingular = R.string.oad2_units_meter_singular;
        public static final int metersPerMinuteAbbreviated = R.string.oad2_units_meters_per_minute_abbreviated;
        public static final int metersPerMinutePlural = R.string.oad2_units_meters_per_minute_plural;
        public static final int metersPerMinuteSingular = R.string.oad2_units_meters_per_minute_singular;
        public static final int mileAbbreviated = R.string.oad2_units_mile_abbreviated;
        public static final int milePlural = R.string.oad2_units_mile_plural;
        public static final int mileSingular = R.string.oad2_units_mile_singular;
        public static final int milesPerHourAbbreviated = R.string.oad2_units_miles_per_hour_abbreviated;
        public static final int milesPerHourPlural = R.string.oad2_units_miles_per_hour_plural;
        public static final int milesPerHourSingular = R.string.oad2_units_miles_per_hour_singular;
        public static final int milesPerMinuteAbbreviated = R.string.oad2_units_miles_per_minute_abbreviated;
        public static final int milesPerMinutePlural = R.string.oad2_units_miles_per_minute_plural;
        public static final int milesPerMinuteSingular = R.string.oad2_units_miles_per_minute_singular;
        public static final int millimeterAbbreviated = R.string.oad2_units_millimeter_abbreviated;
        public static final int millimeterFlexed = R.string.oad2_units_millimeter_flexed;
        public static final int millimeterPlural = R.string.oad2_units_millimeter_plural;
        public static final int millimeterSingular = R.string.oad2_units_millimeter_singular;
        /**
         * Paces in minutes per kilometer or per mile, each in the same three forms.
         */
        public static final int minutesPerKilometerAbbreviated = R.string.oad2_units_minutes_per_kilometer_abbreviated;
        public static final int minutesPerKilometerPlural = R.string.oad2_units_minutes_per_kilometer_plural;
        public static final int minutesPerKilometerSingular = R.string.oad2_units_minutes_per_kilometer_singular;
        public static final int minutesPerMileAbbreviated = R.string.oad2_units_minutes_per_mile_abbreviated;
        public static final int minutesPerMilePlural = R.string.oad2_units_minutes_per_mile_plural;
        public static final int minutesPerMileSingular = R.string.oad2_units_minutes_per_mile_singular;
        public static final int percent = R.string.oad2_units_percent;
        /**
         * Area units for square kilometers and square miles, each in three forms.
         */
        public static final int squareKilometerAbbreviated = R.string.oad2_units_square_kilometer_abbreviated;
        public static final int squareKilometerPlural = R.string.oad2_units_square_kilometer_plural;
        public static final int squareKilometerSingular = R.string.oad2_units_square_kilometer_singular;
        public static final int squareMileAbbreviated = R.string.oad2_units_square_mile_abbreviated;
        public static final int squareMilePlural = R.string.oad2_units_square_mile_plural;
        public static final int squareMileSingular = R.string.oad2_units_square_mile_singular;
    }

    /**
     * Duration texts: whole-value strings such as secondsLong and daysHoursMinutes, and patterns
     * such as valueTemplate and roundedPattern that take values in.
     */
    public static final class StringResources {
        /**
         * The short, long and combined duration ids differ by which units they show, from seconds
         * alone to days, hours and minutes.
         */
        public static final int secondsLong = R.string.oad2_units_duration_seconds_long;
        public static final int minutesShort = R.string.oad2_units_duration_minutes_short;
        public static final int minutesLong = R.string.oad2_units_duration_minutes_long;
        public static final int hoursShort = R.string.oad2_units_duration_hours_short;
        public static final int hoursMinutes = R.string.oad2_units_duration_hours_minutes;
        public static final int daysOnly = R.string.oad2_units_duration_days;
        public static final int daysMinutes = R.string.oad2_units_duration_days_minutes;
        public static final int daysHours = R.string.oad2_units_duration_days_hours;
        public static final int daysHoursMinutes = R.string.oad2_units_duration_days_hours_minutes;
        /**
         * A template that takes a formatted value in.
         */
        public static final int valueTemplate = R.string.oad2_units_duration_value;
        /**
         * Separate ids for the zero cases, zeroHoursMinutes and zeroRounded, next to their
         * patterns.
         */
        public static final int zeroHoursMinutes = R.string.oad2_units_duration_zero_hours_minutes;
        public static final int hoursMinutesPattern = R.string.oad2_units_duration_hours_minutes_pattern;
        public static final int zeroRounded = R.string.oad2_units_duration_zero_rounded;
        public static final int roundedPattern = R.string.oad2_units_duration_rounded_pattern;
        public static final int hoursAndMinutes = R.string.oad2_units_duration_hours_and_minutes;
        /**
         * For a duration with no known value.
         */
        public static final int unknownDuration = R.string.oad2_units_duration_unknown;
    }

    /**
     * Plural resources, read with Resources.getQuantityString and a count, so the locale's plural
     * rules pick the form; in English, 1 takes the one form and 2 the other form.
     */
    public static final class QuantityResources {
        /**
         * One plural id for each unit from seconds to days.
         */
        public static final int seconds = R.plurals.oad2_units_seconds;
        public static final int minutes = R.plurals.oad2_units_minutes;
        public static final int hours = R.plurals.oad2_units_hours;
        public static final int days = R.plurals.oad2_units_days;
    }
}
