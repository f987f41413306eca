/*
 * Returns true when a place's label is to be hidden for the given user position.
 */
package com.zendelix.skyline.main.filter;

import android.location.Location;

import com.zendelix.location3.Place;

public interface LabelFilter {
    boolean isFiltered(Location currentPos, Place vrObject);
}
