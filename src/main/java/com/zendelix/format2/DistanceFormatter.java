package com.zendelix.format2;

import android.content.Context;
import android.os.Build;

import androidx.core.util.Pair;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class DistanceFormatter
{
	/**
	 * Narrow no-break space above API 21, plain no-break space otherwise; either keeps value and
	 * unit on one line.
	 */
	public static final char UNIT_SPACE = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? '\u202F' : '\u00A0';


	/**
	 * Same as formatDistanceRounded without forcing whole numbers.
	 */
	public static String formatDistance(Context context, double distance, int unit, boolean showUnit) {
		return formatDistanceRounded(context, distance, unit, showUnit, false);
	}

	/**
	 * Picks the display unit from the meter value first, so mixed systems switch unit by size.
	 */
	public static String formatDistanceRounded(Context context, double distance, int unit, boolean showUnit, boolean roundToInteger) {
		Pair<Double, Integer> converted = convertDistance(distance, unit);
		return formatValue(context, converted.first, converted.second, showUnit, roundToInteger);
	}

	/**
	 * Returns null for any unit other than 3 to 8, including the mixed ids 0 to 2, so callers must
	 * convert first.
	 */
	public static String formatValue(Context context, double value, int unit, boolean showUnit, boolean roundToInteger) {
		String unitName = UNIT_SPACE + unitName(context, unit);
		NumberFormat numberFormat = DecimalFormat.getInstance();
		if (roundToInteger) {
			numberFormat.setMinimumFractionDigits(0);
			numberFormat.setMaximumFractionDigits(0);
		}
		switch (unit) {
			case 6: { // meters
				numberFormat.setMinimumFractionDigits(0);
				numberFormat.setMaximumFractionDigits(0);
				break;
			}
			case 7: // feet
				numberFormat.setMinimumFractionDigits(0);
				numberFormat.setMaximumFractionDigits(0);
				break;
			case 3: // kilometers
			case 4: // miles
			case 5: { // nautical miles
				// Large units shrink decimals as the value grows: 3.456 km shows two decimals,
				// 34.56 one, 345.6 none.
				if (!roundToInteger && value < 10) {
					numberFormat.setMinimumFractionDigits(2);
					numberFormat.setMaximumFractionDigits(2);
				} else if (!roundToInteger && value < 100) {
					numberFormat.setMinimumFractionDigits(1);
					numberFormat.setMaximumFractionDigits(1);
				} else {
					numberFormat.setMinimumFractionDigits(0);
					numberFormat.setMaximumFractionDigits(0);
				}
				break;
			}
			case 8: // yards
				numberFormat.setMinimumFractionDigits(0);
				numberFormat.setMaximumFractionDigits(0);
				break;
			default:
				return null;
		}
		return numberFormat.format(value) + (showUnit ? unitName : "");
	}

	/**
	 * Distance is in meters; mixed units resolve to a concrete unit before scaling.
	 */
	public static Pair<Double, Integer> convertDistance(double distance, int unit) {
		unit = pickUnit(distance, unit);
		return scaleToUnit(distance, unit);
	}

	/**
	 * @param unit the units to convert to.  distance is assumed to be in meters.
	 */
	public static Pair<Double, Integer> scaleToUnit(double distance, int unit) {
		// mixed unit systems fall back to their large unit, unknown units yield 0
		switch (unit) {
			case 0: // metric mixed
				unit = 3;
				break;
			case 1: // imperial mixed
				unit = 4;
				break;
			case 2: // nautical mixed
				unit = 5;
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				break;
			default:
				distance = 0;
				break;
		}
		switch (unit) {
			case 3: // kilometers
				distance /= 1000.0;
				break;
			case 4: // miles
				// One international mile is 1609.344 m, so 3218.688 m becomes 2.0.
				distance /= 1609.3440000000003;
				break;
			case 7: // feet
				distance *= 3.280839895013123;
				break;
			case 8: // yards
				// Yards go through feet: 9.144 m gives 30 ft, then 10 yd.
				distance *= 3.280839895013123;
				distance /= 3;
				break;
			case 5: // nautical miles
				distance /= 1852.0;
				break;
			case 6: // meters
			default:
				break;
		}

		// The returned unit is never a mixed id, though an unknown id passes through with distance
		// 0.
		return new Pair<>(distance, unit);
	}

	//Gets the unit name for the unit id
	public static String unitName(Context context, int unit)
	{
		switch (unit) {
			case 6:
				return context.getString(UnitStrings.StringIds.meters);
			case 3:
				return context.getString(UnitStrings.StringIds.kilometers);
			case 4:
				return context.getString(UnitStrings.StringIds.miles);
			case 5:
				return "nm";
			case 7:
				return context.getString(UnitStrings.StringIds.feet);
			case 8:
				return "yds";
			default:
				return null;
		}
	}


	//Returns the unit id to use for the distance in meters based on which unit system is active. If unit system is metric and distance
	//is <1000, meters max

	//Gets the display unit for the given distance value and units (for mixed)
	//distance is assumed to be in meters
	public static int pickUnit(double meters, int unit)
	{
		meters = Math.abs(meters);

		switch (unit) {
			case 0: // metric mixed
				if (meters >= 1000.0f)
					return 3;
				else
					return 6;

			case 1: // imperial mixed
			case 2: // nautical mixed
				// Below 30 m both imperial and nautical mixed show feet, e.g. 20 m gives feet, 50
				// m gives miles or nautical miles.
				if (meters < 30.0f)
					return 7;
				else if (unit == 1)
					return 4;
				else
					return 5;

			default:
				return unit;
		}
	}

}
