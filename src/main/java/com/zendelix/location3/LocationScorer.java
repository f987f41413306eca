package com.zendelix.location3;

import android.location.Location;

/** 
 * Scores locations; this base implementation always returns 0.
 */
public class LocationScorer {
  /** score a location; the base implementation returns 0 */
  public double score(Location location, GeoPoint locationEstimate, boolean include_orientation) { 
	  // Subclasses override this to give a real score.
	  return 0.0d;
  }
}
