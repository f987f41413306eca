/*
 * Static helpers that convert between degrees and radians, wrap angles into one turn and test
 * whether an angle lies on an arc.
 */
package com.zendelix.util;

public class AngleMath  {
	public static double log2(double  e) { return Math.log(e) / Math.log(2); }
	public static double toRadians(double degrees) { return degrees * (Math.PI / 180.0); }
	public static double toDegrees(double radians) { return radians / (Math.PI / 180.0); }
	public static double QUARTER_PI = Math.PI / 4.0;
	public static double HALF_PI = Math.PI / 2.0;

	/**
	 * The end is start plus sweep. Past 2π the arc wraps: with start 5.5 and sweep 1.0 the end is
	 * 6.5, so 0.1 is inside because 0.1 ≤ 6.5 − 2π ≈ 0.22.
	 */
	public static boolean isAngleInRange(double angle,double start,double sweep) {
		double mid = start + sweep;
		
		if (mid > Math.PI * 2) {
			return ((angle >= start) 
					|| (angle <= (mid - Math.PI *2)));
		}
		else {
			return ((angle >= start) 
					&& (angle <= mid));
		}
	}
	/**
	 * 360 degrees
	 * @param degree
	 * @return degree normalized to [0, 360)
	 */
	public static double  normalizeDegrees(double degree) 
	{
		// Java's % keeps the sign of the dividend, so -30 gives -30, and adding 360 yields 330.
		double ndf = degree % 360;
		return ndf <0 ? ndf+360: ndf;
	}
	/**
	 * two pi
	 * @param radian
	 * @return  radian normalized to [0, 2*PI)
	 */
	public static double normalizeRadians(double radian) {
		double ndf = radian % (2*Math.PI);
		return ndf < 0 ? ndf + (2*Math.PI): ndf ;
	}

}
