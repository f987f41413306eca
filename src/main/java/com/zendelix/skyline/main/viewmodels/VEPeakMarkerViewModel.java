/*
 * Ranks a peak label by its altitude. Size is mapAltitude, which is NaN until elevation is known.
 */
package com.zendelix.skyline.main.viewmodels;

import android.content.Context;

import com.zendelix.location3.Marker2;

public class VEPeakMarkerViewModel extends VEBaseMarkerViewModel<Marker2>{
    public VEPeakMarkerViewModel(Context context, Marker2 object) {
        super(context, object);
    }

    // peaks use their altitude as size
    @Override
    public double getSize()
    {
            return mapAltitude;
    }

    // importance = size / distance
    @Override
    public double getImportance(){
        // Importance is altitude per distance: 3000 at 10000 gives 0.3.
        return getSize() / distance;
    }
}
